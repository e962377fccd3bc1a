package kd.sit.itc.common.model.changetypemodel;

/**
 * One compared field of a tax file: the version id now on the tax data basic and the one on the
 * last declared record (0 when there is none).
 */
public class OldNewValue {

    private String key;
    private Long newId;
    private Long lastId;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Long getNewId() {
        return newId;
    }

    public void setNewId(Long newId) {
        this.newId = newId;
    }

    public Long getLastId() {
        return lastId;
    }

    public void setLastId(Long lastId) {
        this.lastId = lastId;
    }

    @Override
    public String toString() {
        return key + ":" + lastId + "->" + newId;
    }
}
