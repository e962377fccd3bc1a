// Stand-in for the shared tax library's tax task: what the application reads of an itc_taxtask row
// (id, number, type, status, period, tax units, declare and prepared flags), filled by lightWeightInitBy.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;

public class TaxTaskEntity implements Serializable {

    private Long id;
    private String number;
    private String name;
    private String taxTaskType;
    private String taskStatus;
    private boolean needDeclare;
    private boolean prepared;
    private TaxPeriodEntity taxPeriodEntity;
    private Map<Long, String> taxUnitMap = new LinkedHashMap<>();
    private transient DynamicObject taxTask;
    private Map<Long, TaxItemEntity> taxItemMap;

    /** Fills the entity from an itc_taxtask row; the period is read through its reference. */
    public void lightWeightInitBy(DynamicObject row) {
        this.taxTask = row;
        this.id = row.getLong("id");
        this.number = row.getString("number");
        this.name = row.getString("name");
        this.taxTaskType = row.getString("taxtasktype");
        this.taskStatus = row.getString("taskstatus");
        this.needDeclare = row.getBoolean("isneeddeclare");
        this.prepared = YesOrNoEnum.isYes(row.getString("preparestatus"));
        DynamicObject period = row.getDynamicObject("taxperiod");
        if (period != null) {
            this.taxPeriodEntity = new TaxPeriodEntity(period.getLong("id"), period.getDate("startdate"), period.getDate("enddate"));
        }
        taxUnitMap.clear();
        for (DynamicObject unitRow : row.getDynamicObjectCollection("taxtaskunitentry")) {
            DynamicObject unit = unitRow.getDynamicObject("taxunit");
            if (unit != null) {
                taxUnitMap.put(unit.getLong("id"), unit.getString("name"));
            }
        }
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getTaxTaskType() {
        return taxTaskType;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public boolean isNeedDeclare() {
        return needDeclare;
    }

    public boolean isLocalCal() {
        return TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taxTaskType);
    }

    public TaxPeriodEntity getTaxPeriodEntity() {
        return taxPeriodEntity;
    }

    /** The task's tax units, id to name. */
    public Map<Long, String> getTaxUnitMap() {
        return taxUnitMap;
    }

    /** The year and month of the period start, as yyyyMM. */
    public int yearMonth() {
        return Integer.parseInt(new SimpleDateFormat("yyyyMM").format(taxPeriodEntity.getStartDate()));
    }

    /** The itc_taxtask row the entity was filled from. */
    public DynamicObject taxTask() {
        return taxTask;
    }

    /** The task's tax items by id; filled by TaxTaskServiceHelper.loadTaxItemMap. */
    public Map<Long, TaxItemEntity> getTaxItemMap() {
        return taxItemMap;
    }

    public void setTaxItemMap(Map<Long, TaxItemEntity> taxItemMap) {
        this.taxItemMap = taxItemMap;
    }

    /** Whether the task's preparation data is finished (itc_taxtask.preparestatus). */
    public boolean isPrepared() {
        return prepared;
    }
}
