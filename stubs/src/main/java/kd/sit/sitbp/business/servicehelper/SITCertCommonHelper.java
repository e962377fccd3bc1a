// Stand-in for the shared tax library's person licence service, a licence server: no licence is
// to be had on this machine, so every request is refused.
package kd.sit.sitbp.business.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public class SITCertCommonHelper {

    private static KDBizException refused(String request) {
        return new KDBizException("The person licence service refused " + request + ": no licence is available.");
    }

    public static DynamicObject queryAppInfoByCountryId(Long countryId) {
        throw refused("the application of country " + countryId);
    }

    public static void updateCert(String appId, String entityNumber, List<Long> personIndexIds) {
        throw refused("licences of " + entityNumber + " for persons " + personIndexIds);
    }

    public static void releaseCert(String appId, String entityNumber, List<Long> personIndexIds) {
        throw refused("the release of " + entityNumber + " licences for persons " + personIndexIds);
    }

    public static Map<String, Object> verifyCert(String appId, String entityNumber, List<Long> personIndexIds) {
        throw refused("the check of " + entityNumber + " licences for persons " + personIndexIds);
    }
}
