/*
 * Runs a batch import of tax-result or deduction Excel files for one tax task. The entry method
 * validates the arguments and fetches the import template for the scene. It then opens every file
 * and checks each header row against the template, storing every matching header
 * as JSON in the result map under that file's url. It also confirms the template's tax items are
 * enabled and loads the task. For each url it then builds a TaxResultImportConfig and queues two
 * TaxResultImportDataTask jobs, "resolveExcel" and "importData", on two thread pools under the
 * caller's request context. Outcomes travel as a map whose "code" is 200 or 500, with "errorMsg"
 * set on failure.
 */
package kd.sit.itc.business.taxtaskguide.imports;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.ImportDataTask;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.common.constants.tax.TaxTemplateExportImportSceneEnum;
import kd.sdk.sit.common.events.TaxResultImportConfigArgs;
import kd.sit.itc.business.common.SitCommonServiceHelper;
import kd.sit.itc.business.common.model.TaxtemplateEntity;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * 任务向导批量导入工具类
 *
 */
public class TaxResultBatchImportServiceHelper {

    /**
     * 批量导入入口
     * @param taxResultImportConfigArgs 参数对象
     */
    public static Map<String,Object> batchImportTaxData(TaxResultImportConfigArgs taxResultImportConfigArgs) {
        // checkArgs always puts an Integer code, so the unboxing cast here always has a value.
        Map<String, Object> resultMap = checkArgs(taxResultImportConfigArgs);
        if(200 != (Integer) resultMap.get("code")){
            return resultMap;
        }

        //获取模板
        DynamicObject template = getTaxImportTemplate(taxResultImportConfigArgs);
        //校验excel文件列是否与模板匹配
        List<String> urls = taxResultImportConfigArgs.getUrls();
        // The returned map replaces the previous one. On success it also holds, for each checked
        // url, the header row JSON that is read back below as the head of that file's config.
        resultMap = checkImportFile(template, urls);

        if(200 != (Integer) resultMap.get("code")){
            return resultMap;
        }
        // The task is loaded only after the files pass their checks, so a bad file is reported
        // before any task lookup.
        BaseResult<TaxTaskEntity> taxTaskRes = TaxTaskServiceHelper.loadTaxTaskEntity(taxResultImportConfigArgs.getTaxTaskId());
        if (!taxTaskRes.isSuccess()) {
            resultMap.put("code",500);
            resultMap.put("errorMsg", taxTaskRes.getMessage());
            return resultMap;
        }
        TaxTaskServiceHelper.loadTaxItemMap(taxTaskRes.getData());
        for (String url : urls) {
            TaxResultImportConfig conf = setImportConfig(taxResultImportConfigArgs, taxTaskRes.getData(), template, url, (String) resultMap.get(url));
            // The context is captured on the calling thread so the pooled tasks run with the same
            // request context.
            RequestContext requestContext = RequestContext.get();
            ThreadPool importPrepareThreadPool = SITThreadPoolFactory.getImportPrepareThreadPool();
            // Both tasks share the same config object. The prepare pool runs "resolveExcel" and
            // the handle-data pool runs "importData"; execute returns at once, so the final 200
            // means the work was queued, not finished.
            importPrepareThreadPool.execute(new TaxResultImportDataTask(requestContext, conf, "resolveExcel"));

            ThreadPool importHanddataThreadPool = SITThreadPoolFactory.getImportHanddataThreadPool();
            importHanddataThreadPool.execute(new TaxResultImportDataTask(requestContext, conf, "importData"));
        }
        resultMap.put("code",200);
        return resultMap;
    }

    private static TaxResultImportConfig setImportConfig(TaxResultImportConfigArgs taxResultImportConfigArgs, TaxTaskEntity taxTaskEntity, DynamicObject template, String url,String head) {
        TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.IMPORT;
        String mainEntityId = "itc_taxdata";
        // Any scene other than IMPORT_TAX switches to the deduction entity and the IMPORT_SAD
        // operation.
        if(taxResultImportConfigArgs.getSceneEnum() != TaxTemplateExportImportSceneEnum.IMPORT_TAX){
            opEnum = TaxTaskGuideOpEnum.IMPORT_SAD;
            mainEntityId = "itc_taxdeduct";
        }

        Long taxUnitId = 0L;
        Map<Integer, TaxtemplateEntity> templateMap = setTemplateMap(template,head);
        // Loads the tax items with fixed arguments and keeps only those also present in the task's
        // item map.
        Map<Long, TaxItemEntity> itemMap = SitCommonServiceHelper.loadAllTaxItems(1000001L, 0L, 0L);
        Map<Long, TaxItemEntity> taxItemMap = taxTaskEntity.getTaxItemMap();
        //个税项目与任务个税项目的交集
        itemMap = getIntersectionMap(itemMap,taxItemMap);

        TaxTaskGuideStepCaseInfo stepCaseInfo = new TaxTaskGuideStepCaseInfo();
        // The step case is filled only for IMPORT: the tab value is the tax group id, the tab type
        // is "gb" and the step is "step60". For IMPORT_SAD it stays as constructed.
        if(opEnum == TaxTaskGuideOpEnum.IMPORT){
            stepCaseInfo.setTabValue(taxResultImportConfigArgs.getTaxGroupId());
            stepCaseInfo.setTabType("gb");
            stepCaseInfo.setStepCode("step60");
        }
        String headerLineNumber = template.getString("headerlinenumber");
        // An empty header line number falls back to "0", so the parseInt below always gets digits.
        if(StringUtils.isEmpty(headerLineNumber)){
            headerLineNumber = "0";
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(mainEntityId);
        String mainEntityName = mainEntityType.getDisplayName().toString();
        // Opens an import log under the cache key built from the entity id and page id; the log id
        // travels in the config for the tasks to use.
        Object logId = ImportLogHelper.create(ImportDataTask.getCacheKey(mainEntityId, taxResultImportConfigArgs.getPageId()), mainEntityName);

        return new TaxResultImportConfig(taxResultImportConfigArgs.getPageId(), null, logId, url, mainEntityId, templateMap
                , itemMap, taxTaskEntity,null,
                setOnlyFieldKey(templateMap),
                stepCaseInfo, Integer.parseInt(headerLineNumber), opEnum, taxUnitId);
    }

    private static DynamicObject getTaxImportTemplate(TaxResultImportConfigArgs taxResultImportConfigArgs) {
        // Only the IMPORT_TAX scene narrows the template by tax group; other scenes query with
        // group 0L.
        Long taxGroupId = 0L;
        if(TaxTemplateExportImportSceneEnum.IMPORT_TAX == taxResultImportConfigArgs.getSceneEnum()){
            taxGroupId = taxResultImportConfigArgs.getTaxGroupId();
        }
        return TaxImportExportTmpDBHelper.queryOneTemplateForTaxImport(taxGroupId, taxResultImportConfigArgs.getSceneEnum().getCode());
    }

    private static Map<String,Object> checkArgs(TaxResultImportConfigArgs args) {
        Map<String,Object> resultMap = Maps.newHashMapWithExpectedSize(16);
        // The code starts at 500 and becomes 200 only once every required argument is present; any
        // missing one gives the same "Args is empty" message.
        resultMap.put("code",500);
        if(null == args){
            resultMap.put("errorMsg","Args is empty");
            return resultMap;
        }
        if(null == args.getSceneEnum() || null == args.getTaxGroupId() || null == args.getTaxTaskId()
                || CollectionUtils.isEmpty(args.getUrls()) || null == args.getPageId()){
            resultMap.put("errorMsg","Args is empty");
            return resultMap;
        }

        resultMap.put("code",200);
        return resultMap;
    }



    /**
     * 校验导入文件：表头必须和模板一致，且文件需包含有效数据，模板中的个税项目需为启用状态
     * @param template
     * @param urls
     */
    public static Map<String,Object> checkImportFile(DynamicObject template, List<String> urls) {
        Map<String,Object> resultMap = Maps.newHashMapWithExpectedSize(16);
        resultMap.put("code",500);
        if(null == template){
            resultMap.put("errorMsg","Import template is empty");
            return resultMap;
        }
        FileService service = FileServiceFactory.getAttachmentFileService();
        // The header line number is compared with each parsed row's number to find the header row.
        final int templateHeaderLine = template.getInt("headerlinenumber");
        StringJoiner templateErr = new StringJoiner("、");
        StringJoiner fileEmptyErr = new StringJoiner("、");
        // Every url is opened, so each file imported below has its header entry.
        urls.forEach(url -> {
            String fileName = url.substring(url.lastIndexOf('/') + 1);
            try {
                try (InputStream in = service.getInputStream(url);) {
                    ExcelReader reader = new ExcelReader();
                    reader.read(in, new SheetHandler() {
                        @Override
                        public void handleRow(SheetHandler.ParsedRow row) {
                            // On the header row, an empty row or a header lacking any template
                            // field adds the file name to templateErr. A matching header also
                            // stores its JSON in resultMap under the url.
                            if (row.getRowNum() == templateHeaderLine) {
                                if (row.isEmpty() || !checkTemplate(row, template, url, resultMap)) {
                                    templateErr.add(fileName);
                                }
                            }
                            // This runs for every row: a row seen while getRowCount is below 2
                            // adds the file name to fileEmptyErr.
                            int rowCount = getRowCount();
                            if(2 > rowCount){
                                fileEmptyErr.add(fileName);
                            }
                        }
                    });
                }
            } catch (Exception ext) {
                // A read failure on any file stores its message; the remaining files are still
                // read, and a later failure overwrites the earlier message.
                resultMap.put("errorMsg",Objects.toString(ext.getMessage(), ext.toString()));
            }
        });
        // Checks run in order: read error, template mismatch, empty file, then disabled tax items.
        // The first hit returns with code still 500.
        if(null != resultMap.get("errorMsg")){
            return resultMap;
        }
        if(0 < templateErr.length()){
            String fileError = ResManager.loadKDString("上传的Excel:{0}，引入模板格式错误，请上传正确格式的数据模板。", "TaxResultBatchImportServiceHelper_0", "sit-itc-business");
            // Offending file names are joined with "、", e.g. "a.xlsx、b.xlsx".
            String errMsg = MessageFormat.format(fileError, templateErr.toString());
            resultMap.put("errorMsg",errMsg);
            return resultMap;
        }
        if(0 < fileEmptyErr.length()){
            String importFileEmptyError = ResManager.loadKDString("上传的Excel:{0},未包含任何有效数据，请检查文件内容是否正确后再试。", "TaxResultBatchImportServiceHelper_1", "sit-itc-business");
            String errMsg = MessageFormat.format(importFileEmptyError, fileEmptyErr.toString());
            resultMap.put("errorMsg",errMsg);
            return resultMap;
        }
        Set<String> names = checkTaxItemEnable(template);
        // A non-empty set means the template names tax items whose enable flag is "0".
        if(!CollectionUtils.isEmpty(names)){
            //模板中存在未启用的个税项目时返回错误
            KDBizException taxItemDisableErr = new KDBizException(MessageFormat.format(ResManager.loadKDString("{0}个税项目不是启用状态无法上传，如要上传需启用个税项目，如无需上传请修改导入导出方案配置模板。", "TaxResultBatchImportServiceHelper_2", "sit-itc-business"), String.join(",", names)));
            resultMap.put("errorMsg",taxItemDisableErr.getMessage());
            return resultMap;
        }
        resultMap.put("code",200);
        return resultMap;
    }

    private static boolean checkTemplate(SheetHandler.ParsedRow row, DynamicObject dynamicObject, String url, Map<String,Object> resultMap) {
        DynamicObjectCollection dys = dynamicObject.getDynamicObjectCollection("entryentity");
        // Collects the import field titles the template requires.
        Set<String> set = new HashSet<>(dys.size());
        for (DynamicObject dy : dys) {
            String title = dy.getString("importfield");
            set.add(title);
        }
        Map<Integer, String> data = row.getData();
        //将data的value的*号替换一下再放到set
        Set<String> valueSet = new HashSet<>(data.values());
        // Starts from the raw header cells and adds asterisk-free copies. For example, "*序号" adds
        // "序号", so a required-mark prefix still matches the template title.
        Set<String> headValueSet = new HashSet<>(data.values());
        for (String headValue : valueSet) {
            if(headValue.startsWith("*") || headValue.endsWith("*")){
                // replaceAll removes every asterisk, not only the leading or trailing one.
                headValue = headValue.replaceAll("\\*","");
            }
            headValueSet.add(headValue);
        }
        // Every template title must be present in the header; extra header columns are allowed.
        for (String templateValue : set) {
            if(!headValueSet.contains(templateValue)){
                return false;
            }
        }
        // The header map is kept as a JSON string so it can be passed per url and parsed back in
        // setTemplateMap.
        String json = JSON.toJSONString(data);
        resultMap.put(url,json);
        return true;
    }

    private static Set<String> checkTaxItemEnable(DynamicObject dynamicObject) {
        DynamicObjectCollection dys = dynamicObject.getDynamicObjectCollection("entryentity");
        Set<Long> itemId = new HashSet<>(dys.size());
        // Only entries that reference a tax item contribute an id.
        for (DynamicObject dy : dys) {
            DynamicObject taxItem = (DynamicObject)dy.get("taxitem");
            if (null != taxItem) {
                itemId.add(taxItem.getLong("id"));
            }
        }
        // With no tax items there is nothing to query, so the check passes with an empty set.
        if(CollectionUtils.isEmpty(itemId)){
            return Sets.newHashSetWithExpectedSize(0);
        }
        String selectProperties = "id,name,enable";
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxitem");
        QFilter qFilter = new QFilter("id", "in",itemId);
        // Both filters apply together: ids from the template whose enable flag is "0". Items with
        // the same name collapse into one.
        QFilter disableFilter = new QFilter("enable","=","0");
        QFilter[] qFilters = new QFilter[]{qFilter,disableFilter};
        DynamicObject[] itemArr = helper.query(selectProperties, qFilters);
        return Arrays.stream(itemArr).map(item -> item.getString("name")).collect(Collectors.toSet());
    }

    /**
     * 将excel表头列与引入方案模板中的字段对应起来
     * @param template 引入方案模板
     * @param head excel表头
     * @return map, key 列序号，value TaxtemplateEntity模板对象，包含了个税项目等等
     */
    private static Map<Integer, TaxtemplateEntity> setTemplateMap(DynamicObject template, String head) {
        DynamicObjectCollection dys = template.getDynamicObjectCollection("entryentity");
        // A template without entries maps no columns.
        if(CollectionUtils.isEmpty(dys)){
            return Maps.newHashMapWithExpectedSize(0);
        }
        Long id = template.getLong("id");
        //此map的key为模板上的表头字段 如 *序号等等;   value是TaxtemplateEntity对象
        Map<String,TaxtemplateEntity> templateMap = new HashMap<>(dys.size());
        for (DynamicObject dy : dys) {
            String importField = dy.getString("importfield");
            TaxtemplateEntity entity = new TaxtemplateEntity(id, dy.getString("isonly"), dy.getLong("taxitem.id"),
                    dy.getString("fieldkey"), dy.getString("importfield"),dy.getBoolean("ismustinput"));
            // Keyed by import field title; a title repeated in the template keeps its last entry.
            templateMap.put(importField,entity);
        }

        //此map的key为excel表头第n列，value为excel表头第n列的表头字段，因为head是字符串，所以需要转化
        Map<Integer,String> rowData = JSONObject.parseObject(head, Map.class);
        //此map的key为excel表头第n列，value为excel表头对应的TaxtemplateEntity对象
        Map<Integer,TaxtemplateEntity> map = new HashMap<>(rowData.size());
        for (Map.Entry<Integer, String> entry : rowData.entrySet()) {
            String headValue = entry.getValue();
            // Uses the same asterisk rule as checkTemplate, so the header "*序号" maps to the
            // template field "序号".
            if(headValue.startsWith("*") || headValue.endsWith("*")){
                headValue = headValue.replaceAll("\\*","");
            }
            //跳过空白的表头
            if(StringUtils.isBlank(headValue)){
                continue;
            }
            // Header columns whose title is not a template field are left out, so the result holds
            // only mapped columns.
            TaxtemplateEntity taxtemplateEntity = templateMap.get(headValue);
            if(null == taxtemplateEntity){
                continue;
            }
            //模板中存在该表头字段时，记录列与模板对象的对应关系
            map.put(entry.getKey(),taxtemplateEntity);

        }
        return map;
    }

    public static Map<Long, TaxItemEntity> getIntersectionMap(Map<Long, TaxItemEntity> itemMap,Map<Long, TaxItemEntity> taskItemMap) {
        //取个税项目与任务的个税项目集合交集
        Set<Long> keySet = itemMap.keySet();
        Set<Long> taskItemKeySet = taskItemMap.keySet();
        // The intersection is a live view over both key sets. For example, items {1,2,3} and task
        // items {2,3,4} give {2,3}, with values taken from itemMap.
        Sets.SetView<Long> intersection = Sets.intersection(keySet, taskItemKeySet);
        HashMap<Long, TaxItemEntity> result = Maps.newHashMapWithExpectedSize(keySet.size());
        for (Long taxItemId : intersection) {
            // An id whose value in itemMap is null is dropped.
            if(null != itemMap.get(taxItemId)){
                result.put(taxItemId,itemMap.get(taxItemId));
            }
        }
        return result;
    }


    /**
     * Returns the column numbers whose template entry has isonly other than "0", null included;
     * these go into the config as its unique-key columns. For example, column 0 with "1" and
     * column 1 with "0" give {0}.
     */
    public static Set<Integer> setOnlyFieldKey(Map<Integer, TaxtemplateEntity> templateMap) {
        Set<Integer> set = new HashSet<>(16);
        if(CollectionUtils.isEmpty(templateMap)){
            return set;
        }
        for (Map.Entry<Integer, TaxtemplateEntity> entry : templateMap.entrySet()) {
            TaxtemplateEntity template = entry.getValue();
            String isonly = template.getIsonly();
            if("0".equals(isonly)){
                continue;
            }
            set.add(entry.getKey());
        }
        return set;
    }
}
