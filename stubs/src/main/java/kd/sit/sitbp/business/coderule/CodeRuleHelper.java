// Stand-in for the shared tax library's code-rule helper. A code rule is a bos_coderule row for an
// entity: a prefix and a serial of a fixed length; each number takes the next serial.
package kd.sit.sitbp.business.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CodeRuleHelper {

    /** The next number of the code rule of the object's entity; null when the entity has no rule. */
    public static String getNumber(DynamicObject billObj, String orgId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_coderule");
        DynamicObject rule = helper.queryOne("id,prefix,seriallength,serial", new QFilter[]{
                new QFilter("entitynum", "=", billObj.getDynamicObjectType().getName())});
        if (rule == null) {
            return null;
        }
        long serial = rule.getLong("serial") + 1;
        rule.set("serial", serial);
        helper.saveOne(rule);
        return rule.getString("prefix") + String.format("%0" + Math.max(1, rule.getInt("seriallength")) + "d", serial);
    }
}
