// Stand-in for the shared tax library's batch of an assign task.
package kd.sit.sitbp.common.util.async.model.assign;

import java.util.ArrayList;
import java.util.List;

import kd.sit.sitbp.common.api.DataBatch;

public class AssignDataBatch<T> implements DataBatch<T> {

    private final String dataKey;
    private final int batchIndex;
    private final int startIndex;
    private List<T> dataList = new ArrayList<>();

    public AssignDataBatch(String dataKey, int batchIndex, int startIndex) {
        this.dataKey = dataKey;
        this.batchIndex = batchIndex;
        this.startIndex = startIndex;
    }

    @Override
    public String getDataKey() {
        return dataKey;
    }

    @Override
    public int getBatchIndex() {
        return batchIndex;
    }

    @Override
    public int getStartIndex() {
        return startIndex;
    }

    @Override
    public List<T> getDataList() {
        return dataList;
    }

    /** Keeps a mutable copy of the list. */
    public void setDataList(List<T> dataList) {
        this.dataList = dataList == null ? new ArrayList<>() : new ArrayList<>(dataList);
    }
}
