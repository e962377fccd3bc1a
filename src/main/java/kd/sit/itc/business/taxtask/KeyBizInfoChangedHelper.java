package kd.sit.itc.business.taxtask;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.model.changetypemodel.InfoChangeDo;
import kd.sit.itc.common.model.changetypemodel.OldNewValue;

/**
 * 关键业务信息变动判断: a tax file's key business information changed when one of its compared
 * fields now points at a version whose business values differ from those of the version behind
 * the last declaration, or when a version was added or removed. Version and system fields do not
 * count, so a new version with the same content is no change.
 */
public class KeyBizInfoChangedHelper {

    private static final Set<String> NON_KEY_PROPS = Sets.newHashSet("id", "boid", "bsed", "bsled", "iscurrentversion",
            "status", "datastatus", "creator", "createtime", "modifier", "modifytime");

    /**
     * Sets infoChange on every element; the keys of its data are entity numbers.
     */
    public static void judgeKeyBizInfoChanged(List<InfoChangeDo> infoChangeDos) {
        for (InfoChangeDo infoChangeDo : infoChangeDos) {
            boolean infoChange = false;
            Map<String, OldNewValue> data = infoChangeDo.getData();
            if (data != null) {
                for (Map.Entry<String, OldNewValue> entry : data.entrySet()) {
                    if (isKeyBizInfoChanged(entry.getKey(), entry.getValue())) {
                        infoChange = true;
                        break;
                    }
                }
            }
            infoChangeDo.setInfoChange(infoChange);
        }
    }

    private static boolean isKeyBizInfoChanged(String entityNumber, OldNewValue value) {
        long newId = value.getNewId() == null ? 0L : value.getNewId();
        long lastId = value.getLastId() == null ? 0L : value.getLastId();
        if (newId == lastId) {
            return false;
        }
        if (newId == 0L || lastId == 0L) {
            return true;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        DynamicObject newDy = helper.queryOne(newId);
        DynamicObject lastDy = helper.queryOne(lastId);
        if (newDy == null || lastDy == null) {
            return true;
        }
        for (IDataEntityProperty property : newDy.getDynamicObjectType().getProperties()) {
            DynamicProperty prop = (DynamicProperty) property;
            String name = prop.getName();
            if (prop.isCollection() || NON_KEY_PROPS.contains(name)) {
                continue;
            }
            String newValue = String.valueOf(prop.isRef() ? newDy.getLong(name) : newDy.get(name));
            String lastValue = String.valueOf(prop.isRef() ? lastDy.getLong(name) : lastDy.get(name));
            if (!newValue.equals(lastValue)) {
                return true;
            }
        }
        return false;
    }
}
