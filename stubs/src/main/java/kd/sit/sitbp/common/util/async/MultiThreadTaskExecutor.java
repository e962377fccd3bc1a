// Stand-in for the shared tax library's executor of multi-thread tasks. The progress handler is
// opened on the calling thread; a synchronous run returns after afterHandleDataBatch, an
// asynchronous one returns at once and runs on the common pool.
package kd.sit.sitbp.common.util.async;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.util.async.model.MultiThreadTask;

public class MultiThreadTaskExecutor {

    public static void execute(MultiThreadTask<?> task, boolean async, ThreadPool preparePool, ThreadPool handlePool) {
        task.openHandler();
        if (!async) {
            task.run(preparePool, handlePool, true);
            return;
        }
        RequestContext context = RequestContext.get();
        SITThreadPoolFactory.getCommonAsyncThreadpool().execute(() -> {
            RequestContext.set(context);
            task.run(preparePool, handlePool, true);
        });
    }
}
