/*
 * Scheduled job that builds one tax task from one tax task template, with each run's outcome
 * recorded as rows in the template's creation log. executeBiz loads the currently effective
 * template version and hands it to doExecute. doExecute runs a fixed chain of checks: template
 * state, user permission, tax period lookup, tax units still free and enabled, tax unit
 * permission, tax category state, calculation rules and exchange-rate tables. Any failing check
 * writes its own log row and stops the chain. Only when every check passes does createTaxTask copy
 * the template into a new task and save it. The run's context and start time are kept in instance
 * fields that every log write reads. When ruleParas carries taxTaskCreateType "CAL", the
 * permission checks are skipped and the saved task ids are passed back through the same ruleParas
 * map.
 */
package kd.sit.itc.business.task;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.lang.STConverter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.itc.business.taxtask.TaxTaskAndTaxTaskTplHelper;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.common.enums.TaxTaskTplMsgSceneEnum;
import kd.sit.sitbp.business.coderule.CodeRuleHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.schedule.SITBizAbstractTask;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.TaxTaskStatusEnum;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.curator.shaded.com.google.common.collect.Lists;

/**
 * <p>个税任务调度任务，每个任务模板生成一个个税任务。</p>
 */
public class TaxTaskNewSheduleTask extends SITBizAbstractTask {
  /**
   * Used for trace and error output only; anything a user should see goes to the log entity
   * through addLongInfo.
   */
  private static Log logger = LogFactory.getLog(TaxTaskNewSheduleTask.class);
  /**
   * The three constants are the values of the template's "schedudateop" field that getPeriodDate
   * switches on to choose which date falls inside the wanted tax period.
   */
  private static final String WHOLE_MONTH = "A";
  private static final String FIRST_HALF_MONTH = "B";
  private static final String LATTER_HALF_MONTH = "C";
  /**
   * Set at the start of executeBiz and read later by the permission checks, the creator fields and
   * setLogDyObjUser, so the private methods work only after executeBiz has stored it.
   */
  private RequestContext requestContext;
  /**
   * Run start time, captured once per executeBiz call; every log row written during the run shares
   * it as "starttime", while "endtime" is taken when each row is written.
   */
  private Date startTime;
  /**
   * Maps a template field (key) to the task field (value) it is copied into by createTaxTask; all
   * names match except the template's "org", which fills the task's "createorg".
   */
  private static final Map<String, String>fieldMap = new HashMap<>();
  static {
    fieldMap.put("org","createorg");
    fieldMap.put("taxtasktype","taxtasktype");
    fieldMap.put("isneeddeclare","isneeddeclare");
    fieldMap.put("isexistforeigncur","isexistforeigncur");
    fieldMap.put("exratetable","exratetable");
    fieldMap.put("enable","enable");
    fieldMap.put("status","status");
  }
  @Override
  protected QFilter buildBizQFilter(RequestContext context, Map<String, Object> ruleParas, long bizObjId) {
    // 查询调度配置为参数bizObjId的、当前历史版本的、已审核、已启用、数据状态为有效的个税任务模板数据。
    QFilter qFilter = new QFilter("schconfig", "=", bizObjId);
    // Combined with the schedule-config match above, this limits the job to audited ("C"), enabled
    // and valid template versions, so each matching template yields one executeBiz call.
    BaseDataHisHelper.addHisCurrFilter(qFilter);
    qFilter.and("status", "=", "C");
    qFilter.and("enable", "=", "1");
    qFilter.and("datastatus", "=", "1");
    return qFilter;
  }

  /**
   * 根据个税任务模板生成个税任务
   * @param bizObjId  个税任务模板ID
   */
  @Override
  public void executeBiz(RequestContext requestCtx, Map<String, Object> ruleParas, Object bizObjId) {
    // A null id ends the run with only a trace message, before any log row is written, because
    // addLongInfo needs a template to attach the row to.
    if (null == bizObjId) {
      logger.error("bizObjId is null...");
      return;
    }
    logger.info("kd.sit.itc.business.task.TaxTaskNewSheduleTask - bizObjId : {}", bizObjId);
    this.requestContext = requestCtx;
    // The start time must be set before any call to addLongInfo, and before getTaxPeriod, which
    // uses it as the reference date for scheduled runs.
    this.startTime = new Date(System.currentTimeMillis());
    // The raw id may arrive as any type, so it is converted to Long first; getTpl then returns
    // only the version effective today, or null.
    DynamicObject tplDy = this.getTpl(BaseDataConverter.convert(bizObjId, Long.class));
    if (null == tplDy) { // 未找到生效的个税任务模板
      // This throw happens outside the try below, so a missing or ineffective template surfaces to
      // the scheduler rather than becoming a log row.
      throw new KDBizException(new ErrorCode(
          TaxTaskTplMsgSceneEnum.TAX_TASK_TPL_STATUS_ERROR.getCode(),
          TaxTaskTplMsgSceneEnum.TAX_TASK_TPL_STATUS_ERROR.getDesc()));
    }

    // Any unexpected exception inside the check-and-create chain is turned into an OTHER_FAIL log
    // row with no period attached, so one bad template does not abort the scheduler.
    try {
      this.doExecute(ruleParas, tplDy);
    } catch (Exception e) {
      this.addLongInfo(null, tplDy, TaxTaskTplMsgSceneEnum.OTHER_FAIL, e.getMessage());
      logger.error(e);
    }
  }

  /**
   * <p>若模板状态为审核通过状态，且为启用状态。则检查用户创建个税任务的权限，检查纳税主体生成个税任务权限。</p>
   * <p>各项检查通过后，根据个税任务模板生成个税任务。</p>
   * @param ruleParas 规则参数:当通过计算引擎调用时存在对应的key、value：taxTaskCreateType:CAL、taxPeriodId:计算引擎传递。
   * @param tplDy 任务模板数据
   */
  private void doExecute(Map<String, Object> ruleParas, DynamicObject tplDy) {
    // Null for scheduled runs; "CAL" when the calculation engine invokes the job, which also
    // supplies "taxPeriodId" and receives "taxTaskIds" back in the same map.
    String taxTaskCreateType = (String) ruleParas.get("taxTaskCreateType");
    // 检测模板是否合法
    if (!"C".equals(tplDy.getString("status")) || !"1".equals(tplDy.getString("enable"))) {
      this.addLongInfo(null, tplDy, TaxTaskTplMsgSceneEnum.TAX_TASK_TPL_STATUS_ERROR, TaxTaskTplMsgSceneEnum.TAX_TASK_TPL_STATUS_ERROR.getDesc());
      return;
    }
    // 非计算引擎调用时，检测用户权限是否合法.
    if (!SITStringUtils.equals("CAL", taxTaskCreateType)) {
      // checkPerm is given no period here, so a permission failure is logged without a tax period.
      if (!this.checkPerm(tplDy, null, requestContext)) {
        return;
      }
    }
    // 先获取生成个税任务的个税期间
    DynamicObject taxPeriod = this.getTaxPeriod(tplDy, ruleParas);
    // A null period means no period matched: either the given id, or the date derived from the
    // schedule option within an enabled, audited period program.
    if (null == taxPeriod) {
      this.addLongInfo(null, tplDy, TaxTaskTplMsgSceneEnum.PERIODC_ALL_FAIL, TaxTaskTplMsgSceneEnum.PERIODC_ALL_FAIL.getDesc());
      return;
    }
    // 1.检查纳税主体是否能生成个税任务，若存在相同个税期间、相同纳税主体的任务则不可再创建
    Map<TaxTaskTplMsgSceneEnum, String> warnings = Maps.newHashMapWithExpectedSize(2);
    // Returns the ids of enabled template tax units that have no task yet for this period; on an
    // empty result it has already written the reason to the log.
    Set<Long> taxUnitIds = this.checkAndObtainTaxUnit(tplDy, taxPeriod, warnings, ruleParas);
    if (CollectionUtils.isEmpty(taxUnitIds)) { // 若无个税任务需要创建
      return;
    }
    // 非计算引擎调用时，检查纳税主体权限。
    if (!SITStringUtils.equals("CAL", taxTaskCreateType)) {
      // This check runs after the unit set has been narrowed, so it only judges units that would
      // really go into the task.
      if (!this.checkTaxUnitPerm(tplDy, taxPeriod, taxUnitIds)) {
        return;
      }
    }
    // 2.检测个税种类是否在可用状态，若存在不可用的个税种类，则不创建个税任务
    if(!this.checkTaxCategoryEnableState(tplDy, taxPeriod, ruleParas)){
      return;
    }
    // 3.检测个税种类是否存在可用且唯一的计算规则，若存在不可用或不唯一的现象，则不创建个税任务
    if(!this.checkPeriodAndTaxRule(tplDy, taxPeriod, ruleParas)){
      return;
    }
    // 4.检查若任务需要使用用汇率，查找汇率日期内是否有对应汇率表
    if (!this.ValidateCurAndRateDate(tplDy, taxPeriod, ruleParas)) {
      return;
    }
    // 创建个税任务
    this.createTaxTask(tplDy, taxPeriod, taxUnitIds, warnings, ruleParas);
  }

  /**
   * 检测用户可用的纳税主体数据是否包含有当前可用的纳税主体信息。
   * @param tplDy 任务模板数据
   * @param taxPeriod 个税期间
   * @param taxUnitIds 已检测完毕的纳税主体信息
   * @return 是否有权限生成个税任务
   */
  private boolean checkTaxUnitPerm(DynamicObject tplDy, DynamicObject taxPeriod, Set<Long> taxUnitIds) {
    // Whatever failing path this method takes, it records its reason itself and returns false, so
    // doExecute just stops.
    String userId = this.requestContext.getUserId();
    // 超级用户所有权限
    if ("100".equals(userId)) {
      return true;
    }
    // 查询个税任务纳税单位权限
    Set<Long> hasPermIds = SITPermissionServiceHelper.getTaxUnitSetByPermItem("17/+CT1QBPNP", "itc_taxtask", "47156aff000000ac");
    if (null == hasPermIds) { // 未返回权限范围时不做限制
      return true;
    }
    if (hasPermIds.containsAll(taxUnitIds)) {
      return true;
    }
    // 若有无权限的纳税主体信息，则需要说明这些无权限纳税不能创建个税任务的信息
    taxUnitIds.removeAll(hasPermIds);
    // The message names up to ten of the refused units; it is built from the template entries, not
    // from a fresh query.
    String msg = this.getTaxUnitErrMsg(tplDy, taxUnitIds);
    // 根据纳税主体拼接对应信息 名称+编码
    String format =
        MessageFormat.format(ResManager.loadKDString("创建个税任务失败，没有纳税单位：{0}的权限", "TaxTaskNewSheduleTask_0",
            "sit-itc-business"), msg);
    this.addLongInfo(taxPeriod, tplDy, TaxTaskTplMsgSceneEnum.TAX_UNIT_PERM_FAIL, format);
    return false;
  }

  /**
   * 返回纳税主体名称+编码拼接字符串信息
   * @param tplDy 任务模板数据
   * @param taxUnitIds 纳税主体Id集合
   * @return 纳税主体名称+编码拼接字符串信息
   */
  private String getTaxUnitErrMsg(DynamicObject tplDy, Set<Long> taxUnitIds) {
    // The template's tax unit entries are the only source for names and numbers, so ids outside
    // the template cannot be shown.
    DynamicObjectCollection taxUnitEntries = tplDy.getDynamicObjectCollection("taxtasktplunitent");
    // Null, not an empty string, is returned when there is nothing to describe; MessageFormat then
    // renders the literal "null" in the caller's message.
    if(CollectionUtils.isEmpty(taxUnitIds) || CollectionUtils.isEmpty(taxUnitEntries)){
      return null;
    }
    // 获取模板中纳税主体信息，转换为Map，id为Key，方便后面获取名称和编码信息
    Map<Long, DynamicObject>taxUnitMap = taxUnitEntries.stream().collect(
        Collectors.toMap(entry -> entry.getLong("taxunit.id"), entry -> entry));
    // 通过StringJoiner拼接，名称+编码，中间用、连接。
    StringJoiner sj = new StringJoiner("、");
    // With more than ten ids, the first ten in the set's iteration order are shown; e.g. 15
    // refused units give a message naming ten of them.
    if (taxUnitIds.size() > 10) { // 只显示10条信息
      // Copying to a list allows index access, since a Set cannot be read by position.
      List<Long> list = taxUnitIds.stream().collect(Collectors.toList());
      for (int i = 0; i < 10; i++) {
        DynamicObject dynamicObject = taxUnitMap.get(list.get(i));
        // Name and number are put together with no separator, and the units are joined by "、",
        // e.g. "UnitA001、UnitB002".
        sj.add(dynamicObject.getString("taxunit.name") + dynamicObject.getString("taxunit.number"));
      }
    } else {
      for (Long taxUnitId : taxUnitIds) {
        DynamicObject dynamicObject = taxUnitMap.get(taxUnitId);
        sj.add(dynamicObject.getString("taxunit.name") + dynamicObject.getString("taxunit.number"));
      }
    }
    return sj.toString();
  }

  /**
   * 检测用户是否有创建个税任务的权限
   * @param tplDy  个税任务模板信息
   * @param taxPeriod 个税期间
   * @param requestContext 执行当前动作的平台参数
   * @return 是否可以创建个税任务。
   */
  private boolean checkPerm(DynamicObject tplDy, DynamicObject taxPeriod, RequestContext requestContext) {
    // Logged before the checks so the user behind a scheduled run can be traced even when the
    // check passes.
    String userId = requestContext.getUserId();
    logger.info("kd.sit.itc.business.task.TaxTaskNewSheduleTask - userid : {}", userId);
    // 超级用户所有权限
    if ("100".equals(userId)) {
      return true;
    }
    // 查询个税任务对应的权限
    if (SITPermissionServiceHelper.hasPerm("17/+CT1QBPNP", "itc_taxtask", "47156aff000000ac")) {
      return true;
    }
    // 无创建个税任务的权限，记录日志
    this.addLongInfo(taxPeriod, tplDy, TaxTaskTplMsgSceneEnum.NO_TAX_TASK_CREAT_PERMISSION_FAIL,
        TaxTaskTplMsgSceneEnum.NO_TAX_TASK_CREAT_PERMISSION_FAIL.getDesc());
    return false;
  }

  /**
   * 检测个税期间开始日期前一天对应的外币是否有当前币种正在使用的汇率表
   * @param tplDy 个税任务模板数据
   * @param taxPeriod 个税期间
   * @return 返回检测结果
   */
  private boolean ValidateCurAndRateDate(DynamicObject tplDy, DynamicObject taxPeriod, Map<String,Object> ruleParas) {
    // Only templates with an exchange-rate table need this check; all others pass without a query.
    if (tplDy.get("exratetable") != null) {
      long exRateTable = tplDy.getLong("exratetable.id");
      // The rate date is the day before the period's start date, the same value createTaxTask
      // later stores as "exratedate".
      Date exRateDate = HRDateTimeUtils.getBeforeDay(taxPeriod.getDate("startdate"));
      // The helper returns the currencies that have no usable rate table at that date; an empty
      // string means every currency passed.
      String failMsg = TaxTaskAndTaxTaskTplHelper.ValidateCurAndRateDate(tplDy, exRateTable, exRateDate);
      if (failMsg.length() != 0) {
        // The date goes into the user message as yyyy-MM-dd, together with the currency text
        // returned by the helper.
        String exRateDateFormat = SITDateTimeUtils.format(exRateDate, "yyyy-MM-dd");
        String msg =
            MessageFormat.format(ResManager.loadKDString("选择的币种{0}在汇率日期{1}内没有有效的汇率表", "TaxTaskNewSheduleTask_8",
                "sit-itc-business"), failMsg, exRateDateFormat);
        this.addLongInfo(taxPeriod, tplDy, TaxTaskTplMsgSceneEnum.FOREIGN_CURRENCY_RATE_DATE_FAIL, msg);
        return false;
      }
    }
    return true;
  }

  /**
   * 根据个税任务模板创建个税任务，并通过保存操作保存，记录保存结果和已存在的提示。
   * @param taxTaskTplDy 个税任务按模板
   * @param taxPeriod 个税期间
   * @param taxUnitIds 纳税主体
   * @param warnings 已存在的提示
   * @param ruleParas 规则信息
   */
  private void createTaxTask(DynamicObject taxTaskTplDy, DynamicObject taxPeriod, Set<Long> taxUnitIds,
      Map<TaxTaskTplMsgSceneEnum, String> warnings,Map<String,Object> ruleParas) {
    // 1.获取保存元数据类
    HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtask");
    // 2.1创建装载容器
    DynamicObject taxTaskDy = helper.generateEmptyDynamicObject();
    // 2.2封装部分数据
    fieldMap.forEach((key,value)-> taxTaskDy.set(value, taxTaskTplDy.get(key)));
    // 3.设置编码信息，使用编码规则
    String number = null;
    // A code-rule exception is only logged here; the empty number that results is caught by the
    // check below, which writes the user-facing row.
    try {
      number = CodeRuleHelper.getNumber(taxTaskDy, null);
    } catch (Exception exception) {
      logger.error("createTaxTaskNumberError", exception);
    }

    // No task is saved without a number; the run ends with an OBTAIN_TAX_TASK_NUMBER_FAIL row.
    if (StringUtils.isEmpty(number)) { // 获取任务编码
      this.addLongInfo(taxPeriod, taxTaskTplDy, TaxTaskTplMsgSceneEnum.OBTAIN_TAX_TASK_NUMBER_FAIL,
          TaxTaskTplMsgSceneEnum.OBTAIN_TAX_TASK_NUMBER_FAIL.getDesc());
      return;
    }
    taxTaskDy.set("number", number);

    // 4.获取任务名称
    Object taxTaskName = this.getTaxTaskName(taxTaskTplDy, taxPeriod);
    taxTaskDy.set("name", taxTaskName);

    String userId = requestContext.getUserId();
    // User id "100" is stored as creator 0, matching how setLogDyObjUser records that user in log
    // rows; any other user gets the current user id.
    if ("100".equals(userId)) {
      taxTaskDy.set("creator", 0L);
    } else {
      taxTaskDy.set("creator", requestContext.getCurrUserId());
    }

    taxTaskDy.set("endstatus", "0");

    // 5.设置任务状态
    String taxTaskCreateType = (String) ruleParas.get("taxTaskCreateType");
    // Engine-created tasks start as INIT_FINISH, so they skip the initialisation that scheduled
    // tasks get through initTaxDataBasicData after saving.
    if (SITStringUtils.equals("CAL", taxTaskCreateType)) { // 计算引擎调用的方式生成的个税任务直接为初始化完成
      taxTaskDy.set("taskstatus", TaxTaskStatusEnum.INIT_FINISH.getCode());
    } else {
      taxTaskDy.set("taskstatus", TaxTaskStatusEnum.DEFAULT.getCode());
    }

    // 6.设置其它日期
    setTaxAndDeclareDate(taxTaskDy, taxPeriod);

    // 7.若使用汇率，增加汇率日期
    if (taxTaskTplDy.get("exratetable") != null) { // 汇率日期为征期开始日期前一天.
      // Computed the same way as in ValidateCurAndRateDate, so the stored date is the one that
      // passed the rate-table check.
      Date exRateDate = HRDateTimeUtils.getBeforeDay(taxPeriod.getDate("startdate"));
      taxTaskDy.set("exratedate", exRateDate);
    }
    // 8.添加外币分录
    DynamicObjectCollection foreignCurEntry = taxTaskTplDy.getDynamicObjectCollection("foreigncurrency");
    // Each template row is copied by its base-data id into a new row of the task collection with
    // the same name; the rows are not shared.
    if (!CollectionUtils.isEmpty(foreignCurEntry)) {
      DynamicObjectCollection taxTaskForeignCurEntry = taxTaskDy.getDynamicObjectCollection("foreigncurrency");
      for (DynamicObject dy : foreignCurEntry) {
        DynamicObject dynamicObject = taxTaskForeignCurEntry.addNew();
        dynamicObject.set("fbasedataid_id", dy.getLong("fbasedataid_id"));
      }
    }
    // 9.添加可用的纳税主体
    DynamicObjectCollection taxTaskTplTaxUnit =
        taxTaskTplDy.getDynamicObjectCollection("taxtasktplunit");
    if (!CollectionUtils.isEmpty(taxTaskTplTaxUnit)) {
      DynamicObjectCollection taxTaskUnitCol = taxTaskDy.getDynamicObjectCollection("taxunitcol");
      for (DynamicObject dy : taxTaskTplTaxUnit) {
        // Only template units in the approved id set are copied; units left out earlier (already
        // used, disabled or without permission) are dropped.
        if (taxUnitIds.contains(dy.get("fbasedataid_id"))) {
          DynamicObject dynamicObject = taxTaskUnitCol.addNew();
          dynamicObject.set("fbasedataid_id", dy.getLong("fbasedataid_id"));
        }
      }
    }
    // 10.添加跟踪人
    DynamicObjectCollection trackers = taxTaskTplDy.getDynamicObjectCollection("tracker");
    if (!CollectionUtils.isEmpty(trackers)) {
      DynamicObjectCollection taxTaskTrackers = taxTaskDy.getDynamicObjectCollection("tracker");
      for (DynamicObject tracker : trackers) {
        DynamicObject dynamicObject = taxTaskTrackers.addNew();
        dynamicObject.set("fbasedataid_id", tracker.getLong("fbasedataid_id"));
      }
    }
    // 11.添加纳税主体分录
    DynamicObjectCollection taxTaskTplUnitEntry =
        taxTaskTplDy.getDynamicObjectCollection("taxtasktplunitent");
    if(!CollectionUtils.isEmpty(taxTaskTplUnitEntry)){
      DynamicObjectCollection taxTaskUnitEntry = taxTaskDy.getDynamicObjectCollection("taxtaskunitentry");
      for(DynamicObject dy:taxTaskTplUnitEntry){
        // Filtered by the same approved id set as the unit collection above, so both unit
        // structures of the task list the same units.
        if(taxUnitIds.contains(dy.get("taxunit.id"))) {
          DynamicObject dynamicObject = taxTaskUnitEntry.addNew();
          dynamicObject.set("taxunit", dy.get("taxunit"));
        }
      }
    }
    // 12.添加个税种类
    DynamicObjectCollection taxTaskTplCatEntry =
        taxTaskTplDy.getDynamicObjectCollection("taxtasktplcategory");
    if (!CollectionUtils.isEmpty(taxTaskTplCatEntry)) {
      DynamicObjectCollection taxTaskCatEntry =
          taxTaskDy.getDynamicObjectCollection("taxtaskcatgentry");
      // One task category row per template row; "calrulebo" keeps the template's calc-rule
      // reference, while "calrule" takes that rule's "sourcevid".
      for (DynamicObject dy : taxTaskTplCatEntry) {
        DynamicObject dynamicObject = taxTaskCatEntry.addNew();
        dynamicObject.set("taxcategory", dy.get("taxcategory"));
        dynamicObject.set("calrulebo", dy.get("calrule"));
        dynamicObject.set("calrule", dy.get("calrule.sourcevid"));
        // 添加个税项目明细分录
        DynamicObjectCollection taxTaskTplItemDetail = dy.getDynamicObjectCollection("taxtasktplitemdetail");
        if (!CollectionUtils.isEmpty(taxTaskTplItemDetail)) {
          for (DynamicObject itemDetail : taxTaskTplItemDetail) {
            // Item details are nested under the new category row, so each template category's
            // taxitem and splitalgo pairs stay with their own category.
            DynamicObjectCollection taxTaskItemDetail = dynamicObject.getDynamicObjectCollection("taxtaskitemdetail");
            DynamicObject taxTaskItemDetailDy = taxTaskItemDetail.addNew();
            taxTaskItemDetailDy.set("taxitem",itemDetail.get("taxitem"));
            taxTaskItemDetailDy.set("splitalgo",itemDetail.get("splitalgo"));
          }
        }
      }
    }
    // 13.保存装载好的数据信息，增加参数ishasright:是否有权
    OperateOption option = OperateOption.create();
    OperationServiceImpl opImpl = new OperationServiceImpl();
    // "ishasright" tells the save operation that rights are already settled, since this job has
    // done its own checks above.
    option.setVariableValue("ishasright", "true");
    option.setVariableValue("skipCheckDataPermission", "true");// 不进行权限字段的判断
    option.setVariableValue("skipCheckSpecialDataPermission", "true");// 不进行数据包权限的判断
    // The save runs in-process as a single-object batch, so the result reports on exactly this one
    // task.
    OperationResult result =
        opImpl.localInvokeOperation("save", new DynamicObject[] {taxTaskDy}, option);
    // 判断保存结果
    if (result.isSuccess()) {
      // When some units were excluded, each stored warning becomes its own row in place of
      // SUCCESS; e.g. one disabled unit plus one already-used unit gives two rows and no SUCCESS
      // row.
      if (CollectionUtils.isEmpty(warnings)) {
        this.addLongInfo(taxPeriod, taxTaskTplDy, TaxTaskTplMsgSceneEnum.SUCCESS,
            TaxTaskTplMsgSceneEnum.SUCCESS.getDesc());
      } else {
        for (Map.Entry<TaxTaskTplMsgSceneEnum, String> taxTaskTplMsgSceneEnumStringEntry : warnings.entrySet()) {
          this.addLongInfo(taxPeriod, taxTaskTplDy, taxTaskTplMsgSceneEnumStringEntry.getKey(),
              taxTaskTplMsgSceneEnumStringEntry.getValue());
        }
      }
      if(SITStringUtils.equals("CAL", taxTaskCreateType)){
        // The engine caller shares ruleParas across runs, so the map under "taxTaskIds" is created
        // on first use and each later run adds its task id with that task's unit ids.
        Map<Long, Set<Long>> taxTaskIdTaxUnitMap = (Map<Long, Set<Long>>) ruleParas.computeIfAbsent("taxTaskIds", k -> Maps.newHashMapWithExpectedSize(taxUnitIds.size()));
        taxTaskIdTaxUnitMap.put(taxTaskDy.getLong("id"), taxUnitIds);
      }else{
        // Scheduled tasks get their basic tax data set up right after saving, using the task's id
        // as read after the save.
        TaxFileServiceHelper.initTaxDataBasicData(taxTaskDy.getLong("id"));
      }
    } else {
      StringBuilder msgSb = new StringBuilder();
      // The summary message comes first, then every error or validation message added straight
      // after it with no separator, so the log row holds all reasons for the failed save.
      msgSb.append(result.getMessage());
      List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
      if (!CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
        allErrorOrValidateInfo.forEach(obj -> msgSb.append(obj.getMessage()));
      }
      this.addLongInfo(taxPeriod, taxTaskTplDy, TaxTaskTplMsgSceneEnum.OTHER_FAIL, msgSb.toString());
      logger.info("kd.sit.itc.business.task.TaxTaskNewSheduleTask.createTaxTask error log:{}", msgSb.toString());
    }
  }

  /**
   * 设置各类日期数据，征期开始日期、征期结束日期、申报开始日期、申报结束日期。
   * @param taxTaskDy 个税任务数据
   * @param taxPeriod 个税期间
   */
  private void setTaxAndDeclareDate(DynamicObject taxTaskDy, DynamicObject taxPeriod) {
    // Each date is null-guarded, so a null period leaves the four task dates empty instead of
    // throwing; the period reference itself is set either way.
    taxTaskDy.set("taxperiod", taxPeriod);
    taxTaskDy.set("taxstartdate", taxPeriod==null?null:taxPeriod.getDate("startdate"));
    taxTaskDy.set("taxenddate", taxPeriod==null?null:taxPeriod.getDate("enddate"));
    taxTaskDy.set("declarestartdate", taxPeriod==null?null:taxPeriod.getDate("declarestartdate"));
    taxTaskDy.set("declareenddate", taxPeriod==null?null:taxPeriod.getDate("declareenddate"));
  }

  /**
   * 在个税任务模板日志中添加一条数据。
   * @param taxPeriod 个税任务期间
   * @param tplDy  个税任务模板数据
   * @param msgSceneEnum  日志信息枚举
   * @param msg 日志详情概述
   */
  private void addLongInfo(DynamicObject taxPeriod, DynamicObject tplDy, TaxTaskTplMsgSceneEnum msgSceneEnum, String msg) {
    // 1.获取操作历史元数据
    HRBaseServiceHelper logHelper = new HRBaseServiceHelper("itc_taxtasknewlog");
    // 2.创建空记录数据
    DynamicObject logDy = logHelper.generateEmptyDynamicObject();
    // Every row is tied to the template id; the period is added only when known, so early failures
    // produce rows without a period.
    logDy.set("taxtasktpl",tplDy.getLong("id"));
    if (null != taxPeriod) {
      logDy.set("taxperiod",taxPeriod.getLong("id"));
    }
    // With no context the user fields are left unset; this happens only if addLongInfo is called
    // before executeBiz stores the context.
    setLogDyObjUser(requestContext, logDy);
    // 3.装载数据
    logDy.set("starttime",startTime);
    // Creation, end and overview fields are filled here, and modifier and modify time are cleared,
    // so a fresh row does not look edited.
    logDy.set("modifier", 0L);
    logDy.set("modifytime",null);
    // Status and overview come from the scene enum, while "loglinfo" holds the detailed, often
    // formatted text passed by the caller.
    logDy.set("status",msgSceneEnum.getState());
    logDy.set("logoverview",msgSceneEnum.getDesc());
    logDy.set("loglinfo",msg);
    logDy.set("endtime",new Date());
    logDy.set("createtime",new Date());
    // Each call saves its own row at once, so one run can leave several rows, e.g. both calc-rule
    // failures, or one row per warning.
    logHelper.saveOne(logDy);
  }

  /**
   * 根据用户设置相关用户信息
   * @param requestContext  当前执行的上下文参数
   * @param logDy 操作历史数据
   */
  private void setLogDyObjUser(RequestContext requestContext, DynamicObject logDy) {
    if (null == requestContext) {
      return;
    }
    String userId = requestContext.getUserId();
    // 超级用户
    if ("100".equals(userId)) {
      // Type "A" with executor and creator 0 marks rows from user "100"; any other user is type
      // "B" and stored by their user id string.
      logDy.set("excutetype", "A");
      logDy.set("executor",0L);
      logDy.set("creator", 0L);
    } else {
      logDy.set("excutetype", "B");
      logDy.set("executor",userId);
      logDy.set("creator", userId);
    }
  }

  /**
   * <p>检测个税任务模板内所有个税种类是否都可用，即：是否为启用状态。</p>
   * <p>若存在不可用的个税种类，则不创建当前个税任务，并给出提示(不可用的个税种类)</p>
   * @param tplDy 个税任务模板数据
   * @param taxPeriod 个税期间
   * @param ruleParas 规则参数
   * @return 是否可以继续创建任务
   */
  private boolean checkTaxCategoryEnableState(DynamicObject tplDy,DynamicObject taxPeriod,Map<String,Object> ruleParas){
    // 获取任务模板个税种类
    DynamicObjectCollection taxTaskTplCatgEntry = tplDy.getDynamicObjectCollection("taxtasktplcategory");
    StringBuilder builder = new StringBuilder();
    String taxCatEnableErr = ResManager.loadKDString("创建个税任务失败，个税种类不是可用状态：{0}", "TaxTaskNewSheduleTask_5",
        "sit-itc-business");
    // Collects number followed by name for every category whose referenced base data is disabled;
    // enabled ones add nothing.
    for(DynamicObject dynamicObject:taxTaskTplCatgEntry){
      if(!dynamicObject.getBoolean("taxcategory.enable")){
        if(builder.length() > 1){
          builder.append("、");
        }
        builder.append(dynamicObject.getString("taxcategory.number"));
        builder.append(dynamicObject.getString("taxcategory.name"));
      }
    }
    // Any collected text means at least one category is disabled; all of them are reported in one
    // row and creation stops.
    if(builder.length()>1){
      String format = MessageFormat.format(taxCatEnableErr, builder.toString());
      this.addLongInfo(taxPeriod,tplDy,TaxTaskTplMsgSceneEnum.TAX_CATEGORY_UNAVAILABLE_FAIL,format);
      return false;
    }
    return true;
  }

  /**
   * 检查个税任务模板内各个税种类的计算规则是否可用且唯一，导入类型的个税任务不检查
   * @param tplDy 个税任务模板数据
   * @param taxPeriod 个税期间
   * @param ruleParas 规则参数
   * @return 计算规则是否符合要求
   */
  private boolean checkPeriodAndTaxRule(DynamicObject tplDy, DynamicObject taxPeriod, Map<String, Object> ruleParas) {

    // Import-type tasks skip the rule check, so their templates may hold categories with no usable
    // calculation rule.
    if (TaxTaskTypeEnum.TAX_IMPORT.getCode().equals(tplDy.getString("taxtasktype"))) {
      return true;
    }

    long orgId = tplDy.getLong("org.id");
    DynamicObjectCollection taxTaskTplCatgEntry = tplDy.getDynamicObjectCollection("taxtasktplcategory");
    // Ids of all template categories, passed as an Object array with the template org to fetch the
    // calc rules usable for each category.
    Object[] taxCategoryIds = taxTaskTplCatgEntry.stream().map(dy -> (dy.getLong("taxcategory.id"))).toArray();
    // 获取计算范围
    Map<Long, Set<Long>> taxCategoryToCalRuleMap =
        TaxTaskServiceHelper.getCalRuleMapByTaxCategoryIdsAndOrgId(taxCategoryIds, orgId);
    String calruleEnableErr = ResManager.loadKDString("创建个税任务失败，个税计算规则不是可用状态：{0}", "TaxTaskNewSheduleTask_6",
        "sit-itc-business");
    String calruleNotOnlyErr = ResManager.loadKDString("创建个税任务失败，个税计算规则不唯一：{0}", "TaxTaskNewSheduleTask_7",
        "sit-itc-business");
    StringBuilder calruleEnableBuilder = new StringBuilder();
    StringBuilder calruleNotOnlyBuilder = new StringBuilder();
    for (DynamicObject cat : taxTaskTplCatgEntry) {
      long catId = cat.getLong("taxcategory.id");
      // A category missing from the map, or mapped to an empty set, has no usable rule and is
      // listed in the "not available" message.
      Set<Long> ruleIds = taxCategoryToCalRuleMap.get(catId);// 若没有值则表明对应计算规则不可用
      if (CollectionUtils.isEmpty(ruleIds)) {
        if (calruleEnableBuilder.length() > 1) {
          calruleEnableBuilder.append("、");
        }
        calruleEnableBuilder.append(cat.getString("calrule.number")).append(cat.getString("calrule.name"));
      }
      // 模板中的计算规则不在查询到的计算规则范围内
      if (!CollectionUtils.isEmpty(ruleIds) && !ruleIds.contains(cat.getLong("calrule.id"))) {
        if (calruleNotOnlyBuilder.length() > 1) {
          calruleNotOnlyBuilder.append("、");
        }
        calruleNotOnlyBuilder.append(cat.getString("calrule.number")).append(cat.getString("calrule.name"));
      }
    }
    // Both lists are collected before returning, so one run can log both failure kinds, as two
    // separate rows, before stopping.
    if (calruleEnableBuilder.length() < 1 && calruleNotOnlyBuilder.length() < 1) {
      return true;
    }
    if (calruleEnableBuilder.length() > 1) {
      String format = MessageFormat.format(calruleEnableErr, calruleEnableBuilder.toString());
      this.addLongInfo(taxPeriod, tplDy, TaxTaskTplMsgSceneEnum.CALRULE_UNAVAILABLE_FAIL, format);
    }
    if (calruleNotOnlyBuilder.length() > 1) {
      String format = MessageFormat.format(calruleNotOnlyErr, calruleNotOnlyBuilder.toString());
      this.addLongInfo(taxPeriod, tplDy, TaxTaskTplMsgSceneEnum.CALRULE_NOT_UNIQUE_FAIL, format);
    }
    return false;
  }

  /**
   * 查询个税任务模板中可用的纳税主体信息
   * @param tplDy 个税任务模板信息
   * @param taxPeriod 个税期间
   * @param warnings 已存在的信息记录
   * @param ruleParas 规则信息
   * @return 可以创建个税任务的纳税主体
   */
  private Set<Long> checkAndObtainTaxUnit(DynamicObject tplDy, DynamicObject taxPeriod, Map<TaxTaskTplMsgSceneEnum, String> warnings,
      Map<String, Object> ruleParas) {
    DynamicObjectCollection taxUnitEntries = tplDy.getDynamicObjectCollection("taxtasktplunitent");
    // An empty set here means no task is made; the null checks return without a log row, while the
    // later empty returns each write their own row.
    if (null == taxPeriod || null == tplDy || CollectionUtils.isEmpty(taxUnitEntries)) {
      return Sets.newHashSet();
    }
    // 1. 检测是否存在相同个税期间、相同纳税主体的个税任务
    List<DynamicObject> list = TaxTaskAndTaxTaskTplHelper.checkSameTaxPeriodTaxUnit(taxPeriod, tplDy);
    String taxUnitUnavailableErMsg = null;
    if (!CollectionUtils.isEmpty(list)) {
      // Equal sizes are read as every template unit being taken, which ends the run with a single
      // UNAVAILABLE_TAXUNIT_FAIL row.
      if (list.size() == taxUnitEntries.size()) { // 个税任务模板纳税主体都重复
        logger.info("TaxTaskNewSheduleTask.checkTaxUnit SAME_TAX_PERIOD_TAX_UNIT_ERROR: {}",
            TaxTaskTplMsgSceneEnum.UNAVAILABLE_TAXUNIT_FAIL.getDesc());
        this.addLongInfo(taxPeriod, tplDy, TaxTaskTplMsgSceneEnum.UNAVAILABLE_TAXUNIT_FAIL,
            TaxTaskTplMsgSceneEnum.UNAVAILABLE_TAXUNIT_FAIL.getDesc());
        return Sets.newHashSet();
      }
      // Only part of the units are taken: their number and name are gathered for a message, and
      // processing goes on with the rest.
      StringBuilder detail = new StringBuilder();
      for (DynamicObject unpassTaxUnitDy : list) {
        if (detail.length() > 1) {
          detail.append("、");
        }
        detail.append(unpassTaxUnitDy.getString("number"));
        detail.append(unpassTaxUnitDy.getString("name"));
      }
      taxUnitUnavailableErMsg = detail.toString();
      logger.info("kd.sit.itc.business.task.TaxTaskNewSheduleTask.checkTaxUnit: {}", detail);
    }
    // 2.检测纳税主体状态是否可用
    String taxUnitEnableErrMsg = null;
    // Enabled state is read from the template's unit references, so units disabled since the
    // template was saved show up here.
    Set<Long> enableTaxUnits = taxUnitEntries.stream()
        .filter(dy -> dy.getBoolean("taxunit.enable")).map(dy -> dy.getLong("taxunit.id")).collect(Collectors.toSet());
    if (CollectionUtils.isEmpty(enableTaxUnits)) {// 无可用的纳税主体
      logger.info("TaxTaskNewSheduleTask.checkTaxUnit TAX_UNIT_UNENABLE_FAIL_ERROR: {}",
          TaxTaskTplMsgSceneEnum.TAX_UNIT_UNENABLE_FAIL.getDesc());
      this.addLongInfo(taxPeriod, tplDy, TaxTaskTplMsgSceneEnum.TAX_UNIT_UNENABLE_FAIL,
          TaxTaskTplMsgSceneEnum.TAX_UNIT_UNENABLE_FAIL.getDesc());
      return Sets.newHashSet();
    } else if (enableTaxUnits.size() != taxUnitEntries.size()) {// 可用比存在纳税主体少
      logger.info("TaxTaskNewSheduleTask.checkTaxUnit SOME_TAX_UNIT_UNAVAILABLE_FAIL: {}",
          TaxTaskTplMsgSceneEnum.SMOE_TAXUNIT_UNENABLE_FAIL.getDesc());
      StringBuilder detail = new StringBuilder();
      for (DynamicObject taxUnitEntry : taxUnitEntries) {
        if (!enableTaxUnits.contains(taxUnitEntry.getLong("taxunit.id"))) {
          if (detail.length() > 1) {
            detail.append("、");
          }
          detail.append(taxUnitEntry.getString("taxunit.number"));
          detail.append(taxUnitEntry.getString("taxunit.name"));
        }
      }
      taxUnitEnableErrMsg = detail.toString();
    }
    // 合并得到可以创建个税任务的纳税主体
    Set<Long> set = this.mergeTaxUnit(taxUnitEntries, list, enableTaxUnits);
    // Depending on whether the merged set is empty, the messages become a final failure row or
    // warnings for createTaxTask.
    this.addTaxUnitErrMsg(taxPeriod, tplDy, warnings, taxUnitUnavailableErMsg, taxUnitEnableErrMsg, set);
    return set;
  }

  /**
   * <p>添加纳税主体信息到对应任务的日志详情</p>
   * <p>若全部都无可用的纳税主体，则记录具体不能用的纳税主体。</p>
   * @param taxPeriod 个税期间
   * @param tplDy 个税任务模板数据
   * @param warnings 操作日志字典对象
   * @param taxUnitUnavailableErMsg 已存在于其他个税任务的纳税主体
   * @param taxUnitEnableErrMsg 已被禁用的纳税主体
   * @param set 可用的纳税主体
   */
  private void addTaxUnitErrMsg(DynamicObject taxPeriod, DynamicObject tplDy,
      Map<TaxTaskTplMsgSceneEnum, String> warnings, String taxUnitUnavailableErMsg,
      String taxUnitEnableErrMsg, Set<Long> set) {
    // With nothing left to use, both reasons go into one ALL_TAX_UNIT_UNAVAILABLE row, disabled
    // units first and already-used units on the next line.
    if (CollectionUtils.isEmpty(set)) {
      StringBuilder stringBuilder = new StringBuilder();
      String taxUnitEnableErrFormatStr = null;
      if (null != taxUnitEnableErrMsg) {
        String taxUnitEnableErr = ResManager.loadKDString("纳税单位已经被禁用：{0}", "TaxTaskNewSheduleTask_3",
            "sit-itc-business");
        taxUnitEnableErrFormatStr = MessageFormat.format(taxUnitEnableErr, taxUnitEnableErrMsg);
        stringBuilder.append(taxUnitEnableErrFormatStr);
      }
      String taxUnitUnavailableErMsgFormatStr = null;
      if (null != taxUnitUnavailableErMsg) {
        String taxUnitUnavailableErr = ResManager.loadKDString("纳税单位已经存在于其他个税任务用：{0}", "TaxTaskNewSheduleTask_4",
            "sit-itc-business");
        taxUnitUnavailableErMsgFormatStr = MessageFormat.format(taxUnitUnavailableErr, taxUnitUnavailableErMsg);
        if(stringBuilder.length() > 1){
          stringBuilder.append("\r\n");
        }
        stringBuilder.append(taxUnitUnavailableErMsgFormatStr);
      }
      this.addLongInfo(taxPeriod, tplDy, TaxTaskTplMsgSceneEnum.ALL_TAX_UNIT_UNAVAILABLE, stringBuilder.toString());
    } else {
      // With some units usable, the reasons only become warnings in the shared map; they are
      // logged only if the task later saves.
      if (null != taxUnitEnableErrMsg) {
        String taxUnitEnableErr =
            ResManager.loadKDString("创建个税任务成功，部分纳税单位已经被禁用，未加入当前个税任务：{0}", "TaxTaskNewSheduleTask_2",
                "sit-itc-business");
        String format = MessageFormat.format(taxUnitEnableErr, taxUnitEnableErrMsg);
        warnings.put(TaxTaskTplMsgSceneEnum.SMOE_TAXUNIT_UNENABLE_FAIL, format);
      }
      if (null != taxUnitUnavailableErMsg) {
        String taxUnitUnavailableErr =
            ResManager.loadKDString("创建个税任务成功，部分纳税单位已经存在于其他个税任务，未加入当前个税任务：{0}", "TaxTaskNewSheduleTask_1",
                "sit-itc-business");
        String format = MessageFormat.format(taxUnitUnavailableErr, taxUnitUnavailableErMsg);
        warnings.put(TaxTaskTplMsgSceneEnum.SOME_TAX_UNIT_UNAVAILABLE_FAIL, format);
      }
    }
  }

  /**
   * 从可用的纳税主体中去除已存在于其他个税任务的纳税主体
   * @param taxUnitEntries 纳税主体对象
   * @param list 已存在于其他个税任务的纳税主体
   * @param enableTaxUnits 可用的纳税主体
   * @return 合并后的纳税主体
   */
  private Set<Long> mergeTaxUnit(DynamicObjectCollection taxUnitEntries, List<DynamicObject> list,
      Set<Long> enableTaxUnits) {
    // Without already-used units, the enabled set is returned as is, the same instance the caller
    // built.
    if (CollectionUtils.isEmpty(list)) {
      return enableTaxUnits;
    }
    if (0 == list.size() && taxUnitEntries.size() == enableTaxUnits.size()) {
      return enableTaxUnits;
    }
    // Removes used ids from the enabled set in place and returns that same set, so the caller's
    // enabled set and the result are one object.
    Set<Long> ids = list.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
    enableTaxUnits.removeAll(ids);// 去除已被使用的纳税主体
    return enableTaxUnits;
  }

  /**
   * 获取个税任务对应的个税期间(任意一个) 1.若为定时任务触发，根据个税任务模板生成日期类型获取任务需要使用的个税期间。 2.若参数中传入了个税期间id，通过参数获取。
   * @param tplDy 个税模板对应信息
   * @param ruleParas 通过调度任务触发的传递的参数
   */
  private DynamicObject getTaxPeriod(DynamicObject tplDy, Map<String, Object> ruleParas) {
    if (null == tplDy) {
      return null;
    }
    HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxperiod");
    // A given period id, as sent by the calculation engine, is used directly; that path checks
    // only the id and the country program, not enable or audit state.
    Object taxPeriodId = ruleParas.get("taxPeriodId");
    if (null != taxPeriodId) { // 查询指定id的个税期间数据
      QFilter filter = new QFilter("taxperiodprg.country.id", "in", Long.valueOf("1000001"));
      filter.and(new QFilter("id", "=", taxPeriodId));
      return helper.queryOne("id,startdate,enddate,declarestartdate,declareenddate", new QFilter[]{filter});
    }
    // 以下为自动生成个税任务的方式。
    Date periodDate = getPeriodDate(tplDy.getString("schedudateop"), SITDateTimeUtils.getDayDate(startTime));
    if (null == periodDate) {
      return null;
    }
    // The same country restriction as the id path, plus an enabled and audited period program;
    // queryOne returns a single period even if several would match.
    QFilter filter = new QFilter("taxperiodprg.country.id", "in", Long.valueOf("1000001"));
    filter.and(new QFilter("taxperiodprg.enable", "=", "1"));
    filter.and(new QFilter("taxperiodprg.status", "=", "C"));
    filter.and("startdate", "<=", periodDate);
    filter.and("enddate", ">=", periodDate);
    return helper.queryOne("id,startdate,enddate,declarestartdate,declareenddate", new QFilter[] {filter});
  }

  /**
   * 根据保存时个税任务日期信息和任务生成日期类型，获取查询所需的日期参数
   * @param rule 个税任务生成日期类型
   * @param date 个税任务保存时的日期信息
   * @return 查询所需日期参数
   */
  private Date getPeriodDate(String rule, Date date) {
    // Rule "A" shifts the date by -1 month and "C" by +1 month through addMonth; "B" and any other
    // value keep the run date unchanged.
    switch (rule) {
      case WHOLE_MONTH:
        date = SITDateTimeUtils.addMonth(date, -1, true);
        break;
      case LATTER_HALF_MONTH:
        date = SITDateTimeUtils.addMonth(date, 1, true);
        break;
      case FIRST_HALF_MONTH:
      default:
    }
    return date;
  }

  /**
   * 根据参数获取个税任务模板最新的生效数据，此处需要考虑历史数据，根据当前时间确认有效的个税任务模板。
   * @param taskTplId 需要查询的个税任务模板对于的Id
   * @return 个税任务模板的当前生效版本(只有一个)
   */
  private DynamicObject getTpl(Long taskTplId) {
    if (null == taskTplId) {
      return null;
    }
    HRBaseServiceHelper tplHisHelper = new HRBaseServiceHelper("itc_taxtasktpl");
    // Matches template versions by business id ("boid") whose effective range covers today,
    // counted as a day-level date, not the current time.
    QFilter qFilter=new QFilter("boid","=",taskTplId);
    Date curDayDate = SITDateTimeUtils.getDayDate(new Date());
    qFilter.and(new QFilter("bsed", "<=", curDayDate));
    qFilter.and(new QFilter("bsled", ">=", curDayDate));
    QFilter qFilterEffect = new QFilter("datastatus", "=", "1");
    BaseDataHisHelper.addHisCurrFilter(qFilter);
    // The effective-data filter is passed as a second array element, so it is combined with the
    // history and date filters.
    return tplHisHelper.loadDynamicObject(new QFilter[]{qFilter, qFilterEffect});
  }

  /**
   * 根据个税任务模板的命名样例生成个税任务名称，名称后缀为"_000"加序号：<br/>
   * 1.不存在同前缀的个税任务时序号为1;<br/>
   * 2.否则在已有同前缀个税任务的最大序号上加1.
   * @param tplDy 任务模板数据
   * @param taxPeriod 任务期间
   * @return 个税任务名称
   */
  private Object getTaxTaskName(DynamicObject tplDy, DynamicObject taxPeriod) {
    // The naming sample is built from the template and period; only its simplified Chinese value
    // is used as the prefix for the search and suffix.
    LocaleString nameSample = TaxTaskAndTaxTaskTplHelper.setNameSample(tplDy, taxPeriod, null);
    String zhCnValue = nameSample.getLocaleValue_zh_CN();
    // 查询相同前缀的个税任务
    HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtask");
    // Finds earlier tasks whose name starts with the prefix followed by "_000", to get the running
    // number from them.
    QFilter filter = new QFilter("name", "like", zhCnValue + "_000%");
    DynamicObject[] dys = helper.query("id,name", new QFilter[]{filter});
    if (ArrayUtils.isEmpty(dys)) {
      // With no earlier task the suffix starts at "_0001"; the traditional Chinese value is the
      // simplified value converted with STConverter.
      LocaleString localeString = new LocaleString();
      localeString.setLocaleValue_zh_CN(zhCnValue + "_0001");
      localeString.setLocaleValue_zh_TW(STConverter.sc2tc(zhCnValue + "_0001"));
      return localeString;
    }
    List<Integer> endStrList = Lists.newArrayListWithExpectedSize(dys.length);
    for (DynamicObject dy : dys) {
      String name = dy.getString("name");
      String[] arr = name.split("_");
      // The running number is the text after the last "_"; names whose last part is not all digits
      // are skipped.
      String numberStr = arr[arr.length - 1];
      if (numberStr.chars().allMatch(Character::isDigit)) {
        // Removing "000" turns the stored suffix back into the number, e.g. "0003" becomes 3 and
        // "00012" becomes 12.
        String replace = numberStr.replace("000", "");
        endStrList.add(Integer.parseInt(replace));
      }
      Collections.sort(endStrList);
    }
    // The next number is the largest found plus one, and "_000" is put in front again, so after
    // "_0003" comes "_0004" and after "_00012" comes "_00013"; with no number found it is 1.
    Integer index = (endStrList.isEmpty() ? 0 : endStrList.get(endStrList.size() - 1)) + 1;
    LocaleString localeString = new LocaleString();
    localeString.setLocaleValue_zh_CN(zhCnValue + "_000" + index);
    localeString.setLocaleValue_zh_TW(STConverter.sc2tc(zhCnValue + "_000" + index));
    return localeString;
  }
}
