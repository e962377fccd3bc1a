/*
 * Tests InitTaxDataBasicHelper.confirmVersion, which reconciles a task's basic records with the
 * current tax file versions and finishes the task. An anonymous IBillView backs its page cache
 * with the test's map, so the keys the helper reads and writes can be checked. setUp gives each
 * test a fresh store, one tax unit and a task in it. The tests cover four cases: records moved to
 * new versions, kept, abandoned or created; files whose mutex rows name another run; and a call
 * with no view at all.
 */
package kd.sit.itc.business.taxtaskguide.task;

import static kd.sit.itc.business.TestData.insert;
import static kd.sit.itc.business.TestData.load;
import static kd.sit.itc.business.taxtask.TaxDataBasicFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.ObjectStore;
import kd.sit.itc.business.TestData;
import kd.sit.itc.business.taxtask.InitTaxDataBasicHelper;
import kd.sit.sitbp.common.api.WatchDogService;
import kd.sit.sitbp.common.util.BizServiceFactory;

class UpdateTaxDataBasicTaskTest {

    private long unit;
    private long taskId;
    /**
     * getPageCache builds a new IPageCache on each call, and every one reads and writes this map.
     */
    private final Map<String, String> cache = new HashMap<>();

    /** The tax task's bill page, as the host hands it in. */
    private final IBillView view = new IBillView() {
        @Override
        public String getEntityId() {
            return "itc_taxtask";
        }

        @Override
        public IPageCache getPageCache() {
            return new IPageCache() {
                @Override
                public String get(String key) {
                    return cache.get(key);
                }

                @Override
                public void put(String key, String value) {
                    cache.put(key, value);
                }

                @Override
                public void remove(String key) {
                    cache.remove(key);
                }
            };
        }
    };

    @BeforeEach
    void setUp() {
        TestData.freshStore();
        unit = insert("hbss_taxunit", "number", "U1");
        taskId = task(unit);
    }

    /**
     * toMap throws on a duplicate boid, so each call also checks there is one record per file.
     */
    private Map<Long, DynamicObject> basicsByBoid() {
        return Arrays.stream(basics(taskId)).collect(Collectors.toMap(dy -> dy.getLong("taxfileboid"), dy -> dy));
    }

    /**
     * Loads the file version by id, sets the name and value pairs and saves it. An odd number of
     * arguments throws on the last name.
     */
    private static void change(long version, Object... nameValues) {
        DynamicObject file = load("itc_taxfile", version);
        for (int i = 0; i < nameValues.length; i += 2) {
            file.set((String) nameValues[i], nameValues[i + 1]);
        }
        ObjectStore.save(new DynamicObject[]{file});
    }

    private static void setOn(DynamicObject basic, String name, Object value) {
        basic.set(name, value);
        ObjectStore.save(new DynamicObject[]{basic});
    }

    @Test
    void confirmVersionReversionsKeepsAbandonsAndCreatesRecords() {
        long old1 = activeFile(3001L, unit);
        long old2 = activeFile(3002L, unit);
        long old4 = activeFile(3004L, unit);
        long old5 = activeFile(3005L, unit);
        InitTaxDataBasicHelper.createNewTaxDataBasic(entity(taskId), List.of(3001L, 3002L, 3004L, 3005L));
        // 3004's record gets srcrefnum 1; although 3004 then gets a new version, the record is
        // expected to stay on old4 with status C.
        setOn(basicsByBoid().get(3004L), "srcrefnum", "1");
        // Set before the call and checked unchanged after it.
        cache.put("updateTaxDataBasicData", "1");
        // 3001 and 3004 get a new version, 3002 leaves and its leaving was declared, 3005's version turns abnormal
        change(old1, "bsled", day("2024-03-10"));
        long new1 = version(3001L, unit, "1", day("2024-03-11"), FOREVER);
        change(old4, "bsled", day("2024-03-10"));
        version(3004L, unit, "1", day("2024-03-11"), FOREVER);
        change(old2, "bsled", day("2024-03-10"));
        // 3002's new version has status 0, and its leaving is recorded as declared; its record is
        // expected to end with status E.
        long left2 = version(3002L, unit, "0", day("2024-03-11"), FOREVER);
        declared(3002L, left2, 0L, 3, day("2024-03-12"));
        // 3005 gets no new version; its only version turns E, and so does its record.
        change(old5, "status", "E");
        // 3003 has no record yet, so confirmVersion must create one that points at this version.
        long new3 = activeFile(3003L, unit);

        InitTaxDataBasicHelper.confirmVersion(entity(taskId), view, false);

        Map<Long, DynamicObject> basics = basicsByBoid();
        assertEquals(new1, basics.get(3001L).getLong("taxfile"));
        assertEquals("C", basics.get(3001L).getString("status"));
        assertEquals("E", basics.get(3002L).getString("status"));
        assertEquals(new3, basics.get(3003L).getLong("taxfile"));
        assertEquals(old4, basics.get(3004L).getLong("taxfile"));
        assertEquals("C", basics.get(3004L).getString("status"));
        assertEquals("E", basics.get(3005L).getString("status"));
        // The four records made above plus the one created for 3003 give 5; the abandoned records
        // count too.
        assertEquals("5", cache.get("totalNum"));
        assertEquals("2", load("itc_taxtask", taskId).getString("taskstatus"));
        assertEquals("1", cache.get("updateTaxDataBasicData"));
    }

    @Test
    void confirmVersionLeavesFilesHeldByAnotherRunAlone() {
        long old1 = activeFile(3001L, unit);
        InitTaxDataBasicHelper.createNewTaxDataBasic(entity(taskId), List.of(3001L));
        change(old1, "bsled", day("2024-03-10"));
        version(3001L, unit, "1", day("2024-03-11"), FOREVER);
        activeFile(3003L, unit);
        // Each mutex row carries the watchdog service's current flag and names another operation,
        // so both files count as held by another run.
        long flag = BizServiceFactory.lookupV2(WatchDogService.class, "sitWatchDogService").flag();
        for (long boid : new long[]{3001L, 3003L}) {
            insert("sitbs_taxcalmutex", "taxfile", boid, "taxtask", taskId, "operatekey", "other", "lockbatchkey", "other_0", "watchdog", flag);
        }

        InitTaxDataBasicHelper.confirmVersion(entity(taskId), view, false);

        Map<Long, DynamicObject> basics = basicsByBoid();
        // 3003 gets no record, and 3001's record stays on old1 although a newer version exists.
        assertEquals(List.of(3001L), List.copyOf(basics.keySet()));
        assertEquals(old1, basics.get(3001L).getLong("taxfile"));
    }

    @Test
    void confirmVersionWithoutAViewCreatesTheRecordsAndFinishesTheTask() {
        long new1 = activeFile(3001L, unit);

        // With a null view there is no page cache; the records and the task status are still
        // updated.
        InitTaxDataBasicHelper.confirmVersion(entity(taskId), null, false);

        assertEquals(new1, basicsByBoid().get(3001L).getLong("taxfile"));
        assertEquals("2", load("itc_taxtask", taskId).getString("taskstatus"));
    }
}
