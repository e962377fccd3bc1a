/*
 * Copies tax file fields ending in _iv onto the itc_investor row, with the suffix removed.
 */
package kd.sit.itc.business.taxfile.impl.gather.fromswc;

public class InvestorFromSWCGather extends SubEntityFromSWCGather{


    @Override
    protected String getEntityEndFlag() {
        return "_iv";
    }

    @Override
    public String extraInfoEntity() {
        return "itc_investor";
    }
}
