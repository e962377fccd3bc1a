// Stand-in for the shared tax library's context of one tax file operation: the operation's option
// values and the records gathered for it, kept by entity number and key.
package kd.sit.sitbp.common.model;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxFileOpContext {

    private final Map<String, String> optionParas;
    private final Map<String, Map<Long, DynamicObject>> infos = new ConcurrentHashMap<>();

    public TaxFileOpContext() {
        this(new HashMap<>());
    }

    public TaxFileOpContext(Map<String, String> optionParas) {
        this.optionParas = optionParas;
    }

    public String getOptionPara(String key) {
        return optionParas.get(key);
    }

    /** Registers the objects under their own entity number, each under the key the function gives. */
    public void addExtraInfo(DynamicObject[] objects, Function<DynamicObject, Long> keyFunction) {
        for (DynamicObject object : objects) {
            infos.computeIfAbsent(object.getDynamicObjectType().getName(), key -> new HashMap<>()).put(keyFunction.apply(object), object);
        }
    }

    public void addExtraInfo(String entityNumber, Map<Long, DynamicObject> info) {
        infos.put(entityNumber, info);
    }

    /** The records of the entity registered so far, or null when none were. */
    public Map<Long, DynamicObject> getInfo(String entityNumber) {
        return infos.get(entityNumber);
    }
}
