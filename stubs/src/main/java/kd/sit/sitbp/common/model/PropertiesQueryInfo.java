// Stand-in for the shared tax library's description of a select list: an entity, the properties
// to leave out, and the sub-properties to add under a name (an entry's fields).
package kd.sit.sitbp.common.model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PropertiesQueryInfo {

    private final String entityNumber;
    private final Map<String, String[]> subProps = new LinkedHashMap<>();
    private final Set<String> ignoreProps = new HashSet<>();

    public PropertiesQueryInfo(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public PropertiesQueryInfo subProp(String name, String[] props) {
        subProps.put(name, props);
        return this;
    }

    public PropertiesQueryInfo ignoreProp(String[] props) {
        ignoreProps.addAll(Arrays.asList(props));
        return this;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Map<String, String[]> getSubProps() {
        return subProps;
    }

    public Set<String> getIgnoreProps() {
        return ignoreProps;
    }
}
