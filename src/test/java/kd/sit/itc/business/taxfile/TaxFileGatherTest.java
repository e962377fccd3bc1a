/*
 * Checks that gathering extra information for payroll-side tax files copies each file's contact
 * fields, which carry a _tc suffix, onto a contact record that is stored in the operation context
 * and keyed by file. A file that already has an audited current contact record gets that record
 * updated. A file without one gets a new record pointing at it, and a file with no contact values
 * gets no record. setUp rebuilds the store and adds a province with a city under it, and their ids
 * serve as the address values.
 */
package kd.sit.itc.business.taxfile;

import static kd.sit.itc.business.TestData.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.TestData;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BatchResult;

class TaxFileGatherTest {

    private long guangdong;
    private long shenzhen;

    @BeforeEach
    void setUp() {
        TestData.freshStore();
        guangdong = insert("bd_admindivision", "number", "44", "level", 1);
        shenzhen = insert("bd_admindivision", "number", "4403", "level", 2, "parent", guangdong);
    }

    /** A tax file as the payroll side hands it in, with its contact fields suffixed _tc. */
    private static DynamicObject swcTaxFile(long id, Long address, Long city) {
        // Each file starts empty from the test_swctaxfile form and gets boid equal to id, so the
        // map key 900 below matches either of them.
        DynamicObject file = new HRBaseServiceHelper("test_swctaxfile").generateEmptyDynamicObject();
        file.set("id", id);
        file.set("boid", id);
        file.set("address_tc", address);
        file.set("addresscity_tc", city);
        return file;
    }

    @Test
    void copiesSuffixedFieldsOntoTheFilesContactRecordsFoundOrCreated() {
        long known = insert("itc_taxfile", "status", "C");
        long record = insert("itc_taxcontact", "taxfile", known, "status", "C", "iscurrentversion", "1", "addresscity", guangdong);
        // A second current contact of the same file has status E, and the found id shows that only
        // the status C record is picked up.
        insert("itc_taxcontact", "taxfile", known, "status", "E", "iscurrentversion", "1");
        DynamicObject knownFile = swcTaxFile(known, guangdong, null);
        DynamicObject newFile = swcTaxFile(900L, guangdong, shenzhen);
        // Every contact value is null, so no contact is made for 901 and the map holds two
        // entries, yet the file still appears among the successes.
        DynamicObject blankFile = swcTaxFile(901L, null, null);
        TaxFileOpContext context = new TaxFileOpContext();

        BatchResult<DynamicObject> result = TaxFileServiceHelper.gatherExtraInfo(Arrays.asList(knownFile, newFile, blankFile), context);

        assertEquals(Arrays.asList(knownFile, newFile, blankFile), result.getSuccessResult());
        Map<Long, DynamicObject> contacts = context.getInfo("itc_taxcontact");
        assertEquals(2, contacts.size());
        DynamicObject found = contacts.get(known);
        assertEquals(record, found.getLong("id"));
        assertEquals(guangdong, found.getLong("address"));
        // The file's addresscity_tc is null, and the record keeps the guangdong city it was
        // inserted with, so a null value does not clear a field.
        assertEquals(guangdong, found.getLong("addresscity"));
        DynamicObject created = contacts.get(900L);
        assertNotEquals(0L, created.getLong("id"));
        assertEquals(900L, created.getLong("taxfile.id"));
        assertEquals(shenzhen, created.getLong("addresscity"));
        // None of the files carries bank card fields, so no bank card map is put into the context
        // at all.
        assertNull(context.getInfo("itc_bankcard"));
    }
}
