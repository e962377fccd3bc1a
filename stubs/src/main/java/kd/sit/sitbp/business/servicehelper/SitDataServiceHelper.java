// Stand-in for the shared tax library's data-operation helpers. Select lists, combo texts and
// masked properties are read from the entity metadata; a dotted path follows references and
// entries.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;

public class SitDataServiceHelper {

    /** Leaves out the multi-language text helper and the "_id" shadows of references. */
    public static final Predicate<IDataEntityProperty> DEFAULT_FILTER =
            property -> !"multilanguagetext".equals(property.getName()) && !property.getName().endsWith("_id");

    /** Options that let an operation skip the permission checks. */
    public static OperateOption unLimitPermissionOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");
        option.setVariableValue("skipCheckSpecialDataPermission", "true");
        return option;
    }

    /** The message of a failed operation with each of its error messages. */
    public static String resolveMessage(OperationResult result) {
        String details = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
        String message = result.getMessage() == null ? "" : result.getMessage();
        return details.isEmpty() ? message : message.isEmpty() ? details : message + "\n" + details;
    }

    /**
     * The entity's properties (without collections and ignored ones, and only those the filter
     * passes when one is given), then each sub-property: "entry.prop" under an entry, else the path
     * as given.
     */
    public static String toQueryProperties(PropertiesQueryInfo info, Predicate<IDataEntityProperty> filter) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(info.getEntityName());
        List<String> props = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (!((DynamicProperty) property).isCollection() && !info.getIgnoreProps().contains(property.getName())
                    && (filter == null || filter.test(property))) {
                props.add(property.getName());
            }
        }
        info.getSubProps().forEach((name, subProps) -> {
            DynamicProperty head = type.getProperty(name);
            for (String subProp : subProps) {
                props.add(head != null && head.isCollection() ? name + "." + subProp : subProp);
            }
        });
        return String.join(",", props);
    }

    /** The paths among props whose property is masked by the privacy center, with that property. */
    public static Map<String, IDataEntityProperty> generateDesensitizeMap(DynamicObjectType type, List<String> props) {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (String prop : props) {
            DynamicProperty property = resolveProperty(type, prop);
            if (property != null && property.isDesensitize()) {
                map.put(prop, property);
            }
        }
        return map;
    }

    /** For each path among props that is a combo: its items, stored value to text. */
    public static Map<String, Map<String, String>> resolveCombValues(String entityName, List<String> props) {
        Map<String, Map<String, String>> map = new LinkedHashMap<>();
        for (String prop : props) {
            DynamicProperty property = resolveProperty(EntityMetadataCache.getDataEntityType(entityName), prop);
            if (property instanceof ComboProp) {
                map.put(prop, new LinkedHashMap<>(((ComboProp) property).getComboItems()));
            }
        }
        return map;
    }

    private static DynamicProperty resolveProperty(DynamicObjectType type, String path) {
        String[] segments = path.split("\\.");
        for (int i = 0; type != null && i < segments.length; i++) {
            DynamicProperty property = type.getProperty(segments[i]);
            if (property == null || i == segments.length - 1) {
                return property;
            }
            type = property.isRef() ? EntityMetadataCache.getDataEntityType(property.getRefEntity()) : property.getItemType();
        }
        return null;
    }
}
