// Stand-in for the platform's user service: a user's information from bos_user in the store.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ObjectStore;

public class UserServiceHelper {

    /** id, number and name of the user, or null when there is no such user. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = ObjectStore.loadById("bos_user", userId);
        if (user == null) {
            return null;
        }
        Map<String, Object> info = new HashMap<>();
        info.put("id", userId);
        info.put("number", user.getString("number"));
        info.put("name", user.getString("name"));
        return info;
    }
}
