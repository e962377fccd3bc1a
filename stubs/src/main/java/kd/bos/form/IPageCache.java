// Stand-in for the platform's page cache of a form.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    /** Sends the changes to the client; the cache here lives in memory, so there is nothing to send. */
    default void saveChanges() {
    }
}
