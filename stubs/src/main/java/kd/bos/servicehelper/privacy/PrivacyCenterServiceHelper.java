// Stand-in for the platform's privacy center: a masked property (metadata "desensitize": true)
// shows only its last four characters; every other character becomes '*'.
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PrivacyCenterServiceHelper {

    public static Object getDesensitizeValue(IDataEntityProperty property, String lang, String scene, DynamicObject object, Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString();
        int keep = Math.min(4, text.length() / 2);
        return "*".repeat(text.length() - keep) + text.substring(text.length() - keep);
    }
}
