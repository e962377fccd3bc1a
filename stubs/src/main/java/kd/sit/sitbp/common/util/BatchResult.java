// Stand-in for the shared tax library's result of a batch: the successful data, the failed items
// (data, message, status), and whether the batch as a whole succeeded. A batch made failed with
// its data reports that data as failed items.
package kd.sit.sitbp.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.sit.sitbp.common.api.ResultEnum;

public class BatchResult<T> implements Serializable {

    private boolean success = true;
    private String message;
    private int status = BaseResult.SUCCESS_STATUS;
    private List<T> successResult = new ArrayList<>();
    private List<ResultItem<T>> failResult = new ArrayList<>();

    public BatchResult() {
    }

    public BatchResult(boolean success, List<T> data) {
        this.success = success;
        if (data != null) {
            if (success) {
                successResult.addAll(data);
            } else {
                data.forEach(item -> addFailItem(item, null));
            }
        }
    }

    public BatchResult(List<T> successList, List<ResultItem<T>> failList) {
        if (successList != null) {
            successResult.addAll(successList);
        }
        if (failList != null) {
            failResult.addAll(failList);
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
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

    public BatchResult<T> ofSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public BatchResult<T> ofStatus(int status) {
        this.status = status;
        return this;
    }

    public BatchResult<T> ofMessage(String message) {
        this.message = message;
        return this;
    }

    /** The live list of successful data. */
    public List<T> getSuccessResult() {
        return successResult;
    }

    public List<T> successResult() {
        return successResult;
    }

    public List<ResultItem<T>> getFailResultOriginal() {
        return failResult;
    }

    public List<T> getFailResult() {
        return failResult.stream().map(ResultItem::getData).collect(Collectors.toList());
    }

    public BatchResult<T> addSuccessResult(T data) {
        successResult.add(data);
        return this;
    }

    public BatchResult<T> addSuccessResult(List<T> data) {
        successResult.addAll(data);
        return this;
    }

    public BatchResult<T> addFailItem(T data, String message) {
        return addFailItem(data, message, BaseResult.FAIL_STATUS);
    }

    public BatchResult<T> addFailItem(T data, String message, int status) {
        failResult.add(new ResultItem<>(data, message, status));
        return this;
    }

    /** Each element becomes a failed item of its own; the list itself is not kept. */
    public BatchResult<T> addFailResult(List<T> data, String message, int status) {
        for (T item : new ArrayList<>(data)) {
            addFailItem(item, message, status);
        }
        return this;
    }

    /** Merges another batch's result into this one; a failed batch makes this one failed. */
    public synchronized BatchResult<T> addBaseResult(BatchResult<T> other) {
        if (other == null) {
            return this;
        }
        successResult.addAll(other.getSuccessResult());
        failResult.addAll(other.getFailResultOriginal());
        if (!other.isSuccess()) {
            success = false;
            message = message == null ? other.getMessage() : other.getMessage() == null ? message : message + "\n" + other.getMessage();
        }
        return this;
    }

    /** Adds one call's result: its data as a success, or as a failed item with its message. */
    public synchronized BatchResult<T> addBaseResult(BaseResult<T> result) {
        if (result.isSuccess()) {
            successResult.add(result.getData());
        } else {
            addFailItem(result.getData(), result.getMessage(), result.getStatus());
        }
        return this;
    }

    /** Moves the item from the successful data to the failed items, with the message. */
    public synchronized BatchResult<T> successItemToFail(T item, String message) {
        successResult.remove(item);
        return addFailItem(item, message);
    }

    /** A failed item with the result enum's message, filled from the arguments, and its status. */
    public BatchResult<T> addFailItem(T data, ResultEnum resultEnum, Object... args) {
        return addFailItem(data, resultEnum.loadKDString(args), resultEnum.getStatus());
    }
}
