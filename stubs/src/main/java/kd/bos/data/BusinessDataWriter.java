// Stand-in for the platform's business data writer: saves objects of an entity to the store.
package kd.bos.data;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ObjectStore;

public class BusinessDataWriter {

    public static void save(IDataEntityType type, Object[] objects) {
        ObjectStore.save(Arrays.stream(objects).map(DynamicObject.class::cast).toArray(DynamicObject[]::new));
    }
}
