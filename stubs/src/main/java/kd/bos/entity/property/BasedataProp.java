// Stand-in for the platform's reference (basedata) property; its complex type is the referenced
// entity's type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends FieldProp {

    public BasedataProp(String name, String refEntity) {
        super(name, "ref", refEntity);
    }

    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(getRefEntity());
    }
}
