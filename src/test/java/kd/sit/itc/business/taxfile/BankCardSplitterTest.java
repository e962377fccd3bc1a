/*
 * Tests `BankCardSplitter.split`, which matches each bill's entered card number against the
 * person's current bank cards. Matching bills and bills with no card entry are returned as
 * successes in input order. A missing, deleted or duplicated card fails its bill with a message.
 * For each matched bill a bank card record keyed by tax file id is put in the context under
 * "itc_bankcard", reusing the file's existing record when there is one.
 */
package kd.sit.itc.business.taxfile;

import static kd.sit.itc.business.TestData.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.TestData;
import kd.sit.itc.business.taxfile.impl.splitter.BankCardSplitter;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.ResultItem;

class BankCardSplitterTest {

    /**
     * Single level-1 division set on every bank; a matched record must carry it as its province.
     */
    private long province;

    @BeforeEach
    void setUp() {
        TestData.freshStore();
        province = insert("bd_admindivision", "number", "44", "level", 1);
    }

    private long person(String number) {
        return insert("hrpi_person", "number", number, "iscurrentversion", "1");
    }

    /**
     * Each card gets its own bank in `province`. `sourceVid` becomes the card's `sourcevid`, and
     * `isDelete` "1" marks the card deleted.
     */
    private long card(long person, String cardNumber, long sourceVid, String isDelete) {
        long bank = insert("bd_bebank", "province", province);
        return insert("hrpi_perbankcard", "person", person, "bankcardnum", cardNumber, "status", "C", "enable", "1",
                "isdelete", isDelete, "iscurrentversion", "1", "sourcevid", sourceVid, "bankdeposit", bank);
    }

    private static long taxFile() {
        long id = insert("itc_taxfile", "status", "C", "iscurrentversion", "1");
        DynamicObject file = TestData.load("itc_taxfile", id);
        // `boid` is set to the id after insert, because the id exists only then and bills point at
        // files through `boid`.
        file.set("boid", id);
        new HRBaseServiceHelper("itc_taxfile").updateOne(file);
        return id;
    }

    private static DynamicObject bill(long taxFile, long person, String cardNumber) {
        DynamicObject bill = new HRBaseServiceHelper("test_taxfilebill").generateEmptyDynamicObject();
        bill.set("boid", taxFile);
        bill.set("person", person);
        // With a null card number the bill has no bank card entry; such a bill passes and adds no
        // record.
        if (cardNumber != null) {
            bill.getDynamicObjectCollection("itc_bankcard").addNew().set("bankcardnum", cardNumber);
        }
        return bill;
    }

    @Test
    void bindsTheMatchingCardToTheFilesBankCardRecordAndReportsBillsWithoutOne() {
        long alice = person("A001");
        long bob = person("B001");
        long carol = person("C001");
        // `sourcevid` 77 must reappear as the record's `perbankcardvid`.
        long aliceCard = card(alice, "6222", 77L, "0");
        // A deleted card cannot be matched, so bob's bill fails with the card-unavailable message.
        card(bob, "9999", 0L, "1");
        card(carol, "5555", 0L, "0");
        // Two identical cards for one number make carol's bill fail with the several-cards
        // message.
        card(carol, "5555", 0L, "0");
        long aliceFile = taxFile();
        // An existing record on alice's file is reused: its id and `bankcardnum` "old" stay, while
        // the card link, version and province are filled in.
        long kept = insert("itc_bankcard", "taxfile", aliceFile, "status", "C", "iscurrentversion", "1", "bankcardnum", "old");
        long daveFile = taxFile();
        long dave = person("D001");
        card(dave, "1234", 0L, "0");
        DynamicObject aliceBill = bill(aliceFile, alice, "6222");
        DynamicObject bobBill = bill(taxFile(), bob, "9999");
        DynamicObject carolBill = bill(taxFile(), carol, "5555");
        DynamicObject noCardBill = bill(taxFile(), alice, null);
        DynamicObject daveBill = bill(daveFile, dave, "1234");
        TaxFileOpContext context = new TaxFileOpContext();

        BatchResult<DynamicObject> result = new BankCardSplitter()
                .split(Arrays.asList(aliceBill, bobBill, carolBill, noCardBill, daveBill), context);

        assertEquals(Arrays.asList(aliceBill, noCardBill, daveBill), result.getSuccessResult());
        Map<DynamicObject, String> failed = result.getFailResultOriginal().stream()
                .collect(Collectors.toMap(ResultItem::getData, ResultItem::getMessage));
        assertEquals("个税人员“B001”银行账号为“9999”的银行卡不存在或不可用。", failed.get(bobBill));
        assertEquals("个税人员“C001”存在多张银行账号为“5555”的银行卡。", failed.get(carolBill));
        Map<Long, DynamicObject> records = context.getInfo("itc_bankcard");
        DynamicObject aliceRecord = records.get(aliceFile);
        assertEquals(kept, aliceRecord.getLong("id"));
        assertEquals(aliceCard, aliceRecord.getLong("perbankcard.id"));
        assertEquals(77L, aliceRecord.getLong("perbankcardvid"));
        assertEquals(province, aliceRecord.getLong("province"));
        assertEquals("old", aliceRecord.getString("bankcardnum"));
        DynamicObject daveRecord = records.get(daveFile);
        // dave's file had no record, so a new one with a nonzero id is made and linked to the file
        // and its person.
        assertNotEquals(0L, daveRecord.getLong("id"));
        assertEquals(daveFile, daveRecord.getLong("taxfile.id"));
        assertEquals(dave, daveRecord.getLong("taxfile.person.id"));
        // Only the two matched bills produce records; the no-card bill adds none.
        assertEquals(2, records.size());
    }
}
