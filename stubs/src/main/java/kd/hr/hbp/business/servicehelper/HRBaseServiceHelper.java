// Stand-in for the HR base library's data helper bound to one entity; it reads and writes the store.
// A query loads whole rows (the id always among them), whatever fields it names.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ObjectStore;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * Every query here ignores selectFields and returns whole objects, whereas the platform helper
     * loads only the named fields, so code that reads a field it never selected works against this
     * stub but may not on the platform.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return ObjectStore.query(entityName, filters, null, -1);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return ObjectStore.query(entityName, filters, orderBy, -1);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy, int top) {
        return ObjectStore.query(entityName, filters, orderBy, top);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return queryOne(selectFields, filters, null);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObject[] objects = ObjectStore.query(entityName, filters, orderBy, 1);
        return objects.length == 0 ? null : objects[0];
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, new QFilter[]{filter});
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOne(pk);
    }

    public DynamicObject queryOne(Object pk) {
        return ObjectStore.loadById(entityName, ((Number) pk).longValue());
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return queryOne("", filters);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne("", new QFilter[]{filter});
    }

    public DynamicObject[] loadDynamicObjectArray(String entityName, QFilter[] filters) {
        return ObjectStore.query(entityName, filters, null, -1);
    }

    /** A new object of the entity; its entries and multi-references start empty on first access. */
    public DynamicObject generateEmptyDynamicObject() {
        return generateEmptyDynamicObject(entityName);
    }

    public DynamicObject generateEmptyDynamicObject(String entityName) {
        return (DynamicObject) EntityMetadataCache.getDataEntityType(entityName).createInstance();
    }

    public Object[] save(DynamicObject[] objects) {
        ObjectStore.save(objects);
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            ids[i] = objects[i].getPkValue();
        }
        return ids;
    }

    public Object saveOne(DynamicObject object) {
        return save(new DynamicObject[]{object})[0];
    }

    public void update(DynamicObject[] objects) {
        ObjectStore.save(objects);
    }

    public void updateOne(DynamicObject object) {
        ObjectStore.save(new DynamicObject[]{object});
    }

    public int delete(Long[] ids) {
        return ObjectStore.delete(entityName, java.util.Arrays.asList(ids));
    }

    public int deleteByFilter(QFilter[] filters) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (DynamicObject object : ObjectStore.query(entityName, filters, null, -1)) {
            ids.add(object.getLong("id"));
        }
        return ObjectStore.delete(entityName, ids);
    }
}
