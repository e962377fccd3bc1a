/*
 * Immutable result summary plus two maps that are filled in after construction. The whole object
 * is cached for the page to read once the operation ends.
 */
package kd.sit.itc.business.taxtaskguide.model;

import java.util.List;
import java.util.Map;

import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 向导操作结果，放入页面缓存供操作结束后的页面展示：操作是否成功及信息、任务、步骤、操作，
 * 各数据id的失败信息及按状态分组的数据id
 */
public class TaxTaskGuideCacheData {

    private final boolean success;

    private final String message;

    private final Long taxTaskId;

    private final TaxTaskGuideStepCaseInfo stepCaseInfo;

    private final String opType;

    /**
     * Stays null until setIdMsgMap is called, so readers must handle null.
     */
    private Map<Long, String> idMsgMap;

    /**
     * Keyed by an integer status and holding the data ids in that status. Null until it is set.
     */
    private Map<Integer, List<Long>> statusIdMap;

    /**
     * Takes a snapshot of the result's success flag and message. Later changes to finalResult are
     * not reflected here.
     */
    public TaxTaskGuideCacheData(BatchResult<?> finalResult, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
                                 TaxTaskGuideOpEnum opEnum) {
        this.success = finalResult.isSuccess();
        this.message = finalResult.getMessage();
        this.taxTaskId = taxTaskEntity.getId();
        this.stepCaseInfo = stepCaseInfo;
        this.opType = opEnum.getCode();
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Long getTaxTaskId() {
        return taxTaskId;
    }

    public TaxTaskGuideStepCaseInfo getStepCaseInfo() {
        return stepCaseInfo;
    }

    public String getOpType() {
        return opType;
    }

    public Map<Long, String> getIdMsgMap() {
        return idMsgMap;
    }

    public void setIdMsgMap(Map<Long, String> idMsgMap) {
        this.idMsgMap = idMsgMap;
    }

    public Map<Integer, List<Long>> getStatusIdMap() {
        return statusIdMap;
    }

    public void setStatusIdMap(Map<Integer, List<Long>> statusIdMap) {
        this.statusIdMap = statusIdMap;
    }
}
