/*
 * Decides which parts of the tax task guide to hide for a given task type: whole tab pages per
 * type, and per page code the buttons and table columns per type. The three lookup tables are
 * filled once in the static block and are only read afterwards. Every lookup returns null when a
 * page or type has no entry, so callers must read null as "hide nothing". The task type comes
 * either from the task resolved for a form view or from a task loaded by id, and is then used as
 * the key into these tables.
 */
package kd.sit.itc.business.taxtaskguide;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * 入口页面任务类型帮助类
 *
 */
public class TaxTaskTypeHelper {
    private static final Log LOGGER = LogFactory.getLog(TaxTaskTypeHelper.class);

    /**
     * Keyed by task type code; the value is the set of tab-page keys hidden for that type. Only
     * two types have entries, so any other type gets null from getHidePages.
     */
    private static final Map<String,Set<String>> TYPE_HIDE_PAGES = Maps.newHashMapWithExpectedSize(3);
    //页面隐藏不显示的按钮
    private static final Map<String,Map<String,Set<String>>> PAGE_HIDE_BTNS = Maps.newHashMapWithExpectedSize(6);
    //表格列隐藏字段
    private static final Map<String,Map<String,Set<String>>> PAGE_HIDE_COLUMNS = Maps.newHashMapWithExpectedSize(6);
    static {
        TYPE_HIDE_PAGES.put(TaxTaskTypeEnum.LOCAL_CAL_SIMPE.getCode(),Sets.newHashSet("step70tabpageap","step80tabpageap"));
        // The second simple type hides one tab more than the first, step60 included.
        TYPE_HIDE_PAGES.put(TaxTaskTypeEnum.LOCAL_CAL_SIMPE_2.getCode(),Sets.newHashSet("step60tabpageap","step70tabpageap","step80tabpageap"));

        // Buttons hidden on the step-2 page, keyed by task type code and holding the button flags
        // of guide operations. For example, LOCAL_CAL hides both the difference-report and
        // feedback buttons, while TAX_IMPORT hides only the difference-report one.
        Map<String,Set<String>> pageHideBtns = Maps.newHashMapWithExpectedSize(3);
        pageHideBtns.put(TaxTaskTypeEnum.TAX_IMPORT.getCode(),Sets.newHashSet(TaxTaskGuideOpEnum.VIEW_DIF_REPORT.getBtnFlag()));
        pageHideBtns.put(TaxTaskTypeEnum.LOCAL_CAL.getCode(),Sets.newHashSet(TaxTaskGuideOpEnum.VIEW_DIF_REPORT.getBtnFlag(),TaxTaskGuideOpEnum.FEEDBACK.getBtnFlag()));
        pageHideBtns.put(TaxTaskTypeEnum.LOCAL_CAL_SIMPE.getCode(),Sets.newHashSet(TaxTaskGuideOpEnum.FEEDBACK.getBtnFlag(),TaxTaskGuideOpEnum.DECLARE.getBtnFlag()));
        PAGE_HIDE_BTNS.put("itc_taxdatastep2",pageHideBtns);

        // On the step-1 page the rollback-lock button is hidden for exactly these three types;
        // every other type keeps it.
        Map<String,Set<String>> step1PageHideBtns = Maps.newHashMapWithExpectedSize(3);
        step1PageHideBtns.put(TaxTaskTypeEnum.TAX_IMPORT.getCode(),Sets.newHashSet("btn_rollbacklock"));
        step1PageHideBtns.put(TaxTaskTypeEnum.LOCAL_CAL.getCode(),Sets.newHashSet("btn_rollbacklock"));
        step1PageHideBtns.put(TaxTaskTypeEnum.LOCAL_CAL_SIMPE.getCode(),Sets.newHashSet("btn_rollbacklock"));
        PAGE_HIDE_BTNS.put("itc_taxdatastep1",step1PageHideBtns);

        // Only LOCAL_CAL_SIMPE hides columns, and only on the step-2 page; the second key is a
        // nested property path, not a plain field.
        Map<String,Set<String>> pageHideCols = Maps.newHashMapWithExpectedSize(3);
        pageHideCols.put(TaxTaskTypeEnum.LOCAL_CAL_SIMPE.getCode(),Sets.newHashSet("reportstatus","reportoprecord.showtime"));
        PAGE_HIDE_COLUMNS.put("itc_taxdatastep2",pageHideCols);
    }

    /**
     * 获取任务类型
     * @param view 页面
     */
    public static String getTaxTaskType(IFormView view) {
        BaseResult<TaxTaskEntity> taxTaskEntityRes = TaxTaskGuideViewHelper.getTaxTask(view);
        TaxTaskEntity taxTaskEntity = taxTaskEntityRes.getData();
        // The type is read straight from the entity held in the view's task result.
        return taxTaskEntity.getTaxTaskType();
    }

    /**
     * 获取类型隐藏的页签
     * @param taxTaskType 任务类型
     * @return 隐藏页签
     */
    public static Set<String> getHidePages(String taxTaskType) {
        // Returns null, not an empty set, for types that hide no tab.
        return TYPE_HIDE_PAGES.get(taxTaskType);
    }

    /**
     * 获取表格列隐藏的字段
     * @return 隐藏字段集合
     */
    public static Set<String> getHideColumns(String pageCode,String taxTaskType) {
        Map<String, Set<String>> pageHideCols = PAGE_HIDE_COLUMNS.get(pageCode);
        // An unknown page returns null before the type is consulted; a known page with an unlisted
        // type also yields null from the inner get.
        if(CollectionUtils.isEmpty(pageHideCols)){
            return null;
        }
        return pageHideCols.get(taxTaskType);
    }

    /**
     * 任务类型对应按钮隐藏
     * @return 隐藏按钮集合
     */
    public static Set<String> getHideBtns(String pageCode,String taxTaskType) {
        Map<String, Set<String>> pageHideBtns = PAGE_HIDE_BTNS.get(pageCode);
        // Same two-level lookup as for columns: page code first, then task type, with null at
        // either miss.
        if(CollectionUtils.isEmpty(pageHideBtns)){
            return null;
        }
        return pageHideBtns.get(taxTaskType);
    }

    /**
     * 获取向导页
     * @param code 任务类型编码
     */
    public static String getGuidePageByCode(String code) {
        return TaxTaskTypeEnum.getGuidePageByCode(code);
    }
    /**
     * 获取隐藏的页签信息
     * @param taxTaskId 任务id
     * @return 页签code
     */
    public static Set<String> getHidePages(Long taxTaskId){
        BaseResult<TaxTaskEntity> taxTaskRes = TaxTaskServiceHelper.loadTaxTaskEntity(taxTaskId);
        // When the task cannot be loaded, the id is logged and null is returned, the same result
        // as a type with no hidden tabs.
        if (!taxTaskRes.isSuccess()) {
            LOGGER.info("TaxTaskGuidePlugin loadCustomControlMetas taxTaskRes{} is error.", taxTaskId);
            return null;
        }
        return TaxTaskTypeHelper.getHidePages(taxTaskRes.getData().getTaxTaskType());
    }

}
