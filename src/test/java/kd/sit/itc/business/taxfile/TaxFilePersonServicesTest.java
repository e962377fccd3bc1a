/*
 * Exercises the tax file services that act on persons: working out whose licences may be released,
 * asking the person licence service for licences, and deleting all tax files of given persons. The
 * licence service refuses every request here, so a KDBizException marks a call that reached it,
 * and a quiet return marks a call that was filtered out first. Deletion runs while a different
 * user holds the mutex lock on one file. The request context is switched to that user to take the
 * lock and to give it back.
 */
package kd.sit.itc.business.taxfile;

import static kd.sit.itc.business.TestData.insert;
import static kd.sit.itc.business.TestData.load;
import static kd.sit.itc.business.taxfile.TaxFileServiceHelperTest.taxFile;
import static kd.sit.itc.business.taxtask.TaxDataBasicFixture.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.sit.itc.business.TestData;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;

class TaxFilePersonServicesTest {

    @BeforeEach
    void setUp() {
        TestData.freshStore();
    }

    /**
     * A current person row whose personindexid is the pid that getReleasePids reports.
     */
    private static long person(long pid) {
        return insert("hrpi_person", "personindexid", pid, "iscurrentversion", "1");
    }

    @Test
    void licencesAreAskedForOnlyForPersonsWhoNeedThemAndTheServiceRefuses() {
        long keeper = person(11L);
        long leaver = person(12L);
        long kept = taxFile(keeper, "number", "F1", "taxstatus", "0");
        // The keeper's non-current version starts tomorrow, so kept yields no pid to release,
        // while the leaver's last other version began in 2020, so left yields pid 12.
        taxFile(keeper, "number", "F9", "iscurrentversion", "0", "datastatus", "0", "bsed", new Date(System.currentTimeMillis() + 86400000L));
        long left = taxFile(leaver, "number", "F2", "taxstatus", "0");
        taxFile(leaver, "number", "F8", "iscurrentversion", "0", "datastatus", "0", "bsed", day("2020-01-01"));
        long draft = taxFile(leaver, "number", "F3", "status", "A");
        long abroad = taxFile(leaver, "number", "F4", "taxregion", 7L);

        assertEquals(List.of(), TaxFileServiceHelper.getReleasePids(List.of(kept), TaxFileServiceHelperTest.CHINA));
        assertEquals(List.of(12L), TaxFileServiceHelper.getReleasePids(List.of(left), TaxFileServiceHelperTest.CHINA));
        TaxFileServiceHelper.releasePersonCert(List.of(kept));
        // Releasing for kept reaches no service because it has no pid to release, and abroad lies
        // in tax region 7 rather than CHINA, so neither call throws; the unaudited draft file
        // returns null.
        TaxFileServiceHelper.applyPersonCert(List.of(abroad));
        assertNull(TaxFileServiceHelper.verifyCertForTaxFile(List.of(draft)));
        KDBizException refused = assertThrows(KDBizException.class, () -> TaxFileServiceHelper.calEffectingTaxFileCertByTaxFileId(List.of(left)));
        assertTrue(refused.getMessage().startsWith("The person licence service refused"), refused.getMessage());
        assertThrows(KDBizException.class, () -> TaxFileServiceHelper.applyPersonCert(List.of(left)));
        assertThrows(KDBizException.class, () -> TaxFileServiceHelper.verifyCertForTaxFile(List.of(left)));
        // stopped points at the keeper's file, and normal points at a fresh audited file of the
        // leaver.
        long stopped = insert("itc_taxdatabasic", "taxfile", kept);
        long normal = insert("itc_taxdatabasic", "taxfile", taxFile(leaver));
        BillList list = new BillList(null, "itc_taxdatabasic");
        // With false only the given ids are checked, and stopped's file passes without a refused
        // call.
        assertNull(TaxFileServiceHelper.verifyCertForTaxFileFromBasic(list, false, List.of(stopped)));
        list.generalFilterParameter().getQFilters().add(new QFilter("id", "in", List.of(stopped, normal)));
        // With true the ids argument is null and the rows come from the list's filter, which now
        // includes normal, so the refused service call throws.
        assertThrows(KDBizException.class, () -> TaxFileServiceHelper.verifyCertForTaxFileFromBasic(list, true, null));
    }

    @Test
    void deletesThePersonsFilesExceptThoseSomeoneElseIsWorkingOn() {
        long free = person(1L);
        long busy = person(2L);
        long freeFile = taxFile(free, "number", "F1");
        long busyFile = taxFile(busy, "number", "F2");
        long other = insert("bos_user", "name", "王五");
        // The lock is taken as the other user, whose name the failure message quotes, and the
        // context is cleared before the deletion so the caller is not the lock holder.
        RequestContext.set(new RequestContext(String.valueOf(other)));
        MutexServiceHelper.require("itc_taxfile", String.valueOf(busyFile), "donothing_delete");
        RequestContext.set(null);
        try {
            Map<String, Object> result = TaxFileServiceHelper.deleteTaxFileByPersonIds(Map.of("personIds", List.of(free, busy)));

            // One busy file turns the whole reply into code 500 while the free file is still
            // deleted, and failInfo maps the busy person's id to its messages.
            assertEquals(500, result.get("code"));
            assertEquals(Map.of(busy, List.of("王五正在编辑F2，当前无法删除/废弃。")), result.get("failInfo"));
            assertNull(load("itc_taxfile", freeFile));
            assertNotNull(load("itc_taxfile", busyFile));
            // The deletion's own lock on the free file is no longer held afterwards.
            assertFalse(MutexServiceHelper.getMutexLockInfo("itc_taxfile", String.valueOf(freeFile), "donothing_delete").isSuccess());
        } finally {
            // The lock is released under the same user that took it, inside finally, so no lock is
            // left behind even when an assertion fails.
            RequestContext.set(new RequestContext(String.valueOf(other)));
            MutexServiceHelper.release("itc_taxfile", String.valueOf(busyFile), "donothing_delete");
            RequestContext.set(null);
        }
        // The free person now has no files, and the reply is plain success with code 200; a map
        // without personIds gets a parameter error message instead.
        Map<String, Object> none = TaxFileServiceHelper.deleteTaxFileByPersonIds(Map.of("personIds", List.of(free)));
        assertEquals(Map.of("success", true, "code", 200, "message", "success"), none);
        assertEquals("参数错误。", TaxFileServiceHelper.deleteTaxFileByPersonIds(new HashMap<>()).get("message"));
    }
}
