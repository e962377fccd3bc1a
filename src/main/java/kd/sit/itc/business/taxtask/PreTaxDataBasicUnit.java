/*
 * A mutable holder with no logic that carries one tax file version through the building or
 * refreshing of its tax data basic. Every field stays null until its setter runs, so readers must
 * allow for unset values.
 */
package kd.sit.itc.business.taxtask;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 个税基础数据的更新单元: a tax file version, its last declare record and the tax data basic
 * built or refreshed from it.
 */
public class PreTaxDataBasicUnit {

    private Long taxFileVId;
    private Long taxFileBoid;
    private DynamicObject taxFileDy;
    private DynamicObject lastDeclareRecord;
    /**
     * This is a wrapper rather than a primitive, so it can be null as well as true or false.
     */
    private Boolean currentVersionIsDeclared;
    private DynamicObject taxDataBasic;

    public Long getTaxFileVId() {
        return taxFileVId;
    }

    public void setTaxFileVId(Long taxFileVId) {
        this.taxFileVId = taxFileVId;
    }

    public Long getTaxFileBoid() {
        return taxFileBoid;
    }

    public void setTaxFileBoid(Long taxFileBoid) {
        this.taxFileBoid = taxFileBoid;
    }

    public DynamicObject getTaxFileDy() {
        return taxFileDy;
    }

    public void setTaxFileDy(DynamicObject taxFileDy) {
        this.taxFileDy = taxFileDy;
    }

    public DynamicObject getLastDeclareRecord() {
        return lastDeclareRecord;
    }

    public void setLastDeclareRecord(DynamicObject lastDeclareRecord) {
        this.lastDeclareRecord = lastDeclareRecord;
    }

    public Boolean getCurrentVersionIsDeclared() {
        return currentVersionIsDeclared;
    }

    public void setCurrentVersionIsDeclared(Boolean currentVersionIsDeclared) {
        this.currentVersionIsDeclared = currentVersionIsDeclared;
    }

    public DynamicObject getTaxDataBasic() {
        return taxDataBasic;
    }

    public void setTaxDataBasic(DynamicObject taxDataBasic) {
        this.taxDataBasic = taxDataBasic;
    }

    @Override
    public String toString() {
        // Prints only the primary keys of the declare record and the tax data basic, and leaves
        // out the tax file object, so a log line stays short. Unset objects print as null.
        return "PreTaxDataBasicUnit{taxFileVId=" + taxFileVId + ", taxFileBoid=" + taxFileBoid
                + ", currentVersionIsDeclared=" + currentVersionIsDeclared
                + ", lastDeclareRecord=" + (lastDeclareRecord == null ? null : lastDeclareRecord.getPkValue())
                + ", taxDataBasic=" + (taxDataBasic == null ? null : taxDataBasic.getPkValue()) + "}";
    }
}
