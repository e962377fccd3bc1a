// Stand-in for the platform's basedata entity type: every entity that a reference may name (kind
// "basedata" or "bill" in the metadata), as a reference's complex type is one on the platform.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name, String kind, String displayName, String tableName) {
        super(name, kind, displayName, tableName);
    }
}
