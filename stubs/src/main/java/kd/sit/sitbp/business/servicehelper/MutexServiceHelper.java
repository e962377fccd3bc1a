// Stand-in for the shared tax library's network mutex: in-process locks on (entity, data id,
// operation), each held by the user who took it until that user releases it.
package kd.sit.sitbp.business.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;

public class MutexServiceHelper {

    private static final Map<String, MutexLockInfo> LOCKS = new ConcurrentHashMap<>();

    private static String key(String entityNumber, String dataId, String opKey) {
        return entityNumber + "|" + dataId + "|" + opKey;
    }

    /** Succeeds with the lock when someone holds it; fails when it is free. */
    public static BaseResult<MutexLockInfo> getMutexLockInfo(String entityNumber, String dataId, String opKey) {
        MutexLockInfo lock = LOCKS.get(key(entityNumber, dataId, opKey));
        return lock == null ? BaseResult.fail("no lock") : BaseResult.success(lock);
    }

    /** Takes the lock for the current user; fails when another user holds it. */
    public static BaseResult<MutexLockInfo> require(String entityNumber, String dataId, String opKey) {
        String userId = RequestContext.get().getUserId();
        MutexLockInfo lock = LOCKS.computeIfAbsent(key(entityNumber, dataId, opKey), key -> new MutexLockInfo(entityNumber, dataId, opKey, userId));
        if (!userId.equals(lock.getUserId())) {
            BaseResult<MutexLockInfo> result = BaseResult.fail("locked by user " + lock.getUserId());
            result.setData(lock);
            return result;
        }
        return BaseResult.success(lock);
    }

    /** Releases the lock when the current user holds it. */
    public static void release(String entityNumber, String dataId, String opKey) {
        String userId = RequestContext.get().getUserId();
        LOCKS.computeIfPresent(key(entityNumber, dataId, opKey), (key, lock) -> userId.equals(lock.getUserId()) ? null : lock);
    }

    /** The name of the user holding the lock; empty when the user is unknown. */
    public static String getLockInfoUserName(MutexLockInfo lock) {
        Map<String, Object> user = UserServiceHelper.getUserInfoByID(Long.parseLong(lock.getUserId()));
        return user == null || user.get("name") == null ? "" : (String) user.get("name");
    }
}
