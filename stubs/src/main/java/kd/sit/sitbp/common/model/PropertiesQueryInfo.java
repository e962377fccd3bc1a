// Stand-in for the shared tax library's description of a select list: the entity, the
// sub-properties to add under a name, and the properties to leave out.
package kd.sit.sitbp.common.model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PropertiesQueryInfo {

    private final String entityName;
    private final Map<String, String[]> subProps = new LinkedHashMap<>();
    private final Set<String> ignoreProps = new HashSet<>();

    public PropertiesQueryInfo(String entityName) {
        this.entityName = entityName;
    }

    public PropertiesQueryInfo subProp(String name, String[] props) {
        subProps.put(name, props);
        return this;
    }

    public PropertiesQueryInfo ignoreProp(String[] props) {
        ignoreProps.addAll(Arrays.asList(props));
        return this;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, String[]> getSubProps() {
        return subProps;
    }

    public Set<String> getIgnoreProps() {
        return ignoreProps;
    }
}
