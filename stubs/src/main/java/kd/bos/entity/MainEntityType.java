// Stand-in for the platform's main entity type: an entity read from metadata/<entity>.json.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final String displayName;

    public MainEntityType(String name, String kind, String displayName) {
        super(name, kind, "t_" + name, null);
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
