/*
 * Checks TaxTaskTypeHelper: reading a task's type through a guide view's page cache, and looking
 * up the tab pages, buttons and columns to hide for each task type and page. In these lookups,
 * null means nothing is hidden for that combination, while a set lists the keys to hide.
 */
package kd.sit.itc.business.taxtaskguide;

import static kd.sit.itc.business.TestData.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.sit.itc.business.TestData;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;

class TaxTaskTypeHelperTest {

    /**
     * These two type codes are reused across the lookups below.
     */
    private static final String SIMPLE = TaxTaskTypeEnum.LOCAL_CAL_SIMPE.getCode();
    private static final String LOCAL = TaxTaskTypeEnum.LOCAL_CAL.getCode();

    @BeforeEach
    void setUp() {
        TestData.freshStore();
    }

    /** A guide view whose page cache holds the task id. */
    private static IFormView viewOf(long taskId) {
        // The cache holds only the taxTaskId key, stored as a string.
        Map<String, String> entries = new HashMap<>();
        entries.put("taxTaskId", String.valueOf(taskId));
        // A minimal page cache backed by the map. It supports only get, put and remove.
        IPageCache cache = new IPageCache() {
            public String get(String key) {
                return entries.get(key);
            }

            public void put(String key, String value) {
                entries.put(key, value);
            }

            public void remove(String key) {
                entries.remove(key);
            }
        };
        // The lambda serves as the view, so the view offers nothing but this cache.
        return () -> cache;
    }

    @Test
    void hidesTabsOfTheTypeOfTheTaskShown() {
        long simple2 = insert("itc_taxtask", "taxtasktype", TaxTaskTypeEnum.LOCAL_CAL_SIMPE_2.getCode());
        long local = insert("itc_taxtask", "taxtasktype", LOCAL);

        // The type is read from the task row whose id the view's cache holds.
        String type = TaxTaskTypeHelper.getTaxTaskType(viewOf(simple2));

        // LOCAL_CAL_SIMPE_2 hides tabs 60, 70 and 80, while LOCAL_CAL_SIMPE hides only 70 and 80.
        assertEquals(Set.of("step60tabpageap", "step70tabpageap", "step80tabpageap"), TaxTaskTypeHelper.getHidePages(type));
        assertEquals(Set.of("step70tabpageap", "step80tabpageap"), TaxTaskTypeHelper.getHidePages(SIMPLE));
        // This overload takes a task id. A local task and the unknown id -1 both give null.
        assertNull(TaxTaskTypeHelper.getHidePages(local));
        assertNull(TaxTaskTypeHelper.getHidePages(-1L));
    }

    @Test
    void hidesButtonsAndColumnsPerPageAndType() {
        // The same page hides a different set of buttons for each type. TAX_IMPORT on step 1 hides
        // only the lock rollback button.
        assertEquals(Set.of(TaxTaskGuideOpEnum.FEEDBACK.getBtnFlag(), TaxTaskGuideOpEnum.DECLARE.getBtnFlag()), TaxTaskTypeHelper.getHideBtns("itc_taxdatastep2", SIMPLE));
        assertEquals(Set.of(TaxTaskGuideOpEnum.VIEW_DIF_REPORT.getBtnFlag(), TaxTaskGuideOpEnum.FEEDBACK.getBtnFlag()), TaxTaskTypeHelper.getHideBtns("itc_taxdatastep2", LOCAL));
        assertEquals(Set.of("btn_rollbacklock"), TaxTaskTypeHelper.getHideBtns("itc_taxdatastep1", TaxTaskTypeEnum.TAX_IMPORT.getCode()));
        assertNull(TaxTaskTypeHelper.getHideBtns("itc_taxdatastep1", TaxTaskTypeEnum.LOCAL_CAL_SIMPE_2.getCode()));
        // A page with no settings gives null for any type.
        assertNull(TaxTaskTypeHelper.getHideBtns("other", LOCAL));
        // Columns are hidden only on step 2 of the simple type.
        assertEquals(Set.of("reportstatus", "reportoprecord.showtime"), TaxTaskTypeHelper.getHideColumns("itc_taxdatastep2", SIMPLE));
        assertNull(TaxTaskTypeHelper.getHideColumns("itc_taxdatastep2", LOCAL));
        assertNull(TaxTaskTypeHelper.getHideColumns("itc_taxdatastep1", SIMPLE));
        // The simple type has its own guide page.
        assertEquals("itc_taxtaskguidesimple", TaxTaskTypeHelper.getGuidePageByCode(SIMPLE));
    }
}
