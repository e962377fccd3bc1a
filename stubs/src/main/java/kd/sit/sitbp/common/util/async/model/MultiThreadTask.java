// Stand-in for the shared tax library's multi-thread task (this stand-in's own common base of the
// assign and page variants). Data registered under keys is cut into batches; each batch is read by
// queryData on the prepare pool and handled by handleData on the handle pool, with the caller's
// RequestContext. Every batch result is merged into finalResult (an exception in a batch makes it a
// failed batch); afterHandleDataBatch runs once at the end, status 0 for a normal end.
package kd.sit.sitbp.common.util.async.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.DataItem;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

public abstract class MultiThreadTask<T> {

    private static final Log LOGGER = LogFactory.getLog(MultiThreadTask.class);

    protected BatchResult<T> finalResult = new BatchResult<>();
    protected ProcessHandler processHandler = ProcessHandler.DEFAULT;
    protected Map<String, DataItem<T>> dataItemMap = new LinkedHashMap<>();
    private final AtomicLong dealCount = new AtomicLong();

    /** Reads the batch with the given number of the item. */
    protected abstract DataBatch<T> prepareBatch(DataItem<T> item, int itemBatchIndex, int batchIndex);

    protected abstract BatchResult<T> handleData(DataBatch<T> dataBatch);

    protected BaseResult<?> beforePrepareDataBatch() {
        return BaseResult.success(null);
    }

    protected BaseResult<T> afterHandleDataBatch(int status) {
        processHandler.close(closeParams(status));
        return BaseResult.success(null);
    }

    protected ProcessHandler openProcessHandler() {
        return ProcessHandler.DEFAULT;
    }

    protected Map<String, Object> closeParams(int status) {
        return new HashMap<>();
    }

    public int getTotalSize() {
        return dataItemMap.values().stream().mapToInt(DataItem::getTotalSize).sum();
    }

    protected long dealNum() {
        return dealCount.get();
    }

    protected void appendLog(String message) {
        LOGGER.info(message);
    }

    /** The whole run on the calling thread: open the handler, prepare, every batch, then the end. */
    public void run(ThreadPool preparePool, ThreadPool handlePool, boolean handlerOpened) {
        if (!handlerOpened) {
            openHandler();
        }
        BaseResult<?> before = beforePrepareDataBatch();
        if (before != null && !before.isSuccess()) {
            finalResult.ofSuccess(false).ofMessage(before.getMessage());
            afterHandleDataBatch(-1);
            return;
        }
        RequestContext context = RequestContext.get();
        AtomicInteger batchIndex = new AtomicInteger();
        List<Future<?>> futures = new ArrayList<>();
        for (DataItem<T> item : dataItemMap.values()) {
            for (int i = 0; i < item.getBatchCount(); i++) {
                int itemBatchIndex = i;
                int index = batchIndex.getAndIncrement();
                futures.add(preparePool.submit(() -> {
                    RequestContext.set(context);
                    DataBatch<T> batch = prepareBatch(item, itemBatchIndex, index);
                    return handlePool.submit(() -> {
                        RequestContext.set(context);
                        handle(batch);
                        return null;
                    }).get();
                }));
            }
        }
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                finalResult.ofSuccess(false).ofMessage(e.getMessage());
            } catch (ExecutionException e) {
                LOGGER.error("batch failed", e.getCause());
                synchronized (finalResult) {
                    finalResult.ofSuccess(false).ofMessage(String.valueOf(e.getCause().getMessage()));
                }
            }
        }
        afterHandleDataBatch(0);
    }

    public void openHandler() {
        ProcessHandler handler = openProcessHandler();
        if (handler != null) {
            processHandler = handler;
        }
    }

    private void handle(DataBatch<T> batch) {
        BatchResult<T> result;
        try {
            result = handleData(batch);
        } catch (RuntimeException e) {
            LOGGER.error("handleData failed", e);
            result = new BatchResult<>(false, batch.getDataList());
            result.setMessage(e.getMessage());
        }
        finalResult.addBaseResult(result);
        int size = batch.getDataList() == null ? 0 : batch.getDataList().size();
        processHandler.progress(dealCount.addAndGet(size), getTotalSize());
    }
}
