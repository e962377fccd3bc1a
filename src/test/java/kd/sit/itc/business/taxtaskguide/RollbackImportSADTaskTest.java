/*
 * Checks the task that clears imported deductions from tax data basics. Each test starts from a
 * fresh store and a new RawDataFixture, runs the task on a list of basic ids, and then reads back
 * the itc_taxdeduct and itc_taxdatabasic rows and the JSON page data. In that page data,
 * statusIdMap holds id lists keyed by result code and idMsgMap holds one message per skipped or
 * failed id.
 */
package kd.sit.itc.business.taxtaskguide;

import static kd.sit.itc.business.TestData.insert;
import static kd.sit.itc.business.TestData.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.Store;
import kd.sit.itc.business.RawDataFixture;
import kd.sit.itc.business.TestData;
import kd.sit.itc.business.taxtaskguide.task.RollbackImportSADTask;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;

class RollbackImportSADTaskTest {

    private RawDataFixture data;

    @BeforeEach
    void setUp() {
        TestData.freshStore();
        // The fixture is built after freshStore so that every test gets new ids and rows.
        data = new RawDataFixture("1", false);
    }

    private void clear(Long... basics) {
        // The basic ids go straight to the task as the rows to act on, and the null constructor
        // argument is passed through unchanged.
        RawDataFixture.run(new RollbackImportSADTask(data.view(), data.entity, null, TaxTaskGuideOpEnum.ROLLBACK_IMPORT_SAD), Arrays.asList(basics));
    }

    @Test
    void clearsImportedDeductionsThatNoCalculationUsed() {
        // There are three basics, one for each outcome: imported and unused is cleared, never
        // imported is skipped, and imported but used by a calculation is refused.
        long imported = data.basic(data.file("F1"), "bizstatus", "1", "taxdeductusestatus", "0");
        long notImported = data.basic(data.file("F2"), "bizstatus", "0");
        long used = data.basic(data.file("F3"), "bizstatus", "1", "taxdeductusestatus", "1");
        long importedDeduct = insert("itc_taxdeduct", "taxdatabasic", imported);
        long usedDeduct = insert("itc_taxdeduct", "taxdatabasic", used);

        clear(imported, notImported, used);

        assertNull(load("itc_taxdeduct", importedDeduct));
        assertEquals("0", load("itc_taxdatabasic", imported).getString("bizstatus"));
        assertNotNull(load("itc_taxdeduct", usedDeduct));
        assertEquals("1", load("itc_taxdatabasic", used).getString("bizstatus"));
        JSONObject page = data.pageData();
        // Only the cleared basic appears under "0". The skipped and refused ids show up only in
        // idMsgMap, keyed by the id as a string.
        assertEquals(Collections.singletonList(imported), page.getJSONObject("statusIdMap").getJSONArray("0").toJavaList(Long.class));
        assertEquals("F2NameF2：未导入专扣数据，无需清除。", page.getJSONObject("idMsgMap").getString(String.valueOf(notImported)));
        assertEquals("F3NameF3：算税数据参与计算状态为“已参与计算”，无法清除数据。", page.getJSONObject("idMsgMap").getString(String.valueOf(used)));
    }

    @Test
    void keepsTheDeductionsAndReportsTheFailureWhenTheSaveFails() {
        long imported = data.basic(data.file("F1"), "bizstatus", "1");
        long deduct = insert("itc_taxdeduct", "taxdatabasic", imported);
        // This check constraint makes any update that moves fbizstatus away from '1' fail, which
        // drives the task into its failure path.
        Store.update("alter table t_itc_taxdatabasic add constraint stays_imported check (fbizstatus = '1')", null);

        clear(imported);

        // The deduction is expected to survive when the status save fails, so the delete must not
        // persist on its own.
        assertNotNull(load("itc_taxdeduct", deduct));
        assertEquals("1", load("itc_taxdatabasic", imported).getString("bizstatus"));
        JSONObject page = data.pageData();
        assertTrue(page.getJSONObject("statusIdMap").getJSONArray("0").isEmpty());
        // A failed id moves to "1" instead of "0". Only the message prefix is checked.
        assertEquals(Collections.singletonList(imported), page.getJSONObject("statusIdMap").getJSONArray("1").toJavaList(Long.class));
        assertTrue(page.getJSONObject("idMsgMap").getString(String.valueOf(imported)).startsWith("清除专项附加扣除失败："));
    }
}
