// Stand-in for the platform's metadata cache. Each entity is one JSON file, metadata/<entity>.json
// on the class path: {"kind": "bill|basedata|query", "name": display name, "properties": {...}},
// a property being "type" or "ref <entity>" / "mref <entity>", or an object with "type", "entity"
// and, for an entry, its own "properties".
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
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
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            MainEntityType type = new MainEntityType(entityName, json.getString("kind"), json.getString("name"));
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
                type.addProperty(new DynamicProperty(entry.getKey(), parts[0], parts.length > 1 ? parts[1] : null));
            } else {
                JSONObject object = (JSONObject) spec;
                DynamicProperty property = type.addProperty(new DynamicProperty(entry.getKey(), object.getString("type"), object.getString("entity")));
                if (property.getItemType() != null) {
                    addProperties(property.getItemType(), object.getJSONObject("properties"));
                }
            }
        }
    }
}
