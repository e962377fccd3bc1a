/*
 * Copies tax file fields ending in _bc onto the itc_bankcard row, with the suffix removed.
 */
package kd.sit.itc.business.taxfile.impl.gather.fromswc;

public class BankCardFromSWCGather extends SubEntityFromSWCGather {


    @Override
    protected String getEntityEndFlag() {
        return "_bc";
    }

    @Override
    public String extraInfoEntity() {
        return "itc_bankcard";
    }
}
