// Stand-in for the shared tax library's calls to other applications' micro-services; the services
// known here answer from the store.
package kd.sit.sitbp.common.util;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SITMServiceUtils {

    /** hrpi IHRPIPersonSyncService.listFieldsFilterInfo(selectFields, filter, entity): the entity's rows that pass the filter. */
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... args) {
        if ("hrpi".equals(appId) && "IHRPIPersonSyncService".equals(serviceName) && "listFieldsFilterInfo".equals(methodName)) {
            return new HRBaseServiceHelper((String) args[2]).query((String) args[0], new QFilter[]{(QFilter) args[1]});
        }
        throw unknown(appId, serviceName, methodName);
    }

    /** iit IitPersonService.findByIdList(personIds, ...): the tax persons (iit_person) of those HR persons. */
    public static Object invokeSITService(String appId, String serviceName, String methodName, Object... args) {
        if ("iit".equals(appId) && "IitPersonService".equals(serviceName) && "findByIdList".equals(methodName)) {
            QFilter filter = new QFilter("person", "in", (Collection<?>) args[0]);
            return Arrays.asList(new HRBaseServiceHelper("iit_person").query("", new QFilter[]{filter}));
        }
        throw unknown(appId, serviceName, methodName);
    }

    private static KDBizException unknown(String appId, String serviceName, String methodName) {
        return new KDBizException("No service " + appId + "." + serviceName + "." + methodName);
    }
}
