// Stand-in for the shared tax library's employee types.
package kd.sit.sitbp.common.enums;

public enum EmpTypeEnum {
    EMP_TYPE_1050(1050L);

    private final long id;

    EmpTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
