package kd.sit.itc.business.taxfile;

import static kd.sit.itc.business.TestData.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ObjectStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.TestData;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;

class TaxFileFormTest {

    /** A form as the host hands it in: its data, page cache, controls and open child pages; it records what it is told to show. */
    static final class FakeView implements IFormView {
        /**
         * The form's data is an empty `itc_taxcontact` object; tests set address fields on it
         * directly.
         */
        final DynamicObject data = new HRBaseServiceHelper("itc_taxcontact").generateEmptyDynamicObject();
        final PageCache cache = new PageCache(UUID.randomUUID().toString());
        final Map<String, Object> controls = new HashMap<>();
        final Map<String, IFormView> pages = new HashMap<>();
        /**
         * Messages, show parameters and "updated key" markers in call order.
         */
        final List<Object> shown = new ArrayList<>();

        public IPageCache getPageCache() {
            return cache;
        }

        public IDataModel getModel() {
            // The lambda makes `data` the model's data object.
            return () -> data;
        }

        @SuppressWarnings("unchecked")
        public <T> T getControl(String key) {
            return (T) controls.get(key);
        }

        public IFormView getViewNoPlugin(String pageId) {
            return pages.get(pageId);
        }

        public void showErrorNotification(String message) {
            shown.add(message);
        }

        public void showTipNotification(String message) {
            shown.add(message);
        }

        public void showForm(FormShowParameter parameter) {
            shown.add(parameter);
        }

        public void updateView(String key) {
            shown.add("updated " + key);
        }
    }

    private final FakeView view = new FakeView();

    @BeforeEach
    void setUp() {
        TestData.freshStore();
    }

    /**
     * Every division belongs to `TaxFileServiceHelperTest.CHINA`, the country the picker is later
     * expected to pass.
     */
    private static long division(int level, long parent, String enable) {
        return insert("bd_admindivision", "level", level, "parent", parent, "enable", enable, "country", TaxFileServiceHelperTest.CHINA);
    }

    @Test
    void thePickerListsTheEnabledDivisionsUnderTheChosenParentOnly() {
        long guangdong = division(1, 0L, "1");
        long shanghai = division(1, 0L, "1");
        long shenzhen = division(2, guangdong, "1");
        // Under guangdong one child is disabled, shanghai's child has another parent, and the
        // level-3 division sits under shenzhen; none of these may be listed.
        division(2, guangdong, "0");
        division(2, shanghai, "1");
        division(3, shenzhen, "1");
        view.data.set("address", guangdong);
        ListShowParameter picker = new ListShowParameter();

        // A county needs a city first; with none chosen the check fails and its message becomes
        // `shown[0]`.
        assertFalse(TaxFileServiceHelper.validateAdmindivisionIsEmpty("addresscounty", view));
        assertEquals(List.of("请先选择联系地址（市）。"), view.shown);
        assertTrue(TaxFileServiceHelper.validateAdmindivisionIsEmpty("addresscity", view));
        TaxFileServiceHelper.openAdmindivision(new BeforeF7SelectEvent(picker), view, "addresscity");

        assertEquals("bd_admindivision", picker.getBillFormId());
        assertEquals(TaxFileServiceHelperTest.CHINA, picker.getCustomParams().get("countryId"));
        QFilter filter = picker.getListFilterParameter().getFilter();
        // The picker's filter is run against the store to see exactly which divisions it admits.
        List<Long> listed = Arrays.stream(ObjectStore.query("bd_admindivision", new QFilter[]{filter}, null, -1))
                .map(row -> row.getLong("id")).collect(Collectors.toList());
        assertEquals(List.of(shenzhen), listed);
        // Opening the picker shows it, so it lands at `shown[1]`.
        assertSame(picker, view.shown.get(1));
        assertTrue(TaxFileServiceHelper.validateIsBelongToChina("address", TaxFileServiceHelperTest.CHINA));
        assertFalse(TaxFileServiceHelper.validateIsBelongToChina("addresscity", TaxFileServiceHelperTest.CHINA));
        // Registered residence has no province yet, so the city check fails and adds `shown[2]`;
        // it passes once a province is set.
        assertFalse(TaxFileServiceHelper.validateAdmindivisionIsEmpty("regpermrescity", view));
        assertEquals("请先选择户籍所在地（省）。", view.shown.get(2));
        view.data.set("regpermres", guangdong);
        assertTrue(TaxFileServiceHelper.validateAdmindivisionIsEmpty("regpermrescity", view));
    }

    @Test
    void findsTheOpenChildPagesAndMakesTheDateMandatoryByEmployeeType() {
        FakeView child = new FakeView();
        // Page ids are read from the cache's JSON; "p2" has no open page, so only "bankcard" is
        // returned.
        view.cache.put("pageids", "{\"bankcard\": \"p1\", \"contact\": \"p2\"}");
        view.pages.put("p1", child);
        DateEdit date = new DateEdit("entrydate");
        view.controls.put("entrydate", date);
        DynamicObject empType = new DynamicObject(new DynamicObjectType("hbss_emptype", "basedata", "t_hbss_emptype", null));

        assertEquals(Map.of("bankcard", child), TaxFileServiceHelper.getChildFormView(view));
        // Id 1040 makes the date mandatory and 1050 does not. Each call ends with `updateView`, so
        // the second call's marker is `shown[1]`.
        empType.set("id", 1040L);
        TaxFileServiceHelper.updateMustInput(empType, "entrydate", view);
        assertTrue(date.isMustInput());
        empType.set("id", 1050L);
        TaxFileServiceHelper.updateMustInput(empType, "entrydate", view);
        assertFalse(date.isMustInput());
        assertEquals("updated entrydate", view.shown.get(1));
    }

    @Test
    void tellsWhoIsEditingALockedRecord() {
        long file = TaxFileServiceHelperTest.taxFile(1L);
        long card = insert("itc_bankcard", "taxfile", file, "status", "C", "iscurrentversion", "1");
        long editor = insert("bos_user", "name", "李四");
        // File 2 has no bank card record, so the lock check reports that no data was found.
        assertEquals("data is null", TaxFileServiceHelper.muTextLock(TaxFileServiceHelperTest.taxFile(2L), "itc_bankcard").getMessage());
        // File 1's card exists but is not locked, so the lock check does not succeed.
        assertFalse(TaxFileServiceHelper.muTextLock(file, "itc_bankcard").isSuccess());
        // Running as `editor` makes `require` take the lock in that user's name; the `finally`
        // block releases it and clears the context for later tests.
        RequestContext.set(new RequestContext(String.valueOf(editor)));
        try {
            MutexServiceHelper.require("itc_bankcard", String.valueOf(card), "modify");
            BaseResult<MutexLockInfo> lock = TaxFileServiceHelper.muTextLock(file, "itc_bankcard");

            TaxFileServiceHelper.showMutexNotification(view, lock.getData());
            // A holder inserted without a name gets the general message instead of one naming the
            // editor.
            TaxFileServiceHelper.showMutexNotification(view, new MutexLockInfo("itc_bankcard", "1", "modify", String.valueOf(insert("bos_user"))));

            assertEquals(List.of("李四正在编辑该记录，当前无法进行修改。", "网络互斥检测出有人正在编辑该记录，当前无法进行修改。"), view.shown);
        } finally {
            MutexServiceHelper.release("itc_bankcard", String.valueOf(card), "modify");
            RequestContext.set(null);
        }
    }
}
