// Stand-in for the platform's object-relational layer (this stand-in's own class): reads entity
// rows from the store into DynamicObjects, evaluates filters on them in Java, and saves objects
// with their loaded entries and multi-references. New objects without an id get one from the
// store's sequence.
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class ObjectStore {

    /** The entity's rows that pass every filter, sorted by orderBy ("a, b desc"), at most top (top < 0: all). */
    public static DynamicObject[] query(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject object : read(EntityMetadataCache.getDataEntityType(entity), null, null)) {
            if (filters == null || Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(object))) {
                result.add(object);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            result.sort(comparator(orderBy));
        }
        return result.stream().limit(top < 0 ? Long.MAX_VALUE : top).toArray(DynamicObject[]::new);
    }

    private static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> comparator = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> next = (a, b) -> {
                Object x = a.get(words[0]);
                Object y = b.get(words[0]);
                Integer order = QFilter.compare(x, y);
                return order != null ? order : x == null ? (y == null ? 0 : -1) : 1;
            };
            comparator = comparator.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? next.reversed() : next);
        }
        return comparator;
    }

    public static DynamicObject loadById(String entity, long id) {
        List<DynamicObject> rows = read(EntityMetadataCache.getDataEntityType(entity), "fid", id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The saved rows of an entry or multi-reference of the owner; empty for an owner not yet saved. */
    public static DynamicObjectCollection loadCollection(DynamicObject owner, DynamicProperty property) {
        DynamicObjectCollection collection = new DynamicObjectCollection(property.getItemType(), owner);
        if (owner.isFromDatabase()) {
            for (DynamicObject item : read(property.getItemType(), "fid", owner.getLong("id"))) {
                item.setParent(owner);
                collection.add(item);
            }
        }
        return collection;
    }

    private static List<DynamicObject> read(DynamicObjectType type, String keyColumn, Object key) {
        String pk = type.getProperty("id").getColumn();
        List<Object[]> rows = Store.query("select * from " + type.getAlias() + (keyColumn == null ? "" : " where " + keyColumn + " = ?")
                + " order by " + ("entry".equals(type.getKind()) ? "fseq, " : "") + pk, keyColumn == null ? null : new Object[]{key});
        List<String> columns = new ArrayList<>();
        for (Object name : rows.get(0)) {
            columns.add((String) name);
        }
        List<DynamicObject> objects = new ArrayList<>();
        for (Object[] row : rows.subList(1, rows.size())) {
            DynamicObject object = new DynamicObject(type);
            for (IDataEntityProperty item : type.getProperties()) {
                DynamicProperty property = (DynamicProperty) item;
                int index = columns.indexOf(property.getColumn().toLowerCase());
                if (!property.isCollection() && index >= 0) {
                    object.set(property.getName(), fromColumn(property.getType(), row[index]));
                }
            }
            object.setFromDatabase(true);
            objects.add(object);
        }
        return objects;
    }

    private static Object fromColumn(String type, Object value) {
        if (value == null) {
            return null;
        }
        switch (type) {
            case "long":
            case "ref":
                return ((Number) value).longValue();
            case "integer":
                return ((Number) value).intValue();
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "date":
                return new Date(((Timestamp) value).getTime());
            case "boolean":
                return "1".equals(value.toString());
            case "mltext":
                return new LocaleString(value.toString().trim().isEmpty() ? "" : value.toString());
            default:
                return value.toString().trim().isEmpty() ? "" : value.toString();
        }
    }

    private static Object toColumn(String type, Object value) {
        switch (type) {
            case "long":
            case "integer":
            case "decimal":
                return value == null ? 0 : value;
            case "ref":
                return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : value == null ? 0L : value;
            case "date":
                return value == null ? null : new Timestamp(((Date) value).getTime());
            case "boolean":
                return Boolean.TRUE.equals(value) || "1".equals(value) || "true".equals(value) ? "1" : "0";
            default:
                String text = value instanceof LocaleString ? ((LocaleString) value).getLocaleValue_zh_CN() : value == null ? null : value.toString();
                return text == null || text.isEmpty() ? " " : text;
        }
    }

    /** Inserts or updates each object with the values it holds, and rewrites its loaded collections. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            save(object, null);
        }
    }

    private static void save(DynamicObject object, Long parentId) {
        DynamicObjectType type = object.getDynamicObjectType();
        String pk = type.getProperty("id").getColumn();
        long id = object.getLong("id");
        if (id == 0L) {
            id = Store.genLongIds(1)[0];
            object.set("id", id);
        }
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        List<DynamicProperty> collections = new ArrayList<>();
        for (IDataEntityProperty item : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) item;
            if (property.isCollection()) {
                collections.add(property);
            } else if (!"id".equals(property.getName()) && object.isLoaded(property.getName())) {
                columns.add(property.getColumn());
                params.add(toColumn(property.getType(), object.getRawValue(property.getName())));
            }
        }
        boolean exists = parentId == null && Store.query("select 1 from " + type.getAlias() + " where " + pk + " = ?", new Object[]{id}).size() > 1;
        if (exists) {
            if (!columns.isEmpty()) {
                params.add(id);
                Store.update("update " + type.getAlias() + " set " + String.join(" = ?, ", columns) + " = ? where " + pk + " = ?", params.toArray());
            }
        } else {
            columns.add(0, pk);
            params.add(0, id);
            if (parentId != null) {
                columns.add("fid");
                params.add(parentId);
            }
            Store.update("insert into " + type.getAlias() + " (" + String.join(", ", columns) + ") values ("
                    + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")", params.toArray());
        }
        object.setFromDatabase(true);
        for (DynamicProperty property : collections) {
            if (object.isLoaded(property.getName())) {
                deleteRows(property.getItemType(), id);
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) object.getRawValue(property.getName())) {
                    if ("entry".equals(property.getItemType().getKind())) {
                        row.set("seq", ++seq);
                    }
                    save(row, id);
                }
            }
        }
    }

    private static void deleteRows(DynamicObjectType itemType, long parentId) {
        for (IDataEntityProperty item : itemType.getProperties()) {
            DynamicProperty property = (DynamicProperty) item;
            if (property.isCollection()) {
                List<Object[]> rows = Store.query("select fentryid from " + itemType.getAlias() + " where fid = ?", new Object[]{parentId});
                for (Object[] row : rows.subList(1, rows.size())) {
                    deleteRows(property.getItemType(), ((Number) row[0]).longValue());
                }
            }
        }
        Store.update("delete from " + itemType.getAlias() + " where fid = ?", new Object[]{parentId});
    }

    /** Deletes the entity's rows with these ids, with their entries and multi-references. */
    public static int delete(String entity, List<Long> ids) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        int count = 0;
        for (Long id : ids) {
            for (IDataEntityProperty item : type.getProperties()) {
                if (((DynamicProperty) item).isCollection()) {
                    deleteRows(((DynamicProperty) item).getItemType(), id);
                }
            }
            count += Store.update("delete from " + type.getAlias() + " where fid = ?", new Object[]{id});
        }
        return count;
    }

    /**
     * Flat rows of the entity's objects that pass the filters, for a select list "a, b.c, d as e":
     * the first row holds the column names; one row per object, or per entry row when a field lies
     * in an entry (an object without entry rows gives one row with empty entry fields).
     */
    public static List<Object[]> flatRows(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        String[] items = selectFields.split(",");
        String[] paths = new String[items.length];
        Object[] names = new Object[items.length];
        String entry = null;
        for (int i = 0; i < items.length; i++) {
            String[] words = items[i].trim().split("\\s+(?i:as)\\s+");
            paths[i] = words[0].trim();
            names[i] = words.length > 1 ? words[1].trim() : paths[i];
            DynamicProperty head = type.getProperty(paths[i].split("\\.")[0]);
            if (head != null && head.isCollection() && paths[i].contains(".")) {
                entry = head.getName();
            }
        }
        List<Object[]> rows = new ArrayList<>();
        rows.add(names);
        for (DynamicObject object : query(entity, filters, orderBy, -1)) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(object.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                Object[] row = new Object[paths.length];
                for (int i = 0; i < paths.length; i++) {
                    boolean inEntry = entry != null && paths[i].startsWith(entry + ".");
                    List<Object> values = inEntry ? values(entryRow, paths[i].substring(entry.length() + 1)) : values(object, paths[i]);
                    Object value = values.isEmpty() ? null : values.get(0);
                    row[i] = value instanceof LocaleString ? value.toString() : value;
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The values found at a dotted path from the object, through references and collections. */
    public static List<Object> values(DynamicObject object, String path) {
        List<Object> out = new ArrayList<>();
        collect(object, path, out);
        return out;
    }

    private static void collect(DynamicObject object, String path, List<Object> out) {
        if (object == null) {
            out.add(null);
            return;
        }
        DynamicObjectType type = object.getDynamicObjectType();
        DynamicProperty property = type.getProperty(path);
        if (property != null || path.indexOf('.') < 0) {
            if (property == null) {
                throw new KDBizException("No property " + path + " in entity " + type.getName());
            }
            out.add(property.isRef() ? Long.valueOf(object.getLong(path)) : object.get(path));
            return;
        }
        String head = path.substring(0, path.indexOf('.'));
        String rest = path.substring(path.indexOf('.') + 1);
        DynamicProperty headProperty = type.getProperty(head);
        if (headProperty == null) {
            throw new KDBizException("No property " + head + " in entity " + type.getName());
        }
        if (headProperty.isCollection()) {
            for (DynamicObject item : object.getDynamicObjectCollection(head)) {
                collect(item, rest, out);
            }
        } else if (headProperty.isRef() && "id".equals(rest)) {
            out.add(object.getLong(head));
        } else {
            collect(object.getDynamicObject(head), rest, out);
        }
    }
}
