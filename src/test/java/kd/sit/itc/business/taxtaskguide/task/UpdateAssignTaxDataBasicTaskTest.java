/*
 * Tests InitTaxDataBasicHelper.updateAssignTaxDataBasicDys, which points a task's given basic
 * records at their tax files' current versions. Versions come from TaxDataBasicFixture: an old
 * version is closed by setting bsled, and the new one starts the next day with no end. The first
 * test covers three outcomes: a record moved to the new version with status C, a declared record
 * of changetype 2 kept on its old version, and a record set to status E when its file's new
 * version is in another unit. The second test matches a directly inserted record by its file's
 * boid.
 */
package kd.sit.itc.business.taxtaskguide.task;

import static kd.sit.itc.business.TestData.insert;
import static kd.sit.itc.business.TestData.load;
import static kd.sit.itc.business.taxtask.TaxDataBasicFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ObjectStore;
import kd.sit.itc.business.TestData;
import kd.sit.itc.business.taxtask.InitTaxDataBasicHelper;

class UpdateAssignTaxDataBasicTaskTest {

    /**
     * Takes name and value pairs and saves the object; an odd number of arguments throws
     * ArrayIndexOutOfBoundsException on the last name.
     */
    private static void change(DynamicObject object, Object... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            object.set((String) nameValues[i], nameValues[i + 1]);
        }
        ObjectStore.save(new DynamicObject[]{object});
    }

    @Test
    void updateAssignTaxDataBasicDysReversionsAbandonsAndKeepsDeclaredRecords() {
        TestData.freshStore();
        long unit = insert("hbss_taxunit", "number", "U1");
        long otherUnit = insert("hbss_taxunit", "number", "U2");
        long taskId = task(unit);
        long old1 = activeFile(4001L, unit);
        long old2 = activeFile(4002L, unit);
        long old3 = activeFile(4003L, unit);
        InitTaxDataBasicHelper.createNewTaxDataBasic(entity(taskId), List.of(4001L, 4002L, 4003L));
        // Keyed by file boid; toMap throws on a duplicate key, so this also checks there is one
        // record per file.
        Map<Long, DynamicObject> before = Arrays.stream(basics(taskId)).collect(Collectors.toMap(dy -> dy.getLong("taxfileboid"), dy -> dy));
        // 4002's record is marked changetype 2 and declared before its file gets a new version.
        change(before.get(4002L), "changetype", "2", "declarestatus", "1");
        // each file gets a new version; 4003's new one is in another tax unit
        change(load("itc_taxfile", old1), "bsled", day("2024-03-10"));
        long new1 = version(4001L, unit, "1", day("2024-03-11"), FOREVER);
        change(load("itc_taxfile", old2), "bsled", day("2024-03-10"));
        version(4002L, unit, "1", day("2024-03-11"), FOREVER);
        change(load("itc_taxfile", old3), "bsled", day("2024-02-10"));
        version(4003L, otherUnit, "1", day("2024-02-11"), FOREVER);
        // Loaded after the new versions exist, so every record still points at an old version.
        List<DynamicObject> records = Arrays.asList(basics(taskId));

        List<DynamicObject> result = InitTaxDataBasicHelper.updateAssignTaxDataBasicDys(null, entity(taskId), records);

        // The stub DynamicObject does not override equals, so this passes only if the same objects
        // come back in the same order.
        assertEquals(records, result);
        // Reloaded from the store, so the checks see what the helper saved, not the objects it was
        // handed.
        Map<Long, DynamicObject> after = Arrays.stream(basics(taskId)).collect(Collectors.toMap(dy -> dy.getLong("taxfileboid"), dy -> dy));
        assertEquals(new1, after.get(4001L).getLong("taxfile"));
        assertEquals("C", after.get(4001L).getString("status"));
        assertEquals(old2, after.get(4002L).getLong("taxfile"));
        assertEquals("2", after.get(4002L).getString("changetype"));
        assertEquals(old3, after.get(4003L).getLong("taxfile"));
        assertEquals("E", after.get(4003L).getString("status"));
    }

    @Test
    void updateAssignTaxDataBasicDysKeysRecordsByTheirTaxFilesBoid() {
        TestData.freshStore();
        long unit = insert("hbss_taxunit", "number", "U1");
        long taskId = task(unit);
        long old1 = activeFile(4001L, unit);
        // Inserted directly, with no taxfileboid value set, unlike the records
        // createNewTaxDataBasic makes.
        long basic = insert("itc_taxdatabasic", "taxtask", taskId, "taxfile", old1, "taxunit", unit, "status", "C", "srcrefnum", "0", "changetype", "1", "declarestatus", "0");
        change(load("itc_taxfile", old1), "bsled", day("2024-03-10"));
        long new1 = version(4001L, unit, "1", day("2024-03-11"), FOREVER);

        // The returned list is ignored; the outcome is read back from the store.
        InitTaxDataBasicHelper.updateAssignTaxDataBasicDys(null, entity(taskId), List.of(load("itc_taxdatabasic", basic)));

        assertEquals(new1, load("itc_taxdatabasic", basic).getLong("taxfile"));
        assertEquals("C", load("itc_taxdatabasic", basic).getString("status"));
    }
}
