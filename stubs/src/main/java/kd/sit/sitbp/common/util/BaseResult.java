// Stand-in for the shared tax library's result of one call: success, data, message and status.
package kd.sit.sitbp.common.util;

import java.io.Serializable;

public class BaseResult<T> implements Serializable {

    public static final int SUCCESS_STATUS = 0;
    public static final int FAIL_STATUS = 1;

    private boolean success = true;
    private T data;
    private String message;
    private int status = SUCCESS_STATUS;

    public static <T> BaseResult<T> success(T data) {
        BaseResult<T> result = new BaseResult<>();
        result.setData(data);
        return result;
    }

    public static <T> BaseResult<T> fail(String message) {
        BaseResult<T> result = new BaseResult<>();
        result.setSuccess(false);
        result.setStatus(FAIL_STATUS);
        result.setMessage(message);
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
