// Stand-in for the shared tax library's page task: a total is registered and each page of
// pageSize rows is read by queryData(key, pageIndex, pageSize).
package kd.sit.sitbp.common.util.async.model.page;

import java.util.List;

import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.DataItem;
import kd.sit.sitbp.common.util.async.model.MultiThreadTask;
import kd.sit.sitbp.common.util.async.model.assign.AssignDataBatch;

public abstract class PageMultiThreadTask<T> extends MultiThreadTask<T> {

    protected abstract List<T> queryData(String dataKey, int pageIndex, int pageSize);

    public void addData(String dataKey, int totalSize, int pageSize, int parallelism) {
        dataItemMap.put(dataKey, new DataItem<>(dataKey, pageSize, null, totalSize));
    }

    @Override
    protected DataBatch<T> prepareBatch(DataItem<T> item, int itemBatchIndex, int batchIndex) {
        AssignDataBatch<T> batch = new AssignDataBatch<>(item.getDataKey(), batchIndex, itemBatchIndex * item.getBatchSize());
        batch.setDataList(queryData(item.getDataKey(), itemBatchIndex, item.getBatchSize()));
        return batch;
    }
}
