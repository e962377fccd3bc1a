// Stand-in for the shared tax library's report service of an application: it copies the
// application's task operation records (<app>_taxtaskrecord) as records of another operation.
package kd.sit.sitbp.business.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.util.SitBaseUtil;

public class SitAppReportService {

    private final String appId;

    private SitAppReportService(String appId) {
        this.appId = appId;
    }

    public static SitAppReportService lookUpSitAppReportService(String appId) {
        return new SitAppReportService(appId);
    }

    /** A new, saved record with the fields of the given one, for the given operation. */
    public DynamicObject cloneTaxTaskRecord(DynamicObject taxTaskRecord, TaxTaskGuideOpEnum opEnum) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(appId + "_taxtaskrecord");
        DynamicObject clone = helper.generateEmptyDynamicObject();
        for (IDataEntityProperty property : clone.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (!"id".equals(name) && !((DynamicProperty) property).isCollection() && taxTaskRecord.isLoaded(name)) {
                clone.set(name, taxTaskRecord.getRawValue(name));
            }
        }
        clone.set("optype", opEnum.getCode());
        SitBaseUtil.initSystemProp(clone);
        helper.saveOne(clone);
        return clone;
    }
}
