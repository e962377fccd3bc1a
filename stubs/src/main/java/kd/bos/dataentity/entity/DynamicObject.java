// Stand-in for the platform's data object. Values are kept by property name. A reference may hold
// a DynamicObject or a Long id; reading through it loads the referenced row from the store when
// needed, and an entry or multi-reference is loaded on first access. "<reference>_id" names the
// id of a reference.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ObjectStore;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;
    private boolean fromDatabase;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** True for an object read from the store or already saved there. */
    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public Object getPkValue() {
        return get("id");
    }

    /** Whether a value for this property is held (set or loaded), without loading anything. */
    public boolean isLoaded(String name) {
        return values.containsKey(name);
    }

    /** The value as held, without loading a reference or a collection. */
    public Object getRawValue(String name) {
        return values.get(name);
    }

    public Object get(String path) {
        DynamicProperty property = type.getProperty(path);
        int dot = path.indexOf('.');
        if (property != null || dot < 0) {
            return getValue(path, property);
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        DynamicProperty headProperty = type.getProperty(head);
        if (headProperty != null && headProperty.isRef() && "id".equals(rest)) {
            return refId(values.get(head));
        }
        Object value = getValue(head, headProperty);
        return value instanceof DynamicObject ? ((DynamicObject) value).get(rest) : null;
    }

    private Object getValue(String name, DynamicProperty property) {
        if (property == null) {
            if (refOfId(name) != null) {
                return refId(values.get(refOfId(name).getName()));
            }
            if (values.containsKey(name)) {
                return values.get(name);
            }
            throw new KDBizException("No property " + name + " in entity " + type.getName());
        }
        Object value = values.get(name);
        if (property.isRef()) {
            if (value instanceof Long && (Long) value != 0L) {
                DynamicObject target = ObjectStore.loadById(property.getRefEntity(), (Long) value);
                if (target != null) {
                    values.put(name, target);
                }
                return target;
            }
            return value instanceof DynamicObject ? value : null;
        }
        if (property.isCollection() && value == null) {
            value = ObjectStore.loadCollection(this, property);
            values.put(name, value);
            return value;
        }
        if (value == null && !values.containsKey(name)) {
            return defaultValue(property.getType());
        }
        return value;
    }

    private static Object defaultValue(String type) {
        switch (type) {
            case "long":
                return 0L;
            case "integer":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** The reference whose id a name "<reference>_id" means (fbasedataid_id of a multi-reference row), or null. */
    private DynamicProperty refOfId(String name) {
        DynamicProperty property = name.endsWith("_id") ? type.getProperty(name.substring(0, name.length() - 3)) : null;
        return property != null && property.isRef() ? property : null;
    }

    private static Long refId(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return (Long) value;
    }

    public void set(String name, Object value) {
        if (type.getProperty(name) == null && refOfId(name) != null) {
            name = refOfId(name).getName();
        }
        DynamicProperty property = type.getProperty(name);
        if (property != null && (property.isRef() || "long".equals(property.getType())) && value instanceof Number) {
            value = ((Number) value).longValue();
        }
        values.put(name, value);
    }

    public long getLong(String path) {
        DynamicProperty property = type.getProperty(path);
        Object value = property != null && property.isRef() ? refId(values.get(path)) : get(path);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty() ? 0L : Long.parseLong(((String) value).trim());
        }
        return value == null ? 0L : ((Number) value).longValue();
    }

    public int getInt(String path) {
        Object value = get(path);
        return value == null ? 0 : value instanceof String ? Integer.parseInt((String) value) : ((Number) value).intValue();
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : "1".equals(value) || "true".equals(value);
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }

    public LocaleString getLocaleString(String path) {
        Object value = get(path);
        return value == null || value instanceof LocaleString ? (LocaleString) value : new LocaleString(value.toString());
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
