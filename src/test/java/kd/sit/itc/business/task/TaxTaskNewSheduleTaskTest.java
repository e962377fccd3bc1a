/*
 * Runs the scheduled creation of tax tasks from templates. The launch parameters name the template
 * entity and SCH_CONFIG, and only templates with that schconfig yield tasks. The setup creates an
 * org, two enabled units, a category, a calculation rule with sourcevid 901, an item, USD with a
 * rate valid from a year before today to a year after, a period program, last month's period and a
 * code rule with prefix GSRW and a four-digit serial. Each run writes rows to itc_taxtasknewlog,
 * which logs reads back as "status overview info". Some tests set kd.user.id, so it is cleared
 * after every test.
 */
package kd.sit.itc.business.task;

import static kd.sit.itc.business.TestData.insert;
import static kd.sit.itc.business.TestData.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ObjectStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.TaskLauncher;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.TestData;
import kd.sit.itc.business.taxtask.TaxDataBasicFixture;

class TaxTaskNewSheduleTaskTest {

    private static final long SCH_CONFIG = 77L;
    /**
     * Read once when the class loads; every expected period and date below is derived from it.
     */
    private static final LocalDate TODAY = LocalDate.now();

    private long schedule;
    private long org;
    private long unit1;
    private long unit2;
    private long category;
    private long calRule;
    private long item;
    private long usd;
    private long rateTable;
    private long lastMonth;
    private long periodProgram;

    @BeforeEach
    void setUp() {
        TestData.freshStore();
        schedule = TestData.enabledSchedule();
        org = insert("bos_org", "number", "ORG");
        unit1 = insert("hbss_taxunit", "number", "U1", "name", new LocaleString("单位一"), "enable", "1");
        unit2 = insert("hbss_taxunit", "number", "U2", "name", new LocaleString("单位二"), "enable", "1");
        category = insert("sitbs_taxcategory", "number", "C1", "name", "工资薪金", "enable", "1");
        calRule = insert("sitbs_calrule", "number", "R1", "name", new LocaleString("规则"), "taxcategory", category, "org", org,
                "sourcevid", 901L, "status", "C", "enable", "1");
        item = insert("sitbs_taxitem", "number", "I1");
        usd = insert("bd_currency", "number", "USD", "name", new LocaleString("美元"));
        rateTable = insert("bd_exratetable", "number", "RT");
        insert("bd_exrate", "exratetable", rateTable, "currency", usd, "effectdate", day(TODAY.minusYears(1)), "expirydate", day(TODAY.plusYears(1)));
        periodProgram = insert("sitbs_taxperiodprg", "country", 1000001L, "enable", "1", "status", "C");
        // From the first day of the previous month to the day before the first of this month.
        lastMonth = period(TODAY.minusMonths(1).withDayOfMonth(1), TODAY.withDayOfMonth(1).minusDays(1));
        // With prefix GSRW and serial length 4, the first task number is expected to be GSRW0001.
        insert("bos_coderule", "entitynum", "itc_taxtask", "prefix", "GSRW", "seriallength", 4);
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("kd.user.id");
    }

    private static Date day(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * The declare window runs from the day after end to 15 days after end. For last month this
     * makes declareenddate the first of this month plus 14.
     */
    private long period(LocalDate start, LocalDate end) {
        return insert("sitbs_taxperiod", "number", start.toString(), "startdate", day(start), "enddate", day(end),
                "declarestartdate", day(end.plusDays(1)), "declareenddate", day(end.plusDays(15)), "taxperiodprg", periodProgram);
    }

    /** An audited, enabled, current template of the schedule config, whole month, units 1 and 2, one category, USD. */
    private DynamicObject template(String name) {
        // Valid from a year before today to a year after, so its version is effective on the run
        // day.
        DynamicObject tpl = new HRBaseServiceHelper("itc_taxtasktpl").generateEmptyDynamicObject();
        Object[] values = {"name", new LocaleString(name), "number", name, "iscurrentversion", "1", "datastatus", "1", "status", "C",
                "enable", "1", "schconfig", SCH_CONFIG, "schedudateop", "A", "org", org, "taxtasktype", "1", "isneeddeclare", true,
                "isexistforeigncur", true, "exratetable", rateTable, "bsed", day(TODAY.minusYears(1)), "bsled", day(TODAY.plusYears(1))};
        for (int i = 0; i < values.length; i += 2) {
            tpl.set((String) values[i], values[i + 1]);
        }
        // Each unit goes into both taxtasktplunit and taxtasktplunitent; tests that drop a unit
        // remove it from both at the same index.
        for (long unit : new long[]{unit1, unit2}) {
            tpl.getDynamicObjectCollection("taxtasktplunit").addNew().set("fbasedataid_id", unit);
            tpl.getDynamicObjectCollection("taxtasktplunitent").addNew().set("taxunit", unit);
        }
        DynamicObject cat = tpl.getDynamicObjectCollection("taxtasktplcategory").addNew();
        cat.set("taxcategory", category);
        cat.set("calrule", calRule);
        DynamicObject detail = cat.getDynamicObjectCollection("taxtasktplitemdetail").addNew();
        detail.set("taxitem", item);
        detail.set("splitalgo", "2");
        tpl.getDynamicObjectCollection("foreigncurrency").addNew().set("fbasedataid_id", usd);
        tpl.getDynamicObjectCollection("tracker").addNew().set("fbasedataid_id", 31L);
        return tpl;
    }

    /** Saves the template as its own business object (boid = id); returns the id. */
    private static long save(DynamicObject tpl) {
        // The first save assigns the id, and the second save stores boid equal to that id.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtasktpl");
        helper.saveOne(tpl);
        tpl.set("boid", tpl.getLong("id"));
        helper.saveOne(tpl);
        return tpl.getLong("id");
    }

    /**
     * Returns the parameter map itself, so a test can read values the task put into it, such as
     * taxTaskIds.
     */
    private Map<String, Object> run(Object... extraParams) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("entityNumber", "itc_taxtasktpl");
        params.put("bizObjId", String.valueOf(SCH_CONFIG));
        for (int i = 0; i < extraParams.length; i += 2) {
            params.put((String) extraParams[i], extraParams[i + 1]);
        }
        TaskLauncher.run(TaxTaskNewSheduleTask.class.getName(), schedule, params);
        return params;
    }

    private static DynamicObject[] tasks() {
        // Tests index this array by creation order, for example tasks()[1] for the task created
        // after a manual one.
        return new HRBaseServiceHelper("itc_taxtask").query("", null, "id");
    }

    /**
     * Status 1 is expected for a created task and 0 for a failed one, followed by the overview and
     * detail texts.
     */
    private static List<String> logs() {
        return Arrays.stream(new HRBaseServiceHelper("itc_taxtasknewlog").query("", null, "id"))
                .map(log -> log.getString("status") + " " + log.getString("logoverview") + " " + log.getString("loglinfo"))
                .collect(Collectors.toList());
    }

    /**
     * Sorted ids, so comparisons do not depend on row order.
     */
    private static List<Long> ids(DynamicObject object, String collection, String ref) {
        return object.getDynamicObjectCollection(collection).stream().map(row -> row.getLong(ref)).sorted().collect(Collectors.toList());
    }

    @Test
    void scheduledRunCreatesTheTaskOfLastMonthFromTheTemplateAndLogsIt() throws Exception {
        long tplId = save(template("月度任务"));
        DynamicObject other = template("其他");
        // This template belongs to schedule config 78, so exactly one task is expected, from the
        // other template.
        other.set("schconfig", 78L);
        save(other);
        TaxDataBasicFixture.activeFile(5001L, unit1);

        run();

        DynamicObject[] tasks = tasks();
        assertEquals(1, tasks.length);
        DynamicObject task = tasks[0];
        assertEquals("GSRW0001", task.getString("number"));
        // LocalDate prints yyyy-MM-dd; the first seven characters without the dash give yyyyMM of
        // last month.
        String yearMonth = TODAY.minusMonths(1).toString().substring(0, 7).replace("-", "");
        assertEquals("月度任务_" + yearMonth + "_0001", task.getString("name"));
        assertEquals(org, task.getLong("createorg"));
        assertEquals("1", task.getString("taxtasktype"));
        assertEquals(lastMonth, task.getLong("taxperiod"));
        // taxenddate is the end of last month, declareenddate comes from the period, and
        // exratedate is the day before last month's first day.
        assertEquals(day(TODAY.withDayOfMonth(1).minusDays(1)), task.getDate("taxenddate"));
        assertEquals(day(TODAY.withDayOfMonth(1).plusDays(14)), task.getDate("declareenddate"));
        assertEquals(day(TODAY.minusMonths(1).withDayOfMonth(1).minusDays(1)), task.getDate("exratedate"));
        assertEquals(rateTable, task.getLong("exratetable"));
        assertEquals("0", task.getString("endstatus"));
        // With kd.user.id unset, creator and the log's executor are expected to be 1.
        assertEquals(1L, task.getLong("creator"));
        assertEquals(List.of(unit1, unit2), ids(task, "taxtaskunitentry", "taxunit"));
        assertEquals(List.of(unit1, unit2), ids(task, "taxunitcol", "fbasedataid_id"));
        assertEquals(List.of(usd), ids(task, "foreigncurrency", "fbasedataid_id"));
        assertEquals(List.of(31L), ids(task, "tracker", "fbasedataid_id"));
        DynamicObject cat = task.getDynamicObjectCollection("taxtaskcatgentry").get(0);
        assertEquals(category, cat.getLong("taxcategory"));
        // calrulebo holds the rule's id, while calrule holds its sourcevid, 901.
        assertEquals(calRule, cat.getLong("calrulebo"));
        assertEquals(901L, cat.getLong("calrule"));
        assertEquals(List.of(item), ids(cat, "taxtaskitemdetail", "taxitem"));
        // the task's tax data basics were initialised from the tax file of its unit
        assertEquals(List.of(5001L), Arrays.stream(TaxDataBasicFixture.basics(task.getLong("id")))
                .map(basic -> basic.getLong("taxfileboid")).collect(Collectors.toList()));
        // A task created by the scheduled run, whose unit has the active file 5001, is expected to
        // end with taskstatus 2.
        assertEquals("2", load("itc_taxtask", task.getLong("id")).getString("taskstatus"));

        assertEquals(List.of("1 创建个税任务成功。 创建个税任务成功。"), logs());
        DynamicObject log = new HRBaseServiceHelper("itc_taxtasknewlog").query("", null)[0];
        assertEquals(tplId, log.getLong("taxtasktpl"));
        assertEquals(lastMonth, log.getLong("taxperiod"));
        // The scheduled run is expected to log execution type B.
        assertEquals("B", log.getString("excutetype"));
        assertEquals(1L, log.getLong("executor"));
    }

    @Test
    void calculationEngineRunSkipsPermissionsAndGetsTheTaskIdsBack() throws Exception {
        // The same grant makes the scheduled run fail in the "no create permission" case, but this
        // CAL run is still expected to create tasks.
        System.setProperty("kd.user.id", "7");
        insert("perm_usergrant", "user", 7L, "appid", "17/+CT1QBPNP", "entitynum", "itc_taxtask", "permitem", "other", "org", 0L);
        DynamicObject first = template("一");
        // Each template keeps one unit, unit1 here and unit2 in the second template, so two tasks
        // are expected.
        first.getDynamicObjectCollection("taxtasktplunit").remove(1);
        first.getDynamicObjectCollection("taxtasktplunitent").remove(1);
        save(first);
        DynamicObject second = template("二");
        second.getDynamicObjectCollection("taxtasktplunit").remove(0);
        second.getDynamicObjectCollection("taxtasktplunitent").remove(0);
        save(second);
        // Passed as taxPeriodId, so both tasks are expected in this month's period instead of last
        // month's.
        long thisMonth = period(TODAY.withDayOfMonth(1), TODAY.withDayOfMonth(TODAY.lengthOfMonth()));
        TaxDataBasicFixture.activeFile(5001L, unit1);

        Map<String, Object> params = run("taxTaskCreateType", "CAL", "taxPeriodId", thisMonth);

        @SuppressWarnings("unchecked")
        Map<Long, Set<Long>> taxTaskIds = (Map<Long, Set<Long>>) params.get("taxTaskIds");
        Map<Long, Set<Long>> expected = new HashMap<>();
        for (DynamicObject task : tasks()) {
            assertEquals(thisMonth, task.getLong("taxperiod"));
            assertEquals("2", task.getString("taskstatus"));
            assertEquals(7L, task.getLong("creator"));
            // Unlike the scheduled run, the CAL run is expected to create no tax data basics, even
            // though unit1 has an active file.
            assertEquals(0, TaxDataBasicFixture.basics(task.getLong("id")).length);
            expected.put(task.getLong("id"), Set.copyOf(ids(task, "taxtaskunitentry", "taxunit")));
        }
        // Each unit is expected in exactly one task.
        assertEquals(Map.of(unit1, 1, unit2, 1), expected.values().stream().flatMap(Set::stream)
                .collect(Collectors.toMap(id -> id, id -> 1, Integer::sum)));
        // taxTaskIds is expected to map each created task id to the set of its units.
        assertEquals(expected, taxTaskIds);
    }

    @Test
    void theScheduleOptionChoosesThePeriodByDay() throws Exception {
        // This month's period ends today; options A, B and C are expected to pick last month, this
        // month and next month, in template save order.
        long thisMonthToToday = period(TODAY.withDayOfMonth(1), TODAY);
        LocalDate next = TODAY.plusMonths(1).withDayOfMonth(1);
        long nextMonth = period(next, next.withDayOfMonth(next.lengthOfMonth()));
        for (String option : new String[]{"A", "B", "C"}) {
            DynamicObject tpl = template("模板" + option);
            tpl.set("schedudateop", option);
            save(tpl);
        }

        run();

        assertEquals(List.of(lastMonth, thisMonthToToday, nextMonth),
                Arrays.stream(tasks()).map(task -> task.getLong("taxperiod")).collect(Collectors.toList()));
    }

    @ParameterizedTest
    @ValueSource(strings = {"no period", "no create permission", "unit permission", "units taken", "units disabled",
            "category disabled", "rule unusable", "rule not the usable one", "no rate", "no code rule"})
    void aFailedCheckLogsItsReasonAndCreatesNoTask(String fault) throws Exception {
        DynamicObject tpl = template("模板");
        String expected;
        switch (fault) {
            case "no period":
                // Option C needs next month's period, which this test does not create.
                tpl.set("schedudateop", "C");
                expected = "0 创建个税任务失败，没有找到可用的个税期间。 创建个税任务失败，没有找到可用的个税期间。";
                break;
            case "no create permission":
                System.setProperty("kd.user.id", "7");
                insert("perm_usergrant", "user", 7L, "appid", "17/+CT1QBPNP", "entitynum", "itc_taxtask", "permitem", "other", "org", 0L);
                expected = "0 创建个税任务失败，没有创建个税任务的权限。 创建个税任务失败，没有创建个税任务的权限。";
                break;
            case "unit permission":
                System.setProperty("kd.user.id", "7");
                // Grant on unit1 only, so the detail text is expected to name U2.
                insert("perm_usergrant", "user", 7L, "appid", "17/+CT1QBPNP", "entitynum", "itc_taxtask", "permitem", "47156aff000000ac", "org", unit1);
                expected = "0 创建个税任务失败，没有部分纳税单位的权限。 创建个税任务失败，没有纳税单位：单位二U2的权限";
                break;
            case "units taken":
                // An existing task of last month already holds both units, so no unit is left for
                // a new task.
                insert("itc_taxtask", "taxperiod", lastMonth);
                DynamicObject taken = tasks()[0];
                taken.getDynamicObjectCollection("taxtaskunitentry").addNew().set("taxunit", unit1);
                taken.getDynamicObjectCollection("taxtaskunitentry").addNew().set("taxunit", unit2);
                ObjectStore.save(new DynamicObject[]{taken});
                expected = "0 创建个税任务失败，纳税单位在当前个税期间都已存在于其他个税任务。 创建个税任务失败，纳税单位在当前个税期间都已存在于其他个税任务。";
                break;
            case "units disabled":
                disable("hbss_taxunit", unit1);
                disable("hbss_taxunit", unit2);
                expected = "0 创建个税任务失败，纳税单位都已被禁用。 创建个税任务失败，纳税单位都已被禁用。";
                break;
            case "category disabled":
                disable("sitbs_taxcategory", category);
                expected = "0 创建个税任务失败，个税种类不是可用状态。 创建个税任务失败，个税种类不是可用状态：C1工资薪金";
                break;
            case "rule unusable":
                disable("sitbs_calrule", calRule);
                expected = "0 创建个税任务失败，个税计算规则不是可用状态。 创建个税任务失败，个税计算规则不是可用状态：R1规则";
                break;
            case "rule not the usable one":
                // Another rule for the same category and org is put on the template; the expected
                // message names R2.
                long otherRule = insert("sitbs_calrule", "number", "R2", "name", new LocaleString("旧规则"), "taxcategory", category, "org", org);
                tpl.getDynamicObjectCollection("taxtasktplcategory").get(0).set("calrule", otherRule);
                expected = "0 创建个税任务失败，个税计算规则不唯一。 创建个税任务失败，个税计算规则不唯一：R2旧规则";
                break;
            case "no rate":
                long eur = insert("bd_currency", "number", "EUR", "name", new LocaleString("欧元"));
                tpl.getDynamicObjectCollection("foreigncurrency").addNew().set("fbasedataid_id", eur);
                // The rate date is the day before the first of last month; EUR has no rate row,
                // and the message carries that date as yyyy-MM-dd.
                String rateDay = TODAY.minusMonths(1).withDayOfMonth(1).minusDays(1).toString();
                expected = "0 创建个税任务失败，币种在汇率日期内没有有效的汇率表。 选择的币种欧元在汇率日期" + rateDay + "内没有有效的汇率表";
                break;
            case "no code rule":
                // Removes every code rule, so no task number can be obtained.
                new HRBaseServiceHelper("bos_coderule").deleteByFilter(null);
                expected = "0 创建个税任务失败，没有获取到个税任务编码。 创建个税任务失败，没有获取到个税任务编码。";
                break;
            default:
                throw new IllegalArgumentException(fault);
        }
        save(tpl);
        // Counted after the setup, so the task inserted in the units taken case is not mistaken
        // for a new one.
        int tasksBefore = tasks().length;

        run();

        assertEquals(List.of(expected), logs());
        assertEquals(tasksBefore, tasks().length);
    }

    private static void disable(String entity, long id) {
        DynamicObject object = load(entity, id);
        object.set("enable", "0");
        ObjectStore.save(new DynamicObject[]{object});
    }

    @Test
    void unitsLeftOutAreLoggedAsWarningsInsteadOfSuccess() throws Exception {
        long unit3 = insert("hbss_taxunit", "number", "U3", "name", new LocaleString("单位三"), "enable", "1");
        DynamicObject tpl = template("模板");
        tpl.getDynamicObjectCollection("taxtasktplunit").addNew().set("fbasedataid_id", unit3);
        tpl.getDynamicObjectCollection("taxtasktplunitent").addNew().set("taxunit", unit3);
        save(tpl);
        // unit2 is disabled and unit3 taken by a manual task below, which leaves unit1 alone in
        // the created task.
        disable("hbss_taxunit", unit2);
        insert("itc_taxtask", "taxperiod", lastMonth, "name", new LocaleString("手工任务"));
        DynamicObject taken = tasks()[0];
        taken.getDynamicObjectCollection("taxtaskunitentry").addNew().set("taxunit", unit3);
        ObjectStore.save(new DynamicObject[]{taken});

        run();

        // Index 1 is the created task, because the manual task was inserted first.
        DynamicObject created = tasks()[1];
        assertEquals(List.of(unit1), ids(created, "taxtaskunitentry", "taxunit"));
        assertEquals(List.of(unit1), ids(created, "taxunitcol", "fbasedataid_id"));
        List<String> logs = logs();
        // Sorted because the two warning logs are not asserted in any order.
        logs.sort(null);
        assertEquals(List.of("1 创建个税任务成功，部分纳税单位已经存在于其他个税任务。 创建个税任务成功，部分纳税单位已经存在于其他个税任务，未加入当前个税任务：U3单位三",
                "1 创建个税任务成功，部分纳税单位已经被禁用。 创建个税任务成功，部分纳税单位已经被禁用，未加入当前个税任务：U2单位二"), logs);
    }

    @Test
    void taskNamesAreNumberedAfterTheExistingOnesOfTheSamePrefix() throws Exception {
        String prefix = "模板_" + TODAY.minusMonths(1).toString().substring(0, 7).replace("-", "");
        // Suffixes are compared as numbers: 12 is the largest, so 13 is expected. A string
        // comparison would pick 0009 and give 0010.
        for (String suffix : new String[]{"_0001", "_00012", "_0009"}) {
            insert("itc_taxtask", "name", new LocaleString(prefix + suffix));
        }
        save(template("模板"));

        run();

        DynamicObject[] tasks = tasks();
        assertEquals(prefix + "_00013", tasks[tasks.length - 1].getString("name"));
        // The inserted tasks have names only, so the created task's number is still expected to be
        // GSRW0001.
        assertTrue(new HRBaseServiceHelper("itc_taxtask").query("", new QFilter[]{new QFilter("number", "=", "GSRW0001")}).length == 1);
    }

    @Test
    void taskNamesStartAtOneWhenNoExistingOneOfThePrefixEndsInANumber() throws Exception {
        String prefix = "模板_" + TODAY.minusMonths(1).toString().substring(0, 7).replace("-", "");
        // The suffix ends in text rather than digits, so numbering is expected to start at 0001.
        insert("itc_taxtask", "name", new LocaleString(prefix + "_0001_旧"));
        save(template("模板"));

        run();

        DynamicObject[] tasks = tasks();
        assertEquals(prefix + "_0001", tasks[tasks.length - 1].getString("name"));
    }

    @Test
    void aTemplateWithoutAVersionEffectiveTodayFailsTheRun() {
        DynamicObject tpl = template("模板");
        // Effective only from tomorrow, so no template version covers today; the run is expected
        // to throw, mark the sch_task F and create nothing.
        tpl.set("bsed", day(TODAY.plusDays(1)));
        save(tpl);

        assertThrows(KDBizException.class, this::run);
        assertEquals("F", new HRBaseServiceHelper("sch_task").query("", null)[0].getString("status"));
        assertEquals(0, tasks().length);
    }
}
