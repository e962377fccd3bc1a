// Stand-in for the platform's query entity type (kind "query" in the metadata): its fields by
// name; it has no table of its own.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class QueryEntityType extends MainEntityType {

    public QueryEntityType(String name, String displayName) {
        super(name, "query", displayName, "t_" + name);
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getProperties().forEach(property -> fields.put(property.getName(), property));
        return fields;
    }
}
