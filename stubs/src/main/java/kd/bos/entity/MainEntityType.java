// Stand-in for the platform's main entity type: an entity read from metadata/<entity>.json.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final String displayName;

    public MainEntityType(String name, String kind, String displayName) {
        this(name, kind, displayName, "t_" + name);
    }

    /** An entity kept in the given table, which it may share with another entity. */
    public MainEntityType(String name, String kind, String displayName, String tableName) {
        super(name, kind, tableName, null);
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
