// Stand-in for the platform's entity type: the properties of an entity, an entry or a
// multi-reference row, and the table they live in (t_<entity>, t_<entity>_<entry>).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final String kind;
    private final String tableName;
    private final DynamicObjectType parent;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    /** kind: bill, basedata or query for an entity; entry or mref for the rows of a collection. */
    public DynamicObjectType(String name, String kind, String tableName, DynamicObjectType parent) {
        this.name = name;
        this.kind = kind;
        this.tableName = tableName;
        this.parent = parent;
        addProperty(new DynamicProperty("id", "long", null, parent == null ? "fid" : "entry".equals(kind) ? "fentryid" : "fpkid"));
    }

    public String getKind() {
        return kind;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAlias() {
        return tableName;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection list = new DataEntityPropertyCollection();
        list.addAll(properties.values());
        return list;
    }

    /** Adds a property; an entry or multi-reference gets its item type and table here. */
    public DynamicProperty addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
        if ("entry".equals(property.getType())) {
            DynamicObjectType item = new DynamicObjectType(property.getName(), "entry", rootTable() + "_" + property.getName(), this);
            item.addProperty(new DynamicProperty("seq", "integer", null));
            property.setItemType(item);
        } else if ("mref".equals(property.getType())) {
            DynamicObjectType item = new DynamicObjectType(property.getName(), "mref", rootTable() + "_" + property.getName(), this);
            item.addProperty(new DynamicProperty("fbasedataid", "ref", property.getRefEntity(), "fbasedataid"));
            property.setItemType(item);
        }
        return property;
    }

    private String rootTable() {
        return parent == null ? tableName : parent.rootTable();
    }

    /** A new, empty object of this type. */
    public Object createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject(this);
    }
}
