// Stand-in for the platform's basedata entity type (kind "basedata" in the metadata).
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name, String displayName, String tableName) {
        super(name, "basedata", displayName, tableName);
    }
}
