/*
 * Checks ExportValueConverter.getValue against one saved test_exportvalue record. A combo value
 * "1,3" with a map gives its labels joined by a space, and without a map the raw text; true gives
 * 是; and the number 7 comes back unchanged even with a map. A multi-reference joins unit names
 * with ';', and a subfield of a single reference gives its value. A path the record lacks, or a
 * subfield of a non-reference field, gives null.
 */
package kd.sit.itc.business.taxtaskguide.task;

import static kd.sit.itc.business.TestData.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.TestData;

class ExportValueConverterTest {

    @Test
    void givesDisplayValuesOfCombosYesNoAndMultiReferences() {
        TestData.freshStore();
        long first = insert("hbss_taxunit", "name", "一分公司", "number", "U1");
        // The second unit's number is empty, so the taxunits.number check below yields only U1.
        long second = insert("hbss_taxunit", "name", "二分公司", "number", "");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("test_exportvalue");
        DynamicObject object = helper.generateEmptyDynamicObject();
        object.set("status", "1,3");
        object.set("enable", true);
        object.set("count", 7);
        object.set("taxunit", first);
        object.getDynamicObjectCollection("taxunits").addNew().set("fbasedataid", first);
        object.getDynamicObjectCollection("taxunits").addNew().set("fbasedataid", second);
        helper.saveOne(object);
        DynamicObject saved = TestData.load("test_exportvalue", object.getLong("id"));
        Map<String, String> combo = Map.of("1", "正常", "2", "停用", "3", "删除");

        assertEquals("正常 删除", ExportValueConverter.getValue(saved, "status", combo));
        assertEquals("1,3", ExportValueConverter.getValue(saved, "status", null));
        assertEquals("是", ExportValueConverter.getValue(saved, "enable", null));
        assertEquals(7, ExportValueConverter.getValue(saved, "count", combo));
        assertEquals("一分公司;二分公司", ExportValueConverter.getValue(saved, "taxunits", null));
        assertEquals("U1", ExportValueConverter.getValue(saved, "taxunits.number", null));
        assertEquals("一分公司", String.valueOf(ExportValueConverter.getValue(saved, "taxunit.name", null)));
        assertNull(ExportValueConverter.getValue(saved, "taxunit.parent", null));
        assertNull(ExportValueConverter.getValue(saved, "enable.name", null));
        assertNull(ExportValueConverter.getValue(saved, "unknown", null));
    }
}
