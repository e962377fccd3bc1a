// Stand-in for the shared tax library's system-property helper: creator/modifier and their times,
// for the properties that the object's entity has.
package kd.sit.sitbp.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public class SitBaseUtil {

    public static void initSystemProp(DynamicObject object) {
        Date now = new Date();
        setIfPresent(object, "creator", RequestContext.get().getCurrUserId());
        setIfPresent(object, "createtime", now);
        setIfPresent(object, "modifier", RequestContext.get().getCurrUserId());
        setIfPresent(object, "modifytime", now);
    }

    public static void initSystemProp4Update(DynamicObject object) {
        setIfPresent(object, "modifier", RequestContext.get().getCurrUserId());
        setIfPresent(object, "modifytime", new Date());
    }

    private static void setIfPresent(DynamicObject object, String name, Object value) {
        if (object.getDynamicObjectType().getProperty(name) != null) {
            object.set(name, value);
        }
    }
}
