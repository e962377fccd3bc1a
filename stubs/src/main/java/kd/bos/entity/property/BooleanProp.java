// Stand-in for the platform's yes/no property.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp(String name) {
        super(name, "boolean", null);
    }
}
