/*
 * Builds one tax task for May 2024 together with its tax unit, category, two items and two
 * calculation tasks, and offers helpers that add tax files, tax data and raw data rows tied to
 * that task and month. Field initializers insert the reference rows before the constructor body
 * runs, so the constructor can attach category, item1 and item2 to the task it saves. Each data
 * helper puts the caller's name/value pairs after its defaults, so a caller pair overrides the
 * default of the same name. view and pageData share pageId, so page data that a guide task started
 * through run leaves in the cache can be read back by the test.
 */
package kd.sit.itc.business;

import static kd.sit.itc.business.TestData.insert;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

/** Test data of the tax task guide: a task of May 2024 with tax files, tax and raw (payroll) data, and a fake form view. */
public final class RawDataFixture {

    /**
     * Year and month as yyyyMM, matching the period the constructor creates; written as yearmonth
     * on every basic and data row.
     */
    public static final int YEAR_MONTH = 202405;

    public final long task;
    /**
     * Instance initializers run in declaration order before the constructor body, so each of these
     * rows already exists when the constructor refers to it.
     */
    public final long unit = insert("hbss_taxunit", "number", "U1");
    public final long category = insert("sitbs_taxcategory", "number", "C1");
    public final long item1 = insert("sitbs_taxitem", "number", "I1");
    public final long item2 = insert("sitbs_taxitem", "number", "I2");
    public final long calTask1 = insert("swc_caltask", "number", "CAL-1");
    public final long calTask2 = insert("swc_caltask", "number", "CAL-2");
    public final TaxTaskEntity entity;
    /**
     * Random for each fixture, so the page caches of two fixtures never share entries.
     */
    public final String pageId = UUID.randomUUID().toString();

    /** taskType "1" is a locally calculated task; its one tax category has items 1 and 2. */
    public RawDataFixture(String taskType, boolean needDeclare) {
        long period = insert("sitbs_taxperiod", "startdate", java.sql.Date.valueOf("2024-05-01"), "enddate", java.sql.Date.valueOf("2024-05-31"));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtask");
        DynamicObject taxTask = helper.generateEmptyDynamicObject();
        taxTask.set("number", "T1");
        taxTask.set("taxtasktype", taskType);
        taxTask.set("isneeddeclare", needDeclare);
        taxTask.set("taxperiod", period);
        DynamicObject categoryRow = taxTask.getDynamicObjectCollection("taxtaskcatgentry").addNew();
        categoryRow.set("taxcategory", category);
        for (long item : new long[]{item1, item2}) {
            categoryRow.getDynamicObjectCollection("taxtaskitemdetail").addNew().set("taxitem", item);
        }
        // saveOne returns the new id, which is needed before the task entity can be loaded on the
        // next line.
        task = (Long) helper.saveOne(taxTask);
        entity = TaxTaskServiceHelper.loadTaxTaskEntity(task).getData();
    }

    /** A tax file of its own person; its business id (boid) is its id. */
    public long file(String number) {
        // Each call inserts a new person; for example, file("7") gives person number P7 and name
        // Name7.
        long person = insert("hrpi_person", "number", "P" + number, "name", "Name" + number);
        long file = insert("itc_taxfile", "number", number, "person", person, "taxunit", unit);
        // The generated id is known only after the insert, so a direct update then copies it into
        // fboid.
        Store.update("update t_itc_taxfile set fboid = fid where fid = ?", new Object[]{file});
        return file;
    }

    public long basic(long file, Object... nameValues) {
        // Defaults the row to status C and to this fixture's task, unit and month; any of them can
        // be replaced by passing the same name in nameValues.
        return insert("itc_taxdatabasic", with(nameValues, "taxtask", task, "taxfile", file, "yearmonth", YEAR_MONTH, "taxunit", unit, "status", "C"));
    }

    public long rawBasic(long file, long calTask, String key, Object... nameValues) {
        // Raw basic rows also get rawtype salary and the current time as createtime.
        return insert("itc_taxrawdatabasic", with(nameValues, "taxfile", file, "rawcaltask", calTask, "rawdatakey", key, "yearmonth", YEAR_MONTH,
                "taxtask", task, "status", "C", "rawtype", "salary", "createtime", new java.util.Date()));
    }

    /** A raw category with item lines {taxitem, itemvalue, calvalue, datadirect}. */
    public long rawData(long rawBasic, long file, Object[][] items, Object... nameValues) {
        return withItems("itc_taxrawdata", items, with(nameValues, "taxdatabasic", rawBasic, "taxfile", file, "taxcategory", category,
                "taxtask", task, "yearmonth", YEAR_MONTH, "bizstatus", "10", "status", "C"));
    }

    /** A tax category with item lines {taxitem, itemvalue, calvalue}. */
    public long taxData(long basic, long file, Object[][] items, Object... nameValues) {
        // Tax data rows default to bizstatus 15, while raw data rows above default to 10.
        return withItems("itc_taxdata", items, with(nameValues, "taxdatabasic", basic, "taxfile", file, "taxcategory", category,
                "taxtask", task, "yearmonth", YEAR_MONTH, "bizstatus", "15", "status", "C"));
    }

    public long record(TaxTaskGuideOpEnum op) {
        return insert("itc_taxtaskrecord", "taxtask", task, "optype", op.getCode());
    }

    /**
     * Sets the header pairs in order, so the last pair with a given name wins, and then adds one
     * entryentity row per item array. Each array needs at least three elements, and a fourth
     * element, if present, becomes datadirect.
     */
    private static long withItems(String entity, Object[][] items, Object[] nameValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < nameValues.length; i += 2) {
            object.set((String) nameValues[i], nameValues[i + 1]);
        }
        for (Object[] item : items) {
            DynamicObject row = object.getDynamicObjectCollection("entryentity").addNew();
            row.set("taxitem", item[0]);
            // Values go through toString, so ints, strings and doubles all work; a double 0.1
            // becomes BigDecimal 0.1 rather than its binary expansion.
            row.set("itemvalue", new BigDecimal(item[1].toString()));
            row.set("calvalue", new BigDecimal(item[2].toString()));
            if (item.length > 3) {
                row.set("datadirect", item[3]);
            }
        }
        return (Long) helper.saveOne(object);
    }

    /**
     * Defaults come first and extra after them. With extra {"status","A"} and defaults ending
     * {"status","C"}, the result ends status C, status A, so A is what gets set.
     */
    private static Object[] with(Object[] extra, Object... defaults) {
        Object[] all = new Object[defaults.length + extra.length];
        System.arraycopy(defaults, 0, all, 0, defaults.length);
        System.arraycopy(extra, 0, all, defaults.length, extra.length);
        return all;
    }

    /** Runs a guide task the way the guide does: data, then the executor on the tax task pools. */
    public static void run(AssignMultiThreadTask<?> task, List<?> ids) {
        // Gives the ids to the task first, then runs it on the prepare pool and the data-handling
        // pool for tax tasks.
        task.addData(100, ids);
        MultiThreadTaskExecutor.execute(task, false, SITThreadPoolFactory.getTaxtaskPrepareThreadPool(), SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
    }

    /** The host's form view of the guide page. */
    public IFormView view() {
        return new IFormView() {
            @Override
            public IPageCache getPageCache() {
                // Each call creates a new PageCache, but every one is keyed by pageId, so values
                // written through the view can be read by pageData.
                return new PageCache(pageId);
            }

            @Override
            public String getPageId() {
                return pageId;
            }
        };
    }

    /** What the task left for the page in its cache. */
    public JSONObject pageData() {
        // Parses the JSON that the task stored under dataOfPrevRequest in the page cache that view
        // hands out.
        return JSON.parseObject(new PageCache(pageId).get("dataOfPrevRequest"));
    }

    public static DynamicObject[] rows(String entity, String property, Object value) {
        // Returns each row of the entity whose property equals value, using a single equality
        // filter.
        return new HRBaseServiceHelper(entity).query("", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter(property, "=", value)});
    }
}
