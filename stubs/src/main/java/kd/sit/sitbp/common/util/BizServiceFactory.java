// Stand-in for the shared tax library's service look-up by name; the services it knows are made here once.
package kd.sit.sitbp.common.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.api.WatchDogService;

public class BizServiceFactory {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> T lookupV2(Class<T> type, String serviceName) {
        return type.cast(SERVICES.computeIfAbsent(serviceName, name -> {
            if ("sitWatchDogService".equals(name)) {
                return new LocalWatchDogService();
            }
            throw new KDBizException("No service " + name);
        }));
    }

    /**
     * The flag is this process's own; rows of a watched entity stamped with another flag were left
     * by a process that is gone, and are removed when the entity is registered.
     */
    private static class LocalWatchDogService implements WatchDogService {

        private final long flag = UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;

        @Override
        public void registerWatchObject(String entityNumber, String watchFieldName) {
            new HRBaseServiceHelper(entityNumber).deleteByFilter(new QFilter[]{new QFilter(watchFieldName, "!=", flag)});
        }

        @Override
        public long flag() {
            return flag;
        }
    }
}
