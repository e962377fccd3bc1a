// Stand-in for the platform's form view; the host hands it in.
package kd.bos.form;

public interface IFormView {

    IPageCache getPageCache();

    /** A service of the view; the page cache is the one known here. */
    default <T> T getService(Class<T> type) {
        return type == IPageCache.class ? type.cast(getPageCache()) : null;
    }

    /** The control of that key on the form; the host's form supplies it. */
    default <T> T getControl(String key) {
        return null;
    }
}
