// Stand-in for the shared tax library's business status of tax data (itc_taxdata.bizstatus) and raw
// data. The codes sort in the order of the data's life, so they are compared as strings.
package kd.sit.sitbp.business.enums;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public enum TaxDataBizStatusEnum {
    TO_DEL("05", "待删除"),
    NEW("10", "新增"),
    REFER("15", "已引用"),
    EXPORT("25", "已导出"),
    DECLARE("30", "申报中"),
    END("50", "已结束");

    private final String code;
    private final String name;

    TaxDataBizStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /** Whether this status lies after the given code (an empty code lies before every status). */
    public boolean isGreaterThan(String otherCode) {
        return code.compareTo(otherCode == null ? "" : otherCode) > 0;
    }

    public String getI18nParamString() {
        return ResManager.loadKDString(name, "TaxDataBizStatusEnum_" + code, "sit-sitbp-common");
    }

    public static TaxDataBizStatusEnum fromCode(String code) {
        for (TaxDataBizStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /** The tax data takes the earliest business status of the raw data it is made of. */
    public static void rollbackStatusFromRawData(DynamicObject taxData, List<DynamicObject> rawDataList) {
        String status = null;
        for (DynamicObject rawData : rawDataList) {
            String rawStatus = rawData.getString("bizstatus");
            if (rawStatus != null && !rawStatus.isEmpty() && (status == null || rawStatus.compareTo(status) < 0)) {
                status = rawStatus;
            }
        }
        if (status != null) {
            taxData.set("bizstatus", status);
        }
    }
}
