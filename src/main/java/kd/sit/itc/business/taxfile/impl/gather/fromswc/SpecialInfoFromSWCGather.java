/*
 * Copies tax file fields ending in _si onto the itc_specialinfo row, with the suffix removed.
 */
package kd.sit.itc.business.taxfile.impl.gather.fromswc;

public class SpecialInfoFromSWCGather extends SubEntityFromSWCGather{


    @Override
    protected String getEntityEndFlag() {
        return "_si";
    }

    @Override
    public String extraInfoEntity() {
        return "itc_specialinfo";
    }
}
