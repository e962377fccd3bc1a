// Stand-in for the platform's combo (drop-down) property: its items, stored value to display text,
// from the metadata ("items": {"code": "text"}).
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComboProp extends FieldProp {

    private final Map<String, String> comboItems = new LinkedHashMap<>();

    public ComboProp(String name) {
        super(name, "combo", null);
    }

    public Map<String, String> getComboItems() {
        return comboItems;
    }
}
