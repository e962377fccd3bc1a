// Stand-in for the shared tax library's record of a network mutex lock: what is locked, for which operation, by whom.
package kd.sit.sitbp.common.model;

public class MutexLockInfo {

    private final String entityNumber;
    private final String dataId;
    private final String opKey;
    private final String userId;

    public MutexLockInfo(String entityNumber, String dataId, String opKey, String userId) {
        this.entityNumber = entityNumber;
        this.dataId = dataId;
        this.opKey = opKey;
        this.userId = userId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getDataId() {
        return dataId;
    }

    public String getOpKey() {
        return opKey;
    }

    public String getUserId() {
        return userId;
    }
}
