// Stand-in for the shared tax library's failed item of a batch: the data, a message and a status.
package kd.sit.sitbp.common.util;

import java.io.Serializable;

public class ResultItem<T> implements Serializable {

    private T data;
    private String message;
    private int status;

    public ResultItem() {
    }

    public ResultItem(T data, String message, int status) {
        this.data = data;
        this.message = message;
        this.status = status;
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
