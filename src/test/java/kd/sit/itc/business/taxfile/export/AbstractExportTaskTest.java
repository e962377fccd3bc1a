/*
 * Checks the export helpers: the cache key under which an export log is created, and the step that
 * writes an export's outcome into that log.
 */
package kd.sit.itc.business.taxfile.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import kd.bos.data.ExportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.itc.business.TestData;

class AbstractExportTaskTest {

    @Test
    void completesTheExportLogUnderAKeyOfAtMostFiftyCharacters() {
        TestData.freshStore();
        // EXPORT_, the entity and an underscore take 19 characters, so only the first 31
        // characters of the page id survive the cut at 50.
        String cacheKey = AbstractExportTask.getCacheKey("itc_taxfile", "a-page-id-that-is-long-enough-to-be-cut-off");
        assertEquals("EXPORT_itc_taxfile_a-page-id-that-is-long-enough-t", cacheKey);
        Object logId = ExportLogHelper.create(cacheKey, "个税档案", 5, "1");

        // A null log id is skipped without an error.
        AbstractExportTask.logAll(null, "ignored", "ignored", 1);
        AbstractExportTask.logAll(logId, "tempfile/download.do?path=export/a.xlsx", "2 rows failed", 3);

        DynamicObject log = TestData.load("bos_exportlog", (Long) logId);
        assertEquals("tempfile/download.do?path=export/a.xlsx", log.getString("downloadurl"));
        assertEquals("2 rows failed", log.getString("logs"));
        assertEquals(3, log.getInt("complete"));
        assertEquals("1", log.getString("exportstatus"));
        assertNotNull(log.getDate("finishtime"));
        // Besides the given values, logAll marks export status 1, stamps a finish time and sets
        // sourceobj to an empty string.
        assertEquals("", log.getString("sourceobj"));
    }
}
