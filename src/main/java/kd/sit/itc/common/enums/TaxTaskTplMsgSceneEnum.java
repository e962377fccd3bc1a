package kd.sit.itc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 个税任务模板生成个税任务的日志场景 (itc_taxtasknewlog): the error code, the overview text and the
 * log status ("1" 成功, "0" 失败). The two "部分纳税单位" scenes are written instead of SUCCESS when
 * the task was created without some of the template's tax units, so they count as success.
 */
public enum TaxTaskTplMsgSceneEnum {
    /** 成功 */
    SUCCESS("0", "创建个税任务成功。", "1"),
    /** 模板未生效、未审核或未启用 */
    TAX_TASK_TPL_STATUS_ERROR("1", "个税任务模板没有生效的版本，或不是已审核且启用的状态。", "0"),
    /** 其他原因失败 */
    OTHER_FAIL("2", "创建个税任务失败。", "0"),
    /** 没有个税期间 */
    PERIODC_ALL_FAIL("3", "创建个税任务失败，没有找到可用的个税期间。", "0"),
    /** 没有创建个税任务的权限 */
    NO_TAX_TASK_CREAT_PERMISSION_FAIL("4", "创建个税任务失败，没有创建个税任务的权限。", "0"),
    /** 没有纳税单位的权限 */
    TAX_UNIT_PERM_FAIL("5", "创建个税任务失败，没有部分纳税单位的权限。", "0"),
    /** 纳税单位都已存在于其他个税任务 */
    UNAVAILABLE_TAXUNIT_FAIL("6", "创建个税任务失败，纳税单位在当前个税期间都已存在于其他个税任务。", "0"),
    /** 纳税单位都已被禁用 */
    TAX_UNIT_UNENABLE_FAIL("7", "创建个税任务失败，纳税单位都已被禁用。", "0"),
    /** 部分纳税单位已被禁用 */
    SMOE_TAXUNIT_UNENABLE_FAIL("8", "创建个税任务成功，部分纳税单位已经被禁用。", "1"),
    /** 部分纳税单位已存在于其他个税任务 */
    SOME_TAX_UNIT_UNAVAILABLE_FAIL("9", "创建个税任务成功，部分纳税单位已经存在于其他个税任务。", "1"),
    /** 没有可用的纳税单位 */
    ALL_TAX_UNIT_UNAVAILABLE("10", "创建个税任务失败，没有可用的纳税单位。", "0"),
    /** 个税种类不可用 */
    TAX_CATEGORY_UNAVAILABLE_FAIL("11", "创建个税任务失败，个税种类不是可用状态。", "0"),
    /** 计算规则不可用 */
    CALRULE_UNAVAILABLE_FAIL("12", "创建个税任务失败，个税计算规则不是可用状态。", "0"),
    /** 计算规则不唯一 */
    CALRULE_NOT_UNIQUE_FAIL("13", "创建个税任务失败，个税计算规则不唯一。", "0"),
    /** 汇率日期内没有有效的汇率表 */
    FOREIGN_CURRENCY_RATE_DATE_FAIL("14", "创建个税任务失败，币种在汇率日期内没有有效的汇率表。", "0"),
    /** 获取个税任务编码失败 */
    OBTAIN_TAX_TASK_NUMBER_FAIL("15", "创建个税任务失败，没有获取到个税任务编码。", "0");

    private final String code;
    private final String desc;
    private final String state;

    TaxTaskTplMsgSceneEnum(String code, String desc, String state) {
        this.code = code;
        this.desc = desc;
        this.state = state;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, "TaxTaskTplMsgSceneEnum_" + code, "sit-itc-common");
    }

    public String getState() {
        return state;
    }
}
