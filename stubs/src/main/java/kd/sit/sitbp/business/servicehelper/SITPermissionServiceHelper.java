// Stand-in for the shared tax library's permission look-ups. Grants are rows of perm_usergrant
// (user, appid, entitynum, permitem, org; org 0 = every org). A user without any grant row is not
// restricted: a super user, with every permission on every org. Data rules are not kept here, so a
// user has none.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ObjectStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class SITPermissionServiceHelper {

    private static DynamicObject[] grants(long userId) {
        return ObjectStore.query("perm_usergrant", new QFilter[]{new QFilter("user", "=", userId)}, null, -1);
    }

    private static DynamicObject[] grants(long userId, String appId, String entityNumber, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId);
        filter.and("appid", "=", appId).and("entitynum", "=", entityNumber);
        if (permItemId != null) {
            filter.and("permitem", "=", permItemId);
        }
        return ObjectStore.query("perm_usergrant", new QFilter[]{filter}, null, -1);
    }

    public static boolean isSuperUser() {
        return grants(RequestContext.get().getCurrUserId()).length == 0;
    }

    public static boolean hasPerm(String appId, String entityNumber, String permItemId) {
        long userId = RequestContext.get().getCurrUserId();
        return grants(userId).length == 0 || grants(userId, appId, entityNumber, permItemId).length > 0;
    }

    public static Set<Long> getTaxUnitSetByPermItem(String appId, String entityNumber, String permItemId) {
        return getTaxUnitSetByPermItem(RequestContext.get().getCurrUserId(), appId, entityNumber, permItemId);
    }

    /** The orgs (tax units) granted for the permission item; null when the user is not restricted. */
    public static Set<Long> getTaxUnitSetByPermItem(long userId, String appId, String entityNumber, String permItemId) {
        if (grants(userId).length == 0) {
            return null;
        }
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject grant : grants(userId, appId, entityNumber, permItemId)) {
            if (grant.getLong("org") == 0L) {
                return null;
            }
            orgs.add(grant.getLong("org"));
        }
        return orgs;
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entityNumber) {
        Set<Long> orgs = getTaxUnitSetByPermItem(RequestContext.get().getCurrUserId(), appId, entityNumber, null);
        return new HasPermOrgResult(orgs == null, orgs == null ? new ArrayList<>() : new ArrayList<>(orgs));
    }

    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNumber, String permItemId) {
        return new ArrayList<>();
    }
}
