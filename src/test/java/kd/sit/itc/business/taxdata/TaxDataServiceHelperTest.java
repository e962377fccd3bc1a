/*
 * Tests `TaxDataServiceHelper` against rows built with `RawDataFixture`: saving tax data under an
 * operation, merging raw data into tax data, querying live raw data, and filling a new basic. The
 * save tests check the effects of three listeners: reference recount and abandonment, new op
 * records on the returned objects, and a queue message to the payroll side. They also check that a
 * failing save undoes every write, custom work included. Fields hold ids that `twoFiles` creates
 * for the save tests.
 */
package kd.sit.itc.business.taxdata;

import static kd.sit.itc.business.TestData.insert;
import static kd.sit.itc.business.TestData.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MQFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.RawDataFixture;
import kd.sit.itc.business.TestData;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.model.TaxDataWrapper;
import kd.sit.sitbp.common.util.BatchResult;

class TaxDataServiceHelperTest {

    /**
     * Fixture rebuilt per test; it supplies the entity, items, calculation tasks, category, task
     * and unit that the helper calls and assertions use.
     */
    private RawDataFixture data;
    private long file1;
    private long basic1;
    private long taxData1;
    private long raw1;
    private long basic2;
    private long taxData2;
    private long rawBasic2;

    @BeforeEach
    void setUp() {
        TestData.freshStore();
        data = new RawDataFixture("2", false);
    }

    /** File 1: tax data with one live raw category; file 2: tax data to delete, whose only raw data are abandoned. */
    private void twoFiles() {
        file1 = data.file("F1");
        // `srcrefnum` starts at "2" though only `raw1` refers to `taxData1`, so the recount to "1"
        // is visible.
        basic1 = data.basic(file1, "srcrefnum", "2");
        taxData1 = data.taxData(basic1, file1, new Object[][]{{data.item1, 100, 90}});
        raw1 = data.rawData(data.rawBasic(file1, data.calTask1, "k1", "srcstatus", "10"), file1, new Object[][]{{data.item1, 100, 90, "1"}},
                "taxdata", taxData1, "bizstatus", "15");
        long file2 = data.file("F2");
        basic2 = data.basic(file2, "srcrefnum", "1");
        // `bizstatus` "05" on a tax data with no entries is the row to delete; after the save its
        // status reads "E".
        taxData2 = data.taxData(basic2, file2, new Object[0][], "bizstatus", "05");
        rawBasic2 = data.rawBasic(file2, data.calTask1, "k2");
        data.rawData(rawBasic2, file2, new Object[0][], "taxdata", taxData2, "status", "E");
    }

    private BatchResult<DynamicObject> taxDataResult() {
        // `Arrays.asList` alone is fixed-size, so it is copied into an `ArrayList`. That lets the
        // helper empty the success list on failure, which a fixed-size list would reject with
        // `UnsupportedOperationException`.
        return new BatchResult<>(true, new ArrayList<>(Arrays.asList(load("itc_taxdata", taxData1), load("itc_taxdata", taxData2))));
    }

    @Test
    void savesTaxDataWithTheOperationAndRunsTheListeners() throws InterruptedException {
        twoFiles();
        BatchResult<DynamicObject> result = taxDataResult();

        TaxDataServiceHelper.saveTaxData(result, data.entity, null, TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK, false);

        DynamicObject saved = load("itc_taxdata", taxData1);
        assertEquals(TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK.getCode(), saved.getString("feedbackoprecord.optype"));
        // The tax data and its raw data must point at the same feedback op record.
        assertEquals(saved.getLong("feedbackoprecord"), load("itc_taxrawdata", raw1).getLong("feedbackoprecord"));
        assertEquals("E", load("itc_taxdata", taxData2).getString("status"));
        // TaxDataBasicBatchListener: references recounted, raw data left without live rows abandoned
        assertEquals("1", load("itc_taxdatabasic", basic1).getString("srcrefnum"));
        // `basic2`'s only raw data is abandoned (status "E"), so its live reference count drops
        // from "1" to "0".
        assertEquals("0", load("itc_taxdatabasic", basic2).getString("srcrefnum"));
        assertEquals("E", load("itc_taxrawdatabasic", rawBasic2).getString("status"));
        // LockStatusListener: the saved objects point at new import, declare and confirm records
        DynamicObject returned = result.getSuccessResult().get(0);
        assertEquals(TaxTaskGuideOpEnum.IMPORT.getCode(), returned.getString("importoprecord.optype"));
        assertEquals(TaxTaskGuideOpEnum.DECLARE.getCode(), returned.getString("reportoprecord.optype"));
        assertEquals(TaxTaskGuideOpEnum.CONFIRM.getCode(), returned.getString("confirmoprecord.optype"));
        // `compareTo` ignores scale, so 90 and 90.00 both pass where `equals` would not.
        assertEquals(0, new BigDecimal(90).compareTo(returned.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("itemvalue")));
        // SalaryDataStatusBatchListener: the payroll side hears of the raw data's status
        Object message = MQFactory.get().queue("swc", "itc_tax_task_srcdata_chang_salary").poll(10, TimeUnit.SECONDS);
        assertNotNull(message);
        Map<?, ?> map = (Map<?, ?>) message;
        // Keyed by calculation task number, then `bizstatus`, then raw data keys. Only "k1"
        // appears because the other raw data on this calculation task ("k2") is abandoned.
        assertEquals(Collections.singletonMap("15", Collections.singleton("k1")), map.get("CAL-1"));
        // The operate key is the feedback op record id as a string, tying the message to the save.
        assertEquals(String.valueOf(saved.getLong("feedbackoprecord")), map.get("__operateKey__"));
        assertEquals(TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK.getCode(), map.get("operateType"));
    }

    @Test
    void rollsEverythingBackAndFailsTheBatchWhenASaveFails() {
        twoFiles();
        // Forbidding status "E" makes the deletion of `taxData2` fail partway through the save.
        Store.update("alter table t_itc_taxdata add constraint never_deleted check (fstatus <> 'E')", null);
        BatchResult<DynamicObject> result = taxDataResult();
        // A one-element array lets the lambda record the id, since locals captured by a lambda
        // must be effectively final.
        long[] custom = new long[1];

        assertThrows(KDBizException.class, () -> TaxDataServiceHelper.saveTaxData(result, data.entity, null, TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK, false,
                () -> custom[0] = insert("itc_taxdeduct", "taxdatabasic", basic1)));

        assertTrue(result.getSuccessResult().isEmpty());
        // On failure both tax data rows move from the success list to the fail list.
        assertEquals(2, result.getFailResult().size());
        assertTrue(result.getMessage().startsWith("退回反馈失败："));
        assertNull(load("itc_taxdeduct", custom[0]));
        // Every earlier write is undone: no feedback record, `taxData2` still "C", and the stale
        // count "2" untouched.
        assertEquals(0L, load("itc_taxdata", taxData1).getLong("feedbackoprecord"));
        assertEquals("C", load("itc_taxdata", taxData2).getString("status"));
        assertEquals("2", load("itc_taxdatabasic", basic1).getString("srcrefnum"));
    }

    @Test
    void mergesRawDataIntoTaxDataKeepingValuesThatTheTaxSideWorksOut() {
        long file = data.file("F1");
        long basic = data.basic(file);
        // Entries are given as {item, itemvalue, calvalue}; the raw data arrays add a fourth
        // column.
        long taxData = data.taxData(basic, file, new Object[][]{{data.item1, 100, 80}});
        long rawBasic1 = data.rawBasic(file, data.calTask1, "k1");
        long raw1 = data.rawData(rawBasic1, file, new Object[][]{{data.item1, 5, 5, "2"}, {data.item2, 7, 6, "1"}});
        long rawBasic2 = data.rawBasic(file, data.calTask2, "k2");
        // `raw2` has status "D". After the merge both its category row and its basic read "E".
        long raw2 = data.rawData(rawBasic2, file, new Object[][]{{data.item1, 9, 9, "1"}}, "status", "D");
        TaxDataWrapper target = new TaxDataWrapper(load("itc_taxdatabasic", basic));
        target.addCategoryData(load("itc_taxdata", taxData));
        TaxDataWrapper source1 = source(rawBasic1, raw1);
        TaxDataWrapper source2 = source(rawBasic2, raw2);
        List<DynamicObject> oldList = new ArrayList<>();
        List<DynamicObject> newList = new ArrayList<>();
        List<DynamicObject> srcAll = new ArrayList<>();

        TaxDataServiceHelper.updateTaxDataFromRawData(data.entity, target, Arrays.asList(source1, source2), oldList, newList, srcAll,
                new HRBaseServiceHelper("itc_taxdata"));

        // The existing tax data goes to `oldList` and nothing is new, since `target` already has
        // data for the category. `srcAll` gets both sources.
        assertEquals(1, oldList.size());
        assertTrue(newList.isEmpty());
        assertEquals(2, srcAll.size());
        List<DynamicObject> items = target.getCategory(data.category).getDynamicObjectCollection("entryentity");
        assertEquals(2, items.size());
        // item1 keeps the tax side's 100 and 80; neither `raw1`'s 5 (marked "2") nor `raw2`'s 9
        // replaces it.
        assertEquals(0, new BigDecimal(100).compareTo(items.get(0).getBigDecimal("itemvalue")));
        assertEquals(0, new BigDecimal(80).compareTo(items.get(0).getBigDecimal("calvalue")));
        // item2, absent from the tax data, is added with `raw1`'s itemvalue 7.
        assertEquals(0, new BigDecimal(7).compareTo(items.get(1).getBigDecimal("itemvalue")));
        // The live source is linked to the tax data it was merged into.
        assertEquals(taxData, source1.getCategory(data.category).getLong("taxdata"));
        assertEquals("C", source1.getBasicData().getString("status"));
        assertEquals("E", source2.getCategory(data.category).getString("status"));
        assertEquals("E", source2.getBasicData().getString("status"));
        assertEquals("1", target.getBasicData().getString("calstatus"));
    }

    /**
     * Wraps one raw basic and one raw data row the same way the target is built from a basic and
     * its tax data.
     */
    private static TaxDataWrapper source(long rawBasic, long raw) {
        TaxDataWrapper wrapper = new TaxDataWrapper(load("itc_taxrawdatabasic", rawBasic));
        wrapper.addCategoryData(load("itc_taxrawdata", raw));
        return wrapper;
    }

    @Test
    void findsTheLiveRawDataOfTaxDataInTheTaskMonth() {
        long file = data.file("F1");
        long taxData = data.taxData(data.basic(file), file, new Object[0][]);
        long rawBasic = data.rawBasic(file, data.calTask1, "k1");
        // Only this row (`bizstatus` "15") and the next ("05") qualify. The others have an empty
        // `bizstatus`, status "E", another yearmonth, another tax data, or an abandoned raw basic.
        long referred = data.rawData(rawBasic, file, new Object[0][], "taxdata", taxData, "bizstatus", "15");
        long toDelete = data.rawData(rawBasic, file, new Object[0][], "taxdata", taxData, "bizstatus", "05");
        data.rawData(rawBasic, file, new Object[0][], "taxdata", taxData, "bizstatus", "");
        data.rawData(rawBasic, file, new Object[0][], "taxdata", taxData, "status", "E");
        data.rawData(rawBasic, file, new Object[0][], "taxdata", taxData, "yearmonth", 202404);
        data.rawData(rawBasic, file, new Object[0][], "taxdata", 1L);
        data.rawData(data.rawBasic(file, data.calTask2, "k2", "status", "E"), file, new Object[0][], "taxdata", taxData);

        DynamicObject[] found = TaxDataServiceHelper.queryTaxSrcData(data.entity, new Object[]{taxData}, null);

        Set<Long> ids = new HashSet<>();
        Arrays.stream(found).forEach(row -> ids.add(row.getLong("id")));
        assertEquals(new HashSet<>(Arrays.asList(referred, toDelete)), ids);
    }

    @Test
    void fillsANewTaxBasicFromRawData() {
        long file = data.file("F1");
        DynamicObject basic = new HRBaseServiceHelper("itc_taxdatabasic").generateEmptyDynamicObject();

        // The empty basic is filled from a fresh raw basic of `calTask1`.
        TaxDataServiceHelper.updateTaxDataBasicFromRawDataBasic(basic, new TaxDataWrapper(load("itc_taxrawdatabasic",
                data.rawBasic(file, data.calTask1, "k1"))), data.entity);

        // Month, task, file and unit come from the raw basic; `calstatus` becomes "1" and a create
        // time is set.
        assertEquals(RawDataFixture.YEAR_MONTH, basic.getInt("yearmonth"));
        assertEquals(data.task, basic.getLong("taxtask"));
        assertEquals(file, basic.getLong("taxfile"));
        assertEquals(data.unit, basic.getLong("taxunit"));
        assertEquals("1", basic.getString("calstatus"));
        assertNotNull(basic.getDate("createtime"));
    }
}
