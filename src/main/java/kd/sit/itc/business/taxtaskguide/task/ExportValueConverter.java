/*
 * Turns a property of a DynamicObject into an export display value. Plain values pass through,
 * combo codes are mapped through a caller-supplied code-to-name map, booleans become localized
 * yes/no text, and multi-select basedata becomes a semicolon-joined list. getValue dispatches on
 * whether the property name is a dotted path, and both resolvers share the conversion helpers.
 */
package kd.sit.itc.business.taxtaskguide.task;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;

public class ExportValueConverter {

    /**
     * 通用取值方法
     * 支持四种场景：
     * 1. 普通字段 → get
     * 2. Combo字段 → 枚举转换
     * 3. 基础资料路径（a.b）→ 逐段getDynamicObject
     * 4. 多选基础资料 → MulBasedataProp + iterator
     */
    public static Object getValue(DynamicObject object, String prop, Map<String, String> combMap) {
        if (object == null || prop == null) {
            return null;
        }

        if (!prop.contains(".")) {
            return resolveSimpleProp(object, prop, combMap);
        }

        return resolveDottedProp(object, prop, combMap);
    }

    /**
     * 处理简单属性（无点号）
     */
    private static Object resolveSimpleProp(DynamicObject object, String prop, Map<String, String> combMap) {
        // An unknown property name gives null rather than an exception.
        IDataEntityProperty property = object.getDataEntityType().getProperties().get(prop);
        if (property == null) {
            return null;
        }

        if (property instanceof MulBasedataProp) {
            // Multi-select basedata is joined using each item's name.
            return convertMulBasedata(object.getDynamicObjectCollection(prop), "name");
        }

        Object value = object.get(prop);
        // Without combMap, a combo returns its raw code.
        if (property instanceof ComboProp && combMap != null) {
            return convertComboValue(value, combMap);
        }
        if (property instanceof BooleanProp) {
            return convertBoolean(value);
        }
        return value;
    }

    /**
     * 处理带点号的属性（遍历路径）
     */
    private static Object resolveDottedProp(DynamicObject object, String prop, Map<String, String> combMap) {
        // Walks a path such as org.parent.name, where org and parent must be single basedata and
        // each step moves into the referenced object. The last segment is converted like a simple
        // property. A null reference or an unknown segment anywhere yields null.
        String[] segments = prop.split("\\.");
        DynamicObject current = object;

        for (int i = 0; i < segments.length; i++) {
            if (current == null) {
                return null;
            }

            IDataEntityProperty property = current.getDataEntityType().getProperties().get(segments[i]);
            if (property == null) {
                return null;
            }

            // 多选基础资料：非最后一段时取路径最后一段作为子属性
            if (property instanceof MulBasedataProp) {
                DynamicObjectCollection collection = current.getDynamicObjectCollection(segments[i]);
                // A multi-select segment ends the walk. For a.tags.name the items are joined by
                // name, the last segment; if tags is itself the last segment, name is the default.
                String subProp = i < segments.length - 1 ? segments[segments.length-1] : "name";
                return convertMulBasedata(collection, subProp);
            }

            boolean isLastSegment = (i == segments.length - 1);
            if (isLastSegment) {
                Object value = current.get(segments[i]);
                if (property instanceof ComboProp && combMap != null) {
                    return convertComboValue(value, combMap);
                }
                if (property instanceof BooleanProp) {
                    return convertBoolean(value);
                }
                return value;
            }

            // 非最后一个段，必须是BasedataProp
            if (property instanceof BasedataProp) {
                current = current.getDynamicObject(segments[i]);
            } else {
                return null;
            }
        }

        // Reached only when split yields no segments, such as a prop made only of dots.
        return null;
    }

    /**
     * 转换多选基础资料为 "值1;值2" 格式
     */
    public static String convertMulBasedata(DynamicObjectCollection collection, String subProp) {
        if (collection == null || collection.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (DynamicObject item: collection) {
            // Reads the sub-property through each item's fbasedataid reference and skips null or
            // empty values, so X, empty, Y gives X;Y. An empty or null collection gives an empty
            // string.
            String value = item.getString("fbasedataid."+ subProp);
            if (value != null && !value.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(value);
            }
        }
        return sb.toString();
    }

    /**
     * 枚举转换（处理Combo和MultiCombo）
     */
    public static Object convertComboValue(Object value, Map<String, String> combMap) {
        if (value == null || combMap == null) {
            return value;
        }

        // 尝试直接从映射表获取
        Object mapped = combMap.get(value);
        // The whole value is tried as a single code first.
        if (mapped != null) {
            return mapped;
        }

        // 如果是字符串且包含逗号，尝试处理多选字段
        if (value instanceof String) {
            String strValue = (String) value;
            if (strValue.contains(",")) {
                // Handles multi-select combos: 1,2 with 1 mapped to A and 2 to B gives A B.
                // Unmapped or empty codes are dropped, and if none map, the original string is
                // returned.
                String[] codes = strValue.split(",");
                StringBuilder sb = new StringBuilder();
                for (String code: codes) {
                    if (!code.isEmpty()) {
                        String name = combMap.get(code);
                        if (name != null && !name.isEmpty()) {
                            if (sb.length() > 0) {
                                sb.append(" ");
                            }
                            sb.append(name);
                        }
                    }
                }
                return sb.length() > 0 ? sb.toString() : value;
            }
        }
        return value;
    }

    /**
     * Boolean转换为中文
     */
    private static Object convertBoolean(Object value) {
        // Non-Boolean values, including null, are returned unchanged.
        if (value instanceof Boolean) {
            return Boolean.TRUE.equals(value) ? ResManager.loadKDString("是", "TaxExportHelper_3", "sit-itc-business") : ResManager.loadKDString("否", "TaxExportHelper_4", "sit-itc-business");
        }
        return value;
    }
}
