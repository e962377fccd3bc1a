/*
 * Copies tax file fields ending in _em onto the itc_employment row, with the suffix removed.
 */
package kd.sit.itc.business.taxfile.impl.gather.fromswc;

public class EmploymentFromSWCGather extends SubEntityFromSWCGather{



    /**
     * 获取实体标识尾缀
     */
    @Override
    protected String getEntityEndFlag() {
        return "_em";
    }

    @Override
    public String extraInfoEntity() {
        return "itc_employment";
    }
}
