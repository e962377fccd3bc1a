/*
 * Shared helpers for the export tests of this package. FakeView keeps the page cache in a plain
 * map, so a test can seed values such as templateId before a run and read what the export wrote
 * afterwards. insertWithEntry saves a header row and its entry rows in one save, and execute runs
 * a task on the two tax task pools. open and cells read a stored workbook back as text.
 */
package kd.sit.itc.business.taxtaskguide.task;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;
import kd.sit.sitbp.common.util.async.model.MultiThreadTask;

/** Test helpers of the exports: a form view as the host hands it in, rows with entries, and workbooks read back. */
final class ExportFixtures {

    private ExportFixtures() {
    }

    /**
     * getPageCache builds a new IPageCache on every call, but each one reads and writes the same
     * cache map, so values survive between calls. getControl returns what a test put under the
     * key, or null; the unchecked cast is checked only where the caller assigns the result.
     */
    static final class FakeView implements IFormView {
        final Map<String, String> cache = new HashMap<>();
        final Map<String, Object> controls = new HashMap<>();

        @Override
        public IPageCache getPageCache() {
            return new IPageCache() {
                public String get(String key) {
                    return cache.get(key);
                }

                public void put(String key, String value) {
                    cache.put(key, value);
                }

                public void remove(String key) {
                    cache.remove(key);
                }
            };
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getControl(String key) {
            return (T) controls.get(key);
        }
    }

    /** Saves a row with entry rows; each entry row alternates names and values. */
    static long insertWithEntry(String entity, String entry, List<Object[]> entryRows, Object... nameValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        // Names sit at even positions with each value right after its name, so ("number", "T1",
        // "taxunit", 5L) sets two fields; an odd count throws ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < nameValues.length; i += 2) {
            object.set((String) nameValues[i], nameValues[i + 1]);
        }
        DynamicObjectCollection rows = object.getDynamicObjectCollection(entry);
        for (Object[] values : entryRows) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < values.length; i += 2) {
                row.set((String) values[i], values[i + 1]);
            }
        }
        return (Long) helper.saveOne(object);
    }

    /** Runs the task as the guide does: synchronously on the tax task pools. */
    static void execute(MultiThreadTask<?> task) {
        MultiThreadTaskExecutor.execute(task, false, SITThreadPoolFactory.getTaxtaskPrepareThreadPool(), SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
    }

    static InputStream open(String url) throws IOException {
        return FileServiceFactory.getAttachmentFileService().getInputStream(url);
    }

    /** The cells of the first sheet as text, row by row. */
    static List<List<String>> cells(InputStream in) throws IOException {
        // getLastCellNum is one past the last cell index and -1 for a row with no cells, so each
        // row covers every column up to its last cell. A missing cell in between gives an empty
        // string, and rows never created in the sheet are skipped by the iterator. DataFormatter
        // gives the displayed text, which the report test expects as "2000.5" for an income of
        // 2000.50.
        List<List<String>> rows = new ArrayList<>();
        try (Workbook workbook = new XSSFWorkbook(in)) {
            DataFormatter formatter = new DataFormatter();
            for (Row row : workbook.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                for (int i = 0; i < row.getLastCellNum(); i++) {
                    cells.add(formatter.formatCellValue(row.getCell(i)));
                }
                rows.add(cells);
            }
        }
        return rows;
    }
}
