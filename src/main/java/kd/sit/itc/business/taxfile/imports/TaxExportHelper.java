/*
 * Values for tax export files: a queried value as it is written to the file, and the column
 * property of a tax item.
 */
package kd.sit.itc.business.taxfile.imports;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;

public class TaxExportHelper {

    /**
     * The column's value as it is exported: a combo gives the text of its code (the code itself
     * when it has none), a yes/no field 是 or 否, anything else the value as it is; null stays null.
     */
    public static Object parseValue(Row row, String column, DynamicProperty property) {
        Object value = row.get(column);
        if (value == null) {
            return null;
        }
        if (property instanceof ComboProp) {
            String text = ((ComboProp) property).getComboItems().get(value.toString());
            return text == null ? value : text;
        }
        if (property instanceof BooleanProp) {
            boolean yes = Boolean.TRUE.equals(value) || "1".equals(value.toString());
            return yes ? ResManager.loadKDString("是", "TaxExportHelper_3", "sit-itc-business")
                    : ResManager.loadKDString("否", "TaxExportHelper_4", "sit-itc-business");
        }
        return value;
    }

    /** The column of a tax item, named by the tax item id and typed by its data type. */
    public static FieldProp createFieldProp(DynamicObject taxItem) {
        SitDataTypeEnum dataType = SitDataTypeEnum.getEnumById(taxItem.getLong("datatype.id"));
        String type = dataType == SitDataTypeEnum.TEXT ? "text" : dataType == SitDataTypeEnum.DATE ? "date" : "decimal";
        return new FieldProp(taxItem.getString("id"), type, null);
    }
}
