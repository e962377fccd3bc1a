/*
 * Checks that syncing tax files for a list of employee numbers points each file at its person's
 * current version and at that person's credential, education and property records. It also checks
 * that persons whose credential type has no tax credential type are reported in errorMap. The
 * expected result code is 206 when some numbers fail, 200 when none fail and 500 when the
 * parameters hold no empnumbers. Each test starts from a fresh store that holds one tax credential
 * type, mapped to PASSPORT.
 */
package kd.sit.itc.business.datasync;

import static kd.sit.itc.business.TestData.insert;
import static kd.sit.itc.business.TestData.load;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ObjectStore;
import kd.sit.itc.business.TestData;

class TaxFileSyncServiceHelperTest {

    private static final long CHINA = 1000001L;
    private static final long PASSPORT = 1020L;
    private static final long IDCARD = 1010L;

    /**
     * Id of the only tax credential type; the E1 file, whose person holds a passport, is expected
     * to point to it.
     */
    private long passportType;

    @BeforeEach
    void setUp() {
        TestData.freshStore();
        passportType = insert("sitbs_taxcrdltype", "credentialstype", PASSPORT, "nationalitytype", "0", "apprelatecountry", CHINA, "enable", "1");
    }

    /** A row that is the business object itself (boid = id) and whose current version is sourcevid. */
    private static long main(String entity, long sourceVid, Object... more) {
        long id = insert(entity, more);
        DynamicObject row = load(entity, id);
        row.set("boid", id);
        row.set("sourcevid", sourceVid);
        ObjectStore.save(new DynamicObject[]{row});
        return id;
    }

    @Test
    void pointsTaxFilesAtThePersonsLatestInformationVersions() {
        // E1's current version is 501, while its file still points at version 400 and holds
        // pertsprop 9; both values are expected to change.
        long person = main("hrpi_person", 501L, "number", "E1", "iscurrentversion", "1");
        long percre = insert("hrpi_percre", "credentialstype", PASSPORT);
        long eduExp = main("hrpi_pereduexp", 0L);
        insert("iit_person", "person", person, "percre", percre, "pereduexp", eduExp, "pernontsprop", insert("hrpi_pernontsprop"));
        long file = insert("itc_taxfile", "person", person, "status", "C", "datastatus", "1", "personversion", 400L, "pertsprop", 9L);
        long other = main("hrpi_person", 0L, "number", "E2", "iscurrentversion", "1");
        // E2 holds an ID card, for which no tax credential type exists, so E2 is expected in the
        // error map.
        insert("iit_person", "person", other, "percre", insert("hrpi_percre", "credentialstype", IDCARD));
        long otherFile = insert("itc_taxfile", "person", other, "status", "C", "datastatus", "2");

        Map<String, Object> result = TaxFileSyncServiceHelper.updateTaxFilePersonVersionInfo(Map.of("empnumbers", List.of("E1", "E2")));

        assertEquals(206, result.get("code"));
        assertEquals(Map.of("E2", "对应的个税证件类型不存在。"), result.get("errorMap"));
        DynamicObject updated = load("itc_taxfile", file);
        assertEquals(501L, updated.getLong("personversion"));
        assertEquals(percre, updated.getLong("percre"));
        assertEquals(passportType, updated.getLong("taxcrdltype"));
        assertEquals(eduExp, updated.getLong("pereduexp"));
        assertEquals(0L, updated.getLong("pertsprop"));
        DynamicObject partly = load("itc_taxfile", otherFile);
        // E2 has sourcevid 0, and its file is expected to take the person id as its version but no
        // credential, because of the error.
        assertEquals(other, partly.getLong("personversion"));
        assertEquals(0L, partly.getLong("percre"));
        // A rerun for E1 alone has no failing number, giving 200; a map without empnumbers gives
        // 500.
        Map<String, Object> again = TaxFileSyncServiceHelper.updateTaxFilePersonVersionInfo(Map.of("empnumbers", List.of("E1")));
        assertEquals(200, again.get("code"));
        assertEquals(500, TaxFileSyncServiceHelper.updateTaxFilePersonVersionInfo(new HashMap<>()).get("code"));
    }
}
