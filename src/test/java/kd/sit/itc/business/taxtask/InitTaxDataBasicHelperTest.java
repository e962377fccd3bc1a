/*
 * Tests how basic tax data records are created for a tax task from the boids of tax files. Each
 * test starts from a fresh store holding one tax unit and one task on it. TaxDataBasicFixture
 * supplies active file versions, employment records and past declarations. create runs
 * createNewTaxDataBasic and keys the returned records by taxfileboid, and the checks read the
 * change type, declare status, saved references and failure behaviour through that map.
 */
package kd.sit.itc.business.taxtask;

import static kd.sit.itc.business.TestData.insert;
import static kd.sit.itc.business.TestData.load;
import static kd.sit.itc.business.taxtask.TaxDataBasicFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.sit.itc.business.TestData;

class InitTaxDataBasicHelperTest {

    private long unit;
    private long taskId;

    @BeforeEach
    void setUp() {
        TestData.freshStore();
        unit = insert("hbss_taxunit", "number", "U1");
        taskId = task(unit);
    }

    private Map<Long, DynamicObject> create(Long... boids) {
        List<DynamicObject> created = InitTaxDataBasicHelper.createNewTaxDataBasic(entity(taskId), List.of(boids));
        // toMap throws on two records with the same boid, so each boid passed must yield at most
        // one record.
        return created.stream().collect(Collectors.toMap(dy -> dy.getLong("taxfileboid"), dy -> dy));
    }

    @Test
    void createNewTaxDataBasicSavesRecordsOfTheGivenFilesAndFinishesTheTask() {
        long version = activeFile(2001L, unit);
        // 2009 is active under the same unit but is not passed in, so it gets no record.
        activeFile(2009L, unit);

        Map<Long, DynamicObject> created = create(2001L);

        assertEquals(List.of(2001L), List.copyOf(created.keySet()));
        DynamicObject saved = load("itc_taxdatabasic", created.get(2001L).getLong("id"));
        // The saved record points at the file version id, not at the boid.
        assertEquals(version, saved.getLong("taxfile"));
        assertEquals(taskId, saved.getLong("taxtask"));
        assertEquals(1, basics(taskId).length);
        // Creating the records also finishes the task, setting status 2.
        assertEquals("2", load("itc_taxtask", taskId).getString("taskstatus"));
    }

    @Test
    void changeTypeAndDeclareStatusFollowTheLastDeclaration() {
        // Never declared, so it counts as new (type 1) with nothing declared.
        activeFile(2001L, unit);
        // declared as decreased last, active again
        long e2 = employment(2002L, LONG_AGO);
        long v2 = version(2002L, unit, "1", LONG_AGO, FOREVER);
        // The last declaration, type 3 in June, outweighs the earlier type 1, so the file counts
        // as new again.
        declared(2002L, v2, e2, 1, day("2023-01-01"));
        declared(2002L, v2, e2, 3, day("2023-06-01"));
        // declared as new, now left
        long e3 = employment(2003L, LONG_AGO);
        long v3 = version(2003L, unit, "1", LONG_AGO, day("2024-01-31"));
        // The version in force now carries 0 where the declared one carried 1, which gives change
        // type 3.
        version(2003L, unit, "0", day("2024-02-01"), FOREVER);
        declared(2003L, v3, e3, 1, day("2023-06-01"));
        // declared with the very same versions
        long e4 = employment(2004L, LONG_AGO);
        long v4 = version(2004L, unit, "1", LONG_AGO, FOREVER);
        // Declared on the version still in force, so the type is 4 with declare status 1; 2005
        // gets the same result because its new version holds the same content.
        declared(2004L, v4, e4, 1, day("2023-06-01"));
        // a new version with the same content
        long e5 = employment(2005L, LONG_AGO);
        long v5 = version(2005L, unit, "1", LONG_AGO, day("2024-01-31"));
        version(2005L, unit, "1", day("2024-02-01"), FOREVER);
        declared(2005L, v5, e5, 1, day("2023-06-01"));
        // a new version with another credential
        long e6 = employment(2006L, LONG_AGO);
        // Versions that differ only in percre, 61 then 62, give change type 2 and reset the
        // declare status to 0.
        long v6 = version(2006L, unit, "1", LONG_AGO, day("2024-01-31"), "percre", 61L);
        version(2006L, unit, "1", day("2024-02-01"), FOREVER, "percre", 62L);
        declared(2006L, v6, e6, 1, day("2023-06-01"));

        Map<Long, DynamicObject> created = create(2001L, 2002L, 2003L, 2004L, 2005L, 2006L);

        Map<Long, String> changeTypes = created.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                entry -> entry.getValue().getString("changetype") + "/" + entry.getValue().getString("declarestatus")));
        assertEquals(Map.of(2001L, "1/0", 2002L, "1/0", 2003L, "3/0", 2004L, "4/1", 2005L, "4/1", 2006L, "2/0"), changeTypes);
    }

    @Test
    void aFailedSaveGivesAnEmptyListAndChangesNothing() {
        activeFile(2001L, unit);
        activeFile(2002L, unit);
        // The check constraint makes saving the row for boid 2002 fail, while 2001 on its own
        // would save.
        Store.update("alter table t_itc_taxdatabasic add constraint no_2002 check (ftaxfileboid <> 2002)", null);

        // One failing row empties the whole result.
        assertTrue(create(2001L, 2002L).isEmpty());

        assertEquals(0, basics(taskId).length);
        // No rows remain and the task stays at status 0, so the save and the task update succeed
        // or fail together.
        assertEquals("0", load("itc_taxtask", taskId).getString("taskstatus"));
    }
}
