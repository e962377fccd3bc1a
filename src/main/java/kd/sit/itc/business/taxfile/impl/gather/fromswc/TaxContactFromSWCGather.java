package kd.sit.itc.business.taxfile.impl.gather.fromswc;

public class TaxContactFromSWCGather extends SubEntityFromSWCGather {


    @Override
    protected String getEntityEndFlag() {
        return "_tc";
    }

    @Override
    public String extraInfoEntity() {
        return "itc_taxcontact";
    }
}
