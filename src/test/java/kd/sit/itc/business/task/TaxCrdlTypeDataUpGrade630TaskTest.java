/*
 * Runs the credential type upgrade task and checks three effects. A tax credential type is created
 * for an HR credential type that has none, each tax file gets the type matching its credential
 * type and nationality, and each overseas person gets the type matching the nationality of its
 * file version at its bsed. The setup holds two HR credential types, a passport type for any
 * nationality (nationalitytype 0) and a passport type for NATION_A only (nationalitytype 1). A run
 * that ends, even with rows left unmatched, disables the schedule and job; a run that throws keeps
 * them enabled.
 */
package kd.sit.itc.business.task;

import static kd.sit.itc.business.TestData.insert;
import static kd.sit.itc.business.TestData.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.executor.TaskLauncher;
import kd.sit.itc.business.TestData;

class TaxCrdlTypeDataUpGrade630TaskTest {

    private static final long CHINA = 1000001L;
    private static final long PASSPORT = 1020L;
    private static final long IDCARD = 1010L;
    private static final long NATION_A = 86L;
    private static final long NATION_B = 99L;

    private long schedule;
    private long anyPassport;
    private long passportOfA;
    private Date longAgo;

    @BeforeEach
    void setUp() {
        TestData.freshStore();
        schedule = TestData.enabledSchedule();
        longAgo = day("2020-01-01");
        // Inserted with an explicit id, so the tax credential type created for IDCARD is expected
        // under that same id.
        insert("hbss_credentialstype", "id", PASSPORT, "number", "passport", "name", "护照", "status", "C");
        insert("hbss_credentialstype", "id", IDCARD, "number", "idcard", "name", "身份证", "status", "C");
        anyPassport = insert("sitbs_taxcrdltype", "number", "P0", "credentialstype", PASSPORT, "nationalitytype", "0", "apprelatecountry", CHINA);
        passportOfA = insert("sitbs_taxcrdltype", "number", "PA", "credentialstype", PASSPORT, "nationalitytype", "1", "nationality", NATION_A, "apprelatecountry", CHINA);
    }

    private static Date day(String day) {
        return new Date(Timestamp.valueOf(day + " 00:00:00").getTime());
    }

    /**
     * A current tax file that is its own business object (boid equal to its id), with the given HR
     * credential type and nationality.
     */
    private static long taxFile(long hrCredentialsType, long nationality) {
        long percre = insert("hrpi_percre", "credentialstype", hrCredentialsType);
        long nontsprop = insert("hrpi_pernontsprop", "nationality", nationality);
        long id = insert("itc_taxfile", "percre", percre, "pernontsprop", nontsprop, "status", "C", "datastatus", "1");
        DynamicObject file = load("itc_taxfile", id);
        file.set("boid", id);
        kd.bos.orm.ObjectStore.save(new DynamicObject[]{file});
        return id;
    }

    /**
     * A further version row for the file boid, effective from bsed to bsled, with its own
     * nationality.
     */
    private static void version(long boid, String bsed, String bsled, long nationality) {
        long nontsprop = insert("hrpi_pernontsprop", "nationality", nationality);
        insert("itc_taxfile", "boid", boid, "pernontsprop", nontsprop, "bsed", day(bsed), "bsled", day(bsled), "status", "C", "datastatus", "1");
    }

    private void run() throws Exception {
        TaskLauncher.run(TaxCrdlTypeDataUpGrade630Task.class.getName(), schedule, Collections.emptyMap());
    }

    @Test
    void createsMissingTypesAndFillsTaxFilesAndOverseasPersons() throws Exception {
        long passportFileOfA = taxFile(PASSPORT, NATION_A);
        long passportFileOfB = taxFile(PASSPORT, NATION_B);
        long idCardFile = taxFile(IDCARD, NATION_A);
        // This person's bsed falls inside the second version added below, whose nationality is
        // NATION_A, so the specific passport type is expected.
        long person = insert("itc_overseasperson", "otheridtype", PASSPORT, "taxfile", passportFileOfA, "bsed", day("2024-06-01"), "modifytime", longAgo);
        version(passportFileOfA, "2023-01-01", "2023-12-31", NATION_B);
        version(passportFileOfA, "2024-01-01", "2024-12-31", NATION_A);

        run();

        DynamicObject created = load("sitbs_taxcrdltype", IDCARD);
        assertEquals("idcard", created.getString("number"));
        assertEquals(IDCARD, created.getLong("credentialstype.id"));
        assertEquals("0", created.getString("nationalitytype"));
        // NATION_A matches the specific type, NATION_B falls back to the type for any nationality,
        // and the ID card file gets the newly created type.
        assertEquals(passportOfA, load("itc_taxfile", passportFileOfA).getLong("taxcrdltype"));
        assertEquals(anyPassport, load("itc_taxfile", passportFileOfB).getLong("taxcrdltype"));
        assertEquals(IDCARD, load("itc_taxfile", idCardFile).getLong("taxcrdltype"));
        DynamicObject overseas = load("itc_overseasperson", person);
        assertEquals(passportOfA, overseas.getLong("otheridtype"));
        // The update is also expected to refresh modifytime.
        assertTrue(overseas.getDate("modifytime").after(longAgo));
        assertTrue(TestData.scheduleAndJobDisabled(schedule));
    }

    @Test
    void overseasPersonTakesTheNationalityOfTheNearestVersionWhenNoneCoversItsDate() throws Exception {
        long file = taxFile(PASSPORT, NATION_B);
        long person = insert("itc_overseasperson", "otheridtype", PASSPORT, "taxfile", file, "bsed", day("2022-06-01"), "modifytime", longAgo);
        // Versions are added out of date order. The bsed lies half a year before the version added
        // next and years before this one, so the NATION_A of the nearer version is expected to
        // win.
        version(file, "2025-01-01", "2025-12-31", NATION_B);
        version(file, "2023-01-01", "2023-12-31", NATION_A);

        run();

        assertEquals(passportOfA, load("itc_overseasperson", person).getLong("otheridtype"));
    }

    @Test
    void leavesTaxFilesWithoutAMatchingTypeAndEnds() {
        // Turning the generic passport type into a NATION_A type leaves the NATION_B file with no
        // match; the 20 second limit checks that the run still ends.
        DynamicObject fallback = load("sitbs_taxcrdltype", anyPassport);
        fallback.set("nationalitytype", "1");
        fallback.set("nationality", NATION_A);
        kd.bos.orm.ObjectStore.save(new DynamicObject[]{fallback});
        long unmatched = taxFile(PASSPORT, NATION_B);

        assertTimeoutPreemptively(Duration.ofSeconds(20), this::run);

        assertNull(load("itc_taxfile", unmatched).getDynamicObject("taxcrdltype"));
        assertTrue(TestData.scheduleAndJobDisabled(schedule));
    }

    @Test
    void leavesOverseasPersonsWhoseFilesHaveNoKeptVersionAndEnds() {
        // The file has only its main row and no dated version rows, so the person is expected to
        // keep PASSPORT.
        long file = taxFile(PASSPORT, NATION_A);
        long person = insert("itc_overseasperson", "otheridtype", PASSPORT, "taxfile", file, "bsed", day("2024-06-01"), "modifytime", longAgo);

        assertTimeoutPreemptively(Duration.ofSeconds(20), this::run);

        assertEquals(PASSPORT, load("itc_overseasperson", person).getLong("otheridtype"));
        assertTrue(TestData.scheduleAndJobDisabled(schedule));
    }

    @Test
    void failsAndKeepsItsScheduleWhenOverseasPersonsHaveNoTaxFileVersions() {
        long file = taxFile(PASSPORT, NATION_A);
        DynamicObject main = load("itc_taxfile", file);
        // Datastatus 9 on the file's only row leaves the overseas person with no file version at
        // all; the run is expected to throw and leave the schedule enabled.
        main.set("datastatus", "9");
        kd.bos.orm.ObjectStore.save(new DynamicObject[]{main});
        insert("itc_overseasperson", "otheridtype", PASSPORT, "taxfile", file, "bsed", day("2024-06-01"), "modifytime", longAgo);

        assertThrows(KDBizException.class, this::run);

        assertTrue(TestData.scheduleAndJobEnabled(schedule));
    }
}
