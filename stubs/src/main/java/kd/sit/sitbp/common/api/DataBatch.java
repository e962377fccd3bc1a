// Stand-in for the shared tax library's batch of a multi-thread task.
package kd.sit.sitbp.common.api;

import java.util.List;

public interface DataBatch<T> {

    String getDataKey();

    /** The number of this batch, unique within one run of a task. */
    int getBatchIndex();

    /** The offset of the batch's first element within its data item. */
    int getStartIndex();

    List<T> getDataList();
}
