// Stand-in for the shared tax library's data-operation helpers.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;

public class SitDataServiceHelper {

    /** Leaves out the multi-language text helper and the "_id" shadows of references. */
    public static final Predicate<String> DEFAULT_FILTER = name -> !"multilanguagetext".equals(name) && !name.endsWith("_id");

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
     * The select list of the entity's own fields that the filter (if any) lets through and that are
     * not ignored, then each sub-property name followed by its fields.
     */
    public static String toQueryProperties(PropertiesQueryInfo info, Predicate<String> filter) {
        List<String> props = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(info.getEntityNumber()).getProperties()) {
            String name = property.getName();
            if (!((DynamicProperty) property).isCollection() && !info.getIgnoreProps().contains(name) && (filter == null || filter.test(name))) {
                props.add(name);
            }
        }
        for (Map.Entry<String, String[]> entry : info.getSubProps().entrySet()) {
            props.add(entry.getKey());
            props.addAll(Arrays.asList(entry.getValue()));
        }
        return String.join(",", props);
    }
}
