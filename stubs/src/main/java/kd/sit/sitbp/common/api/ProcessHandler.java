// Stand-in for the shared tax library's progress handler of a multi-thread task.
package kd.sit.sitbp.common.api;

import java.util.Map;

import kd.bos.form.IFormView;

public interface ProcessHandler {

    /** A handler that shows nothing, for runs without a view. */
    ProcessHandler DEFAULT = new ProcessHandler() {
    };

    default void open(IFormView view, String caption, Map<String, Object> cond) {
    }

    default void progress(long dealNum, int totalSize) {
    }

    default void close(Map<String, Object> params) {
    }
}
