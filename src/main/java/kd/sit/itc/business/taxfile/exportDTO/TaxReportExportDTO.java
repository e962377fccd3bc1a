/*
 * What a declaration report export needs besides its template: the plain field codes, the column
 * property of each field code or tax item id, and the tax items exported.
 */
package kd.sit.itc.business.taxfile.exportDTO;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TaxReportExportDTO {

    /**
     * 非个税项目字段，逗号结尾
     */
    private String exportNotTaxItemFileds;

    private Map<String, DynamicProperty> dynamicPropertyMap;

    private List<DynamicObject> taxItemDyLists;

    public String getExportNotTaxItemFileds() {
        return exportNotTaxItemFileds;
    }

    public void setExportNotTaxItemFileds(String exportNotTaxItemFileds) {
        this.exportNotTaxItemFileds = exportNotTaxItemFileds;
    }

    public Map<String, DynamicProperty> getDynamicPropertyMap() {
        return dynamicPropertyMap;
    }

    public void setDynamicPropertyMap(Map<String, DynamicProperty> dynamicPropertyMap) {
        this.dynamicPropertyMap = dynamicPropertyMap;
    }

    public List<DynamicObject> getTaxItemDyLists() {
        return taxItemDyLists;
    }

    public void setTaxItemDyLists(List<DynamicObject> taxItemDyLists) {
        this.taxItemDyLists = taxItemDyLists;
    }
}
