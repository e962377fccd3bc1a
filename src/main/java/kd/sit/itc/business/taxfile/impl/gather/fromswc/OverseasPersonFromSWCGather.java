/*
 * Copies tax file fields ending in _op onto the itc_overseasperson row, with the suffix removed.
 */
package kd.sit.itc.business.taxfile.impl.gather.fromswc;

public class OverseasPersonFromSWCGather extends SubEntityFromSWCGather{

    @Override
    protected String getEntityEndFlag() {
        return "_op";
    }

    @Override
    public String extraInfoEntity() {
        return "itc_overseasperson";
    }
}
