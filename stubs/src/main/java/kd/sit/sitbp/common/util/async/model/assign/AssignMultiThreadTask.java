// Stand-in for the shared tax library's assign task: lists of keys are registered and each slice
// of batchSize keys is turned into data by queryData(key, slice).
package kd.sit.sitbp.common.util.async.model.assign;

import java.util.List;

import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.DataItem;
import kd.sit.sitbp.common.util.async.model.MultiThreadTask;

public abstract class AssignMultiThreadTask<T> extends MultiThreadTask<T> {

    public static final String DEFAULT_DATA_KEY = "defaultData";

    protected abstract List<T> queryData(String dataKey, List<?> data);

    public void addData(int batchSize, List<?> data) {
        addData(DEFAULT_DATA_KEY, batchSize, data, 1);
    }

    public void addData(String dataKey, int batchSize, List<?> data, int parallelism) {
        dataItemMap.put(dataKey, new DataItem<>(dataKey, batchSize, data, data.size()));
    }

    @Override
    protected DataBatch<T> prepareBatch(DataItem<T> item, int itemBatchIndex, int batchIndex) {
        int start = itemBatchIndex * item.getBatchSize();
        List<?> slice = item.getData().subList(start, Math.min(start + item.getBatchSize(), item.getTotalSize()));
        AssignDataBatch<T> batch = new AssignDataBatch<>(item.getDataKey(), batchIndex, start);
        batch.setDataList(queryData(item.getDataKey(), slice));
        return batch;
    }
}
