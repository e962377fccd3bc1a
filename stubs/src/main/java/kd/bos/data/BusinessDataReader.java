// Stand-in for the platform's business data reader: one object of an entity by primary key.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ObjectStore;

public class BusinessDataReader {

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return ObjectStore.loadById(type.getName(), ((Number) pk).longValue());
    }
}
