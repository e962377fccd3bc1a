// Stand-in for the platform's multi-reference property: rows whose fbasedataid is the reference.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    public MulBasedataProp(String name, String refEntity) {
        super(name, "mref", refEntity);
    }
}
