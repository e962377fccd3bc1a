/*
 * Select lists for exports of the tax task guide's lists.
 */
package kd.sit.itc.business.taxtaskguide;

import java.util.LinkedHashSet;
import java.util.Set;

public class TaxTaskDataExportViewHelper {

    /**
     * The base fields followed by every field of the sort that they lack, so that the sorted query
     * selects what it sorts by: ("taxunit.name asc, id desc", "id") gives "id,taxunit.name".
     */
    public static String getqueryProperties(String orderBy, String baseFields) {
        Set<String> fields = new LinkedHashSet<>();
        for (String field : baseFields.split(",")) {
            fields.add(field.trim());
        }
        if (orderBy != null) {
            for (String order : orderBy.split(",")) {
                String field = order.trim().split("\\s+")[0];
                if (!field.isEmpty()) {
                    fields.add(field);
                }
            }
        }
        return String.join(",", fields);
    }
}
