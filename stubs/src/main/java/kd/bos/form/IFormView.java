// Stand-in for the platform's form view; the host hands it in.
package kd.bos.form;

public interface IFormView {

    IPageCache getPageCache();

    /** The control of that key on the form; the host's form supplies it. */
    default <T> T getControl(String key) {
        return null;
    }
}
