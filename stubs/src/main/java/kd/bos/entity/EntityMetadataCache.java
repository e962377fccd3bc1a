// Stand-in for the platform's metadata cache. Each entity is one JSON file, metadata/<entity>.json
// on the class path: {"kind": "bill|basedata|query", "name": display name, "properties": {...}},
// a property being "type" or "ref <entity>" / "mref <entity>", or an object with "type", "entity"
// and, for an entry, its own "properties" (a combo its "items", code to text; a masked property
// "desensitize": true; a caption "name"; a field that must be filled in "mustinput": true). A
// query entity gets its own type class, any other the basedata one; references, combos, yes/no and
// multi-references their property classes; "table" names a table shared with another entity.
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return CACHE.computeIfAbsent(entityName, EntityMetadataCache::load);
    }

    private static MainEntityType load(String entityName) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entityName + ".json")) {
            if (in == null) {
                throw new KDBizException("No metadata for entity " + entityName);
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            String kind = json.getString("kind");
            String table = json.containsKey("table") ? json.getString("table") : "t_" + entityName;
            MainEntityType type = "query".equals(kind) ? new QueryEntityType(entityName, json.getString("name"))
                    : new BasedataEntityType(entityName, kind, json.getString("name"), table);
            addProperties(type, json.getJSONObject("properties"));
            return type;
        } catch (IOException e) {
            throw new KDBizException("Cannot read metadata of entity " + entityName);
        }
    }

    private static void addProperties(DynamicObjectType type, JSONObject properties) {
        if (properties == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            Object spec = entry.getValue();
            if (spec instanceof String) {
                String[] parts = ((String) spec).trim().split("\\s+");
                type.addProperty(newProperty(entry.getKey(), parts[0], parts.length > 1 ? parts[1] : null));
            } else {
                JSONObject object = (JSONObject) spec;
                DynamicProperty property = type.addProperty(newProperty(entry.getKey(), object.getString("type"), object.getString("entity")));
                property.setDesensitize(object.getBooleanValue("desensitize"));
                property.setDisplayName(object.getString("name"));
                if (property instanceof FieldProp) {
                    ((FieldProp) property).setMustInput(object.getBooleanValue("mustinput"));
                }
                JSONObject items = object.getJSONObject("items");
                if (property instanceof ComboProp && items != null) {
                    items.forEach((code, text) -> ((ComboProp) property).getComboItems().put(code, String.valueOf(text)));
                }
                if (property.getItemType() != null) {
                    addProperties(property.getItemType(), object.getJSONObject("properties"));
                }
            }
        }
    }

    private static DynamicProperty newProperty(String name, String type, String refEntity) {
        switch (type) {
            case "ref":
                return new BasedataProp(name, refEntity);
            case "mref":
                return new MulBasedataProp(name, refEntity);
            case "combo":
                return new ComboProp(name);
            case "boolean":
                return new BooleanProp(name);
            case "entry":
                return new DynamicProperty(name, type, refEntity);
            default:
                return new FieldProp(name, type, refEntity);
        }
    }
}
