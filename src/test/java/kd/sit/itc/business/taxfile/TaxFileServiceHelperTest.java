/*
 * Covers the query and validation helpers of the tax file service against a store that is rebuilt
 * before each test. The taxFile helper builds audited, current, valid main files in the CHINA
 * region, and the other test in this package reuses it. The tests seed persons, sub-information
 * records, base data, employment records and tax tasks around those files. Each test states one
 * rule by contrasting rows that differ in a single field, such as status, enable flag, tax region,
 * declare status or start date.
 */
package kd.sit.itc.business.taxfile;

import static kd.sit.itc.business.TestData.insert;
import static kd.sit.itc.business.TestData.load;
import static kd.sit.itc.business.taxtask.TaxDataBasicFixture.LONG_AGO;
import static kd.sit.itc.business.taxtask.TaxDataBasicFixture.activeFile;
import static kd.sit.itc.business.taxtask.TaxDataBasicFixture.basics;
import static kd.sit.itc.business.taxtask.TaxDataBasicFixture.day;
import static kd.sit.itc.business.taxtask.TaxDataBasicFixture.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sit.itc.business.TestData;
import kd.sit.sitbp.common.util.BaseResult;

class TaxFileServiceHelperTest {

    /**
     * Tax region id that taxFile gives every file by default; getReleasePids is also handed it as
     * the region to consider.
     */
    static final long CHINA = 1000001L;

    @BeforeEach
    void setUp() {
        TestData.freshStore();
    }

    /** A main tax file row (boid = id) of the person; nameValues alternate further names and values. */
    static long taxFile(long person, Object... nameValues) {
        // The row is inserted with defaults first and then loaded and saved again, so that boid
        // can be set to the generated id and the name-value pairs can override any default.
        long id = insert("itc_taxfile", "person", person, "status", "C", "iscurrentversion", "1", "datastatus", "1", "taxregion", CHINA,
                "taxstatus", "1");
        DynamicObject file = load("itc_taxfile", id);
        file.set("boid", id);
        // nameValues must have an even length, because an odd count reads one element past the end
        // and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameValues.length; i += 2) {
            file.set((String) nameValues[i], nameValues[i + 1]);
        }
        kd.bos.orm.ObjectStore.save(new DynamicObject[]{file});
        return id;
    }

    private static List<Long> ids(DynamicObject[] rows) {
        // Sorting the ids lets a result be compared with an expected list whatever order the query
        // returns.
        return Arrays.stream(rows).map(row -> row.getLong("id")).sorted().collect(Collectors.toList());
    }

    @Test
    void looksUpFilesAndPersons() {
        long person = insert("hrpi_person", "number", "A001", "personindexid", 55L, "iscurrentversion", "1");
        // A non-current row with the same number and person index; the single-entry maps below
        // show that only the current row counts.
        insert("hrpi_person", "number", "A001", "personindexid", 55L, "iscurrentversion", "0");
        long older = taxFile(person, "bsed", day("2023-01-01"), "number", "F1");
        long latest = taxFile(person, "bsed", day("2024-01-01"), "number", "F2");
        // The 2025 file is passed as the one to exclude and the 2026 file is unaudited, so the
        // 2024 file is expected over the 2023 one.
        long excluded = taxFile(person, "bsed", day("2025-01-01"));
        taxFile(person, "bsed", day("2026-01-01"), "status", "A");
        long abroad = taxFile(person, "taxregion", 7L);
        long contact = insert("itc_taxcontact", "taxfile", latest, "status", "C");

        assertEquals(latest, TaxFileServiceHelper.findLatestOldFileOfPerson(person, excluded).getLong("id"));
        assertNull(TaxFileServiceHelper.findLatestOldFileOfPerson(999L, 0L));
        assertEquals(contact, TaxFileServiceHelper.queryRealteDynamicObject("itc_taxcontact", latest).getLong("id"));
        // abroad lies outside CHINA and is left out, leaving the two dated files, whose person
        // reference resolves to index 55.
        DynamicObject[] persons = TaxFileServiceHelper.findPersonInfo(List.of(older, latest, abroad));
        assertEquals(List.of(older, latest), ids(persons));
        assertEquals(55L, persons[0].getLong("person.personindexid"));
        assertEquals(Map.of(person, 55L), TaxFileServiceHelper.getPersonIdOrPIDs("personindexid", List.of(55L)));
        // A lookup that matches nothing gives null rather than an empty map; by number, an unknown
        // number such as Z999 is simply dropped.
        assertNull(TaxFileServiceHelper.getPersonIdOrPIDs("personindexid", List.of(66L)));
        assertEquals(Map.of("A001", person), TaxFileServiceHelper.getPersonIdOrPIDsByNumber(Set.of("A001", "Z999")));
        assertNull(TaxFileServiceHelper.getPersonIdOrPIDsByNumber(Set.of("Z999")));
    }

    @Test
    void aFileIsBusyWhileOneOfItsTaxTasksIsStillOpen() {
        long file = taxFile(1L);
        // Task status 2 counts as finished and 0 as still open.
        long done = insert("itc_taxtask", "taskstatus", "2");
        long open = insert("itc_taxtask", "taskstatus", "0");
        insert("itc_taxdata", "taxfile", file, "taxtask", done);
        insert("itc_taxdata", "taxfile", file, "taxtask", open);

        // Without a filter the open task makes the file busy; the result is false when the filter
        // limits it to the finished task, and also for a file with no tax data.
        assertTrue(TaxFileServiceHelper.validateTaxDataStatus(file, null));
        assertFalse(TaxFileServiceHelper.validateTaxDataStatus(file, new QFilter("taxtask", "=", done)));
        assertFalse(TaxFileServiceHelper.validateTaxDataStatus(taxFile(2L), null));
    }

    @Test
    void namesTheMandatoryPersonFieldsThatAreNotFilledIn() {
        // The person has no percre, and the message names the credential information as missing.
        DynamicObject person = load("iit_person", insert("iit_person", "name", "张三", "number", "E1", "person", insert("hrpi_person"),
                "pernontsprop", insert("hrpi_pernontsprop")));

        // Mode 0 adds that the person cannot be selected, -1 reports only the gap, and 1 returns
        // an empty string.
        assertEquals("张三（工号E1）的人员信息“证件信息”未维护，无法选中。", TaxFileServiceHelper.validatePersonMustInput(person, "0"));
        assertEquals("张三（工号E1）的人员信息“证件信息”未维护。", TaxFileServiceHelper.validatePersonMustInput(person, "-1"));
        assertEquals("", TaxFileServiceHelper.validatePersonMustInput(person, "1"));
        // Once a credential record is set, the same person passes in mode 0.
        person.set("percre", insert("hrpi_percre"));
        assertEquals("", TaxFileServiceHelper.validatePersonMustInput(person, "0"));
    }

    @Test
    void clearsASubInformationRecordUnlessATaxTaskUsesIt() {
        long file = taxFile(1L);
        // card is used by an undeclared basic record (declarestatus 0) and usedCard by a declared
        // one; further down, draftCard is unaudited and the fourth file's card is submitted with
        // status B.
        long card = insert("itc_bankcard", "taxfile", file, "status", "C");
        long basic = insert("itc_taxdatabasic", "bankcard", card, "srcrefnum", "0", "declarestatus", "0", "status", "C");
        long declared = taxFile(2L);
        long usedCard = insert("itc_bankcard", "taxfile", declared, "status", "C");
        insert("itc_taxdatabasic", "bankcard", usedCard, "srcrefnum", "0", "declarestatus", "1", "status", "C");
        long draft = taxFile(3L);
        long draftCard = insert("itc_bankcard", "taxfile", draft, "status", "A");
        long submitted = taxFile(4L);
        insert("itc_bankcard", "taxfile", submitted, "status", "B");
        long china = insert("bd_country", "name", "中国");
        long chinese = taxFile(5L, "pernontsprop", insert("hrpi_pernontsprop", "nationality", china));
        insert("itc_overseasperson", "taxfile", chinese, "status", "C");

        // An audited card that only an undeclared basic uses is cleared by setting its status to E
        // and zeroing the reference in that basic record.
        assertTrue(TaxFileServiceHelper.deleteTaxFileSubInfo(file, "itc_bankcard", "银行卡").isSuccess());
        assertEquals("E", load("itc_bankcard", card).getString("status"));
        assertEquals(0L, load("itc_taxdatabasic", basic).getLong("bankcard"));
        // A declared reference blocks the clearing and leaves the card audited.
        assertEquals("银行卡已被个税任务引用，不能清空。", TaxFileServiceHelper.deleteTaxFileSubInfo(declared, "itc_bankcard", "银行卡").getMessage());
        assertEquals("C", load("itc_bankcard", usedCard).getString("status"));
        // A draft record is deleted outright instead of being marked.
        assertTrue(TaxFileServiceHelper.deleteTaxFileSubInfo(draft, "itc_bankcard", "银行卡").isSuccess());
        assertNull(load("itc_bankcard", draftCard));
        assertEquals("已提交的数据不可删除。", TaxFileServiceHelper.deleteTaxFileSubInfo(submitted, "itc_bankcard", "银行卡").getMessage());
        // After the first clearing the file has no audited card left, so clearing it again reports
        // that the record may have been deleted.
        assertEquals("当前档案信息可能被删除，请检查。", TaxFileServiceHelper.deleteTaxFileSubInfo(file, "itc_bankcard", "银行卡").getMessage());
        // Nationality is reached through the file's pernontsprop, and a country named 中国 forbids
        // clearing the overseas person information.
        assertEquals("国籍（地区）是中国，不能清空境外人员信息。",
                TaxFileServiceHelper.deleteTaxFileSubInfo(chinese, "itc_overseasperson", "境外人员信息").getMessage());
    }

    @Test
    void importLookUpsAnswerFromEnabledAuditedBaseData() {
        long unit = insert("hbss_taxunit", "number", "U1", "status", "C", "enable", "1");
        // U2 is disabled and C2 is flagged as deleted, and both must stay out of the answers.
        insert("hbss_taxunit", "number", "U2", "status", "C", "enable", "0");
        long card = insert("hrpi_perbankcard", "number", "C1", "status", "C", "enable", "1", "isdelete", "0");
        long deleted = insert("hrpi_perbankcard", "number", "C2", "status", "C", "enable", "1", "isdelete", "1");
        long city = insert("bd_admindivision", "number", "4403", "status", "C", "enable", "1", "level", 2, "fullname", "广东省_深圳市");
        // Cache that the id lookups share, mapping a string to rows by id.
        Map<String, Map<Long, DynamicObject>> cache = new HashMap<>();

        Map<String, Map<String, DynamicObject>> byNumber = TaxFileServiceHelper.getBaseDataMap(List.of("hbss_taxunit"));
        assertEquals(Set.of("U1"), byNumber.get("hbss_taxunit").keySet());
        assertEquals(unit, byNumber.get("hbss_taxunit").get("U1").getLong("id"));
        assertEquals("C1", TaxFileServiceHelper.getBaseDataById("hrpi_perbankcard", card, cache).getString("number"));
        assertNull(TaxFileServiceHelper.getBaseDataById("hrpi_perbankcard", deleted, cache));
        assertEquals("广东省_深圳市", TaxFileServiceHelper.getAreaInfo("bd_admindivision", city, cache).getString("fullname"));
        // The time of day is dropped, which gives the same value as day for that date; text that
        // is not a date gives null.
        assertEquals(day("2024-03-05"), TaxFileServiceHelper.convert("2024-03-05 10:30:00"));
        assertNull(TaxFileServiceHelper.convert("next week"));
    }

    @Test
    void picksTheTaxCredentialTypeOfTheNationalityOrTheGeneralOne() {
        DynamicObject general = load("sitbs_taxcrdltype", insert("sitbs_taxcrdltype", "nationalitytype", "0"));
        DynamicObject ofA = load("sitbs_taxcrdltype", insert("sitbs_taxcrdltype", "nationalitytype", "1", "nationality", 86L));
        // Type 1 offers a general entry and one for nationality 86, while type 2 offers only the
        // entry for 86.
        Map<Long, List<DynamicObject>> byType = Map.of(1L, List.of(general, ofA), 2L, List.of(ofA));

        // A matching nationality wins, otherwise the general entry is used; type 2 has no general
        // entry and still answers with its single entry for 99, and an absent type gives null.
        assertEquals(ofA, TaxFileServiceHelper.getCredentialsType(byType, 1L, 86L));
        assertEquals(general, TaxFileServiceHelper.getCredentialsType(byType, 1L, 99L));
        assertEquals(ofA, TaxFileServiceHelper.getCredentialsType(byType, 2L, 99L));
        assertNull(TaxFileServiceHelper.getCredentialsType(byType, 3L, 86L));
    }

    @Test
    void findsEmploymentRecordsAndPicksTheEffectiveOrLatestOne() {
        long person = insert("hrpi_person", "number", "P1");
        long employee = insert("hrpi_employee", "empnumber", "E1", "person", person, "iscurrentversion", "1", "datastatus", "1", "islatestrecord", "1");
        // Defaults shared by every record: primary, current, valid, businessstatus 0, and the one
        // employee and person.
        Object[] current = {"employee", employee, "person", person, "iscurrentversion", "1", "datastatus", "1", "isprimary", "1", "businessstatus", "0"};
        long old = experience(current, "islatestrecord", "0", "startdate", day("2022-01-01"));
        experience(current, "islatestrecord", "1", "startdate", day("2019-01-01"));
        long latest = experience(current, "islatestrecord", "1", "startdate", day("2021-01-01"));
        experience(current, "isprimary", "0", "startdate", day("2023-01-01"));

        // The non-primary 2023 record is the only one left out of the three found for E1, and E9
        // matches no employee, so it gets no key.
        Map<String, List<DynamicObject>> byNumber = TaxFileServiceHelper.getEmpposorgrelByPersonNumber(Set.of("E1", "E9"));
        assertEquals(Set.of("E1"), byNumber.keySet());
        assertEquals(3, byNumber.get("E1").size());
        assertEquals(Map.of(), TaxFileServiceHelper.getEmpposorgrelByPersonNumber(Set.of()));
        DynamicObject[] experiences = TaxFileServiceHelper.getExperiencesByPersonId(person);
        // Records come out latest start first, so the 2022 record leads even though it is not
        // flagged as the latest record.
        assertEquals(old, experiences[0].getLong("id"));
        // Among the records flagged islatestrecord, the 2021 start beats the 2019 one.
        assertEquals(latest, TaxFileServiceHelper.getLastEmpPosorgrel(Arrays.asList(experiences)).getLong("id"));
        long effective = experience(current, "businessstatus", "1", "startdate", LONG_AGO);
        // The record with businessstatus 1 is chosen even though it starts long before the others.
        assertEquals(effective, TaxFileServiceHelper.getLastEmpPosorgrel(Arrays.asList(TaxFileServiceHelper.getExperiencesByPersonId(person))).getLong("id"));
        assertNull(TaxFileServiceHelper.getLastEmpPosorgrel(List.of()));
    }

    /** An employment record of the person: primary, current and valid unless more says otherwise. */
    private static long experience(Object[] current, Object... more) {
        // more follows current in the pair list, so a name it repeats, such as isprimary, is set
        // after the default.
        return insert("hrpi_empposorgrel", java.util.stream.Stream.concat(Arrays.stream(current), Arrays.stream(more)).toArray());
    }

    @Test
    void initialisesTheTaxDataBasicsOfATaskOrFinishesATaskWithoutFiles() {
        long unit = insert("hbss_taxunit", "number", "U1");
        long taskId = task(unit);
        // Only the first unit gets an active file, with boid 1001.
        activeFile(1001L, unit);
        long empty = task(insert("hbss_taxunit", "number", "U2"));

        TaxFileServiceHelper.initTaxDataBasicData(taskId);
        // The second task's unit has no files at all.
        TaxFileServiceHelper.initTaxDataBasicData(empty);

        assertEquals(1001L, basics(taskId)[0].getLong("taxfileboid"));
        assertEquals("2", load("itc_taxtask", taskId).getString("taskstatus"));
        // A task without files is finished directly and ends with task status 2 and audited status
        // C.
        assertEquals("2", load("itc_taxtask", empty).getString("taskstatus"));
        assertEquals("C", load("itc_taxtask", empty).getString("status"));
    }
}
