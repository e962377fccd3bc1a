// Stand-in for the shared tax library's status codes of results shown to the user.
package kd.sit.sitbp.common.enums;

public enum ResultStatusEnum {
    INFO(0),
    ERROR(2);

    private final int code;

    ResultStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
