// Stand-in for the platform's form view; the host hands it in.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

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

    /** The form's data model; the host's form supplies it. */
    default IDataModel getModel() {
        return null;
    }

    /** The view of another open page, or null when it is not open; the host supplies it. */
    default IFormView getViewNoPlugin(String pageId) {
        return null;
    }

    /** Messages, forms shown and refreshed controls are the host's to display. */
    default void showErrorNotification(String message) {
    }

    default void showTipNotification(String message) {
    }

    default void showForm(FormShowParameter parameter) {
    }

    default void updateView(String key) {
    }

    /** The id of the view's page, which the host gives each page it shows. */
    default String getPageId() {
        throw new UnsupportedOperationException("this view has no page id");
    }
}
