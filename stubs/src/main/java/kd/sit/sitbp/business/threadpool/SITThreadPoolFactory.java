// Stand-in for the shared tax library's thread pools, one fixed pool per purpose.
package kd.sit.sitbp.business.threadpool;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class SITThreadPoolFactory {

    private static final ThreadPool TAXTASK_PREPARE = ThreadPools.newFixedThreadPool("sit-taxtask-prepare", 4);
    private static final ThreadPool TAXTASK_HANDDATA = ThreadPools.newFixedThreadPool("sit-taxtask-handdata", 4);
    private static final ThreadPool IMPORT_PREPARE = ThreadPools.newFixedThreadPool("sit-import-prepare", 2);
    private static final ThreadPool IMPORT_HANDDATA = ThreadPools.newFixedThreadPool("sit-import-handdata", 2);
    private static final ThreadPool COMMON_ASYNC = ThreadPools.newFixedThreadPool("sit-common-async", 4);

    public static ThreadPool getTaxtaskPrepareThreadPool() {
        return TAXTASK_PREPARE;
    }

    public static ThreadPool getTaxtaskHanddataThreadPool() {
        return TAXTASK_HANDDATA;
    }

    public static ThreadPool getImportPrepareThreadPool() {
        return IMPORT_PREPARE;
    }

    public static ThreadPool getImportHanddataThreadPool() {
        return IMPORT_HANDDATA;
    }

    public static ThreadPool getCommonAsyncThreadpool() {
        return COMMON_ASYNC;
    }
}
