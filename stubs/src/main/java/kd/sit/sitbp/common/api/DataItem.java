// Stand-in for the shared tax library's data item of a multi-thread task: what was registered under
// one key, cut into batches of batchSize — a list of keys, or a total that is read page by page.
package kd.sit.sitbp.common.api;

import java.util.List;

public class DataItem<T> {

    private final String dataKey;
    private final int batchSize;
    private final List<?> data;
    private final int totalSize;

    public DataItem(String dataKey, int batchSize, List<?> data, int totalSize) {
        this.dataKey = dataKey;
        this.batchSize = batchSize;
        this.data = data;
        this.totalSize = totalSize;
    }

    public String getDataKey() {
        return dataKey;
    }

    public int getBatchSize() {
        return batchSize;
    }

    /** The registered keys, or null for a paged item. */
    public List<?> getData() {
        return data;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public int getBatchCount() {
        return batchSize <= 0 ? 0 : (totalSize + batchSize - 1) / batchSize;
    }
}
