// Stand-in for the platform's entity property, read from metadata/<entity>.json: its type
// (text, mltext, integer, long, decimal, date, boolean, combo, ref, mref, entry), the entity a
// reference points to, and the item type of an entry or a multi-reference.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String type;
    private final String refEntity;
    private final String column;
    private DynamicObjectType itemType;
    private boolean desensitize;
    private String displayName;

    public DynamicProperty(String name, String type, String refEntity) {
        this(name, type, refEntity, "ref".equals(type) ? "f" + name + "id" : "f" + name);
    }

    public DynamicProperty(String name, String type, String refEntity, String column) {
        this.name = name;
        this.type = type;
        this.refEntity = refEntity;
        this.column = column;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public boolean isRef() {
        return "ref".equals(type);
    }

    /** An entry or a multi-reference: a collection stored in its own table. */
    public boolean isCollection() {
        return "entry".equals(type) || "mref".equals(type);
    }

    /** Whether the privacy center masks this property's values (metadata "desensitize": true). */
    public boolean isDesensitize() {
        return desensitize;
    }

    public void setDesensitize(boolean desensitize) {
        this.desensitize = desensitize;
    }

    /** The column that holds this property in its entity's table. */
    public String getColumn() {
        return column;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? name : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
