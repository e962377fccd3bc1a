package kd.sit.itc.business.taxfile;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.itc.business.taxfile.api.TaxFileInfoGather;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BatchResult;

/** A gatherer registered for the tests only: it runs first and fails the file named by the option "rejectFile". */
public class RejectingGather implements TaxFileInfoGather {

    @Override
    public int priority() {
        return 0;
    }

    @Override
    public BatchResult<DynamicObject> gather(List<DynamicObject> taxFiles, TaxFileOpContext context) {
        BatchResult<DynamicObject> result = new BatchResult<>(true, taxFiles);
        String reject = context.getOptionPara("rejectFile");
        for (DynamicObject taxFile : taxFiles) {
            if (String.valueOf(taxFile.getLong("id")).equals(reject)) {
                result.successItemToFail(taxFile, "rejected");
            }
        }
        return result;
    }

    @Override
    public String extraInfoEntity() {
        return "itc_taxfile";
    }

    @Override
    public Set<String> extraInfoProps() {
        return Set.of();
    }
}
