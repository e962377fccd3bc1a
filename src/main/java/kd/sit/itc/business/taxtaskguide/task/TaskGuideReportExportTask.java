/*
 * Exports declared individual-tax report data to Excel, one workbook per tax unit, and returns a
 * download URL. prepareDataItem registers the tax data ids grouped by tax unit.
 * beforePrepareDataBatch creates the export log and loads the template, field properties and sort
 * order. queryData then pages through each unit's ids and builds one row map per tax file, and
 * handleData writes each page into that unit's workbook and marks the data exported. When a unit's
 * written count reaches its id count, its workbook is stored; afterHandleDataBatch zips or returns
 * the stored files and publishes the result through the page cache before closing the progress
 * dialog.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.ExportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxfile.export.AbstractExportTask;
import kd.sit.itc.business.taxfile.exportDTO.TaxReportExportDTO;
import kd.sit.itc.business.taxfile.imports.TaxExportHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;
import kd.sit.sitbp.business.helper.excel.model.ExportResult;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.DataItem;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.stream.StreamUtil;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

import org.apache.curator.shaded.com.google.common.collect.Lists;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.elasticsearch.common.Strings;

/**
 * Export task driven by the inherited batch framework; the state below is filled in stages and
 * shared between the query, write and finish calls, some of which can run on different threads.
 */
public class TaskGuideReportExportTask extends AbstractTaxPersonDeclareAndReportExport {


    private static final Log LOGGER = LogFactory.getLog(TaskGuideReportExportTask.class);
    /**
     * Form view that owns the page cache and the progress dialog.
     */
    private IFormView view;
    /**
     * Plugin that receives the "afterExportingTaxReport" close callback of the progress dialog.
     */
    private AbstractFormPlugin plugin;
    /**
     * Page cache of the view; it supplies the template id and the sort order, and receives the URL
     * and serialized result at the end.
     */
    private IPageCache pageCache;
    private TaxTaskEntity taxTaskEntity;
    private TaxTaskGuideStepCaseInfo stepCaseInfo;
    /**
     * Holds "taxstartdate", "taxenddate" and "taxcategoryname", used for workbook names and the
     * zip file name.
     */
    private Map<String, Object> nameMap;
    /**
     * Page size passed to addData for every tax unit, so each queryData call covers at most 500
     * tax data ids.
     */
    private int pageSize = 500;
    private DynamicObject exportTemplate;
    private QueryEntityType queryEntityType;
    /**
     * Template field codes in template order; plain fields map to null and tax items map to their
     * tax item object.
     */
    private Map<String, Object> exportFieldsMap;
    /**
     * Carries the plain field list, the field-code-to-property map and the tax item objects used
     * by both the query and the workbook writer.
     */
    private TaxReportExportDTO taxReportExportDTO;
    /**
     * Sort clause for the tax data query; initExportInfo always makes it end with an id
     * tie-breaker.
     */
    private String orderBy;

    /**
     * Tax unit id (as a string) to the ids of its tax data records; the key is also the data key
     * of every batch.
     */
    private Map<String, List<Long>> declaredTaxUnitDataMap = new HashMap<>(16);

    /**
     * 导出日志id
     */
    private Object exportLogId;
    /**
     * Total number of tax data ids over all tax units, computed in prepareDataItem.
     */
    private int total;
    /**
     * Data key to the workbook still being written; an entry is removed once its file has been
     * stored.
     */
    private Map<String, WorkbookInfo> workbookInfoMap = new ConcurrentHashMap<>(16);

    /**
     * dataKey 对应 已处理的数据条数（一个税务单元可能分多批执行 handleData）
     */
    private Map<String, Integer> executeCount = new ConcurrentHashMap<>(16);

    /**
     * 文件全名 对应 已存储文件的url
     */
    private Map<String, String> urlMap = new ConcurrentHashMap<>(16);

    /**
     * Keeps the view, task, step info and plugin; the page cache is taken from the view here so
     * later steps can read the template id and sort order.
     */
    public TaskGuideReportExportTask(IFormView view, TaxTaskEntity taxTaskEntity,
                                     TaxTaskGuideStepCaseInfo stepCaseInfo, AbstractFormPlugin plugin
    ) {
        this.view = view;
        this.plugin = plugin;
        this.taxTaskEntity = taxTaskEntity;
        this.stepCaseInfo = stepCaseInfo;
        pageCache = view.getPageCache();
    }


    /**
     * Prepares everything the query and write steps need; any failure is recorded in finalResult
     * and the process is closed at once with status -2, yet success is returned, so later
     * queryData calls see the failed result and return null.
     */
    @Override
    protected BaseResult<?> beforePrepareDataBatch() {
        try {
            Stopwatch stopwatch = Stopwatch.createStarted();
            LOGGER.info("1---thread is [{}], task number is [{}], begin beforePrepareDataBatch", Thread.currentThread().getName(), taxTaskEntity.getNumber());
            initCustomParams();
            LOGGER.info("2---thread is [{}], task number is [{}], after initCustomParams, time is [{}]",
                    Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());
            initExportInfo();
            LOGGER.info("3---thread is [{}], task number is [{}], after initExportInfo, time is [{}]",
                    Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());
            stopwatch.stop();
        } catch (Exception e) {
            LOGGER.error("Error occurs when beforePrepareDataBatch data", e);
            setErrorMsg(e.getMessage());
            afterHandleDataBatch(-2);
        }
        return BaseResult.success(null);
    }


    /**
     * Marks finalResult as failed and appends the message; a second error gives "first ; second"
     * rather than replacing the first.
     */
    private void setErrorMsg(String message) {
        finalResult.setSuccess(false);
        String oldMessage = finalResult.getMessage();
        if (StringUtils.isEmpty(oldMessage)) {
            finalResult.setMessage(message);
        } else {
            finalResult.setMessage(oldMessage + " ; " + message);
        }
    }

    /**
     * Must run before queryData, which relies on taxReportExportDTO and orderBy. With no cached
     * sort or only "id", the default sorts by tax unit then id descending. Any other sort gets ",
     * id desc" appended unless it already lists id after a comma, e.g. "number asc" becomes
     * "number asc, id desc". This keeps rows of one tax data record adjacent and the order stable.
     */
    public void initExportInfo() {

        exportTemplate = getExportTemplate();
        exportFieldsMap = parseExportFields(exportTemplate);
        queryEntityType = getQueryEntityType();
        taxReportExportDTO = getTaxReportExportDTO(queryEntityType, exportFieldsMap);
        nameMap = getFileNameParaMap(taxTaskEntity, stepCaseInfo);
        orderBy = TaxTaskGuideViewHelper.fetchListDataProviderOrderBy(view.getPageCache());
        if (StringUtils.isEmpty(orderBy) || "id".equals(orderBy)) {
            orderBy = "taxfile.taxunit.id asc, id desc";
        }
        if (!orderBy.contains(",id") && !orderBy.contains(", id")) {
            orderBy += ", id desc";
        }
    }

    /**
     * Reads the task's start and end dates and the name of the tax category whose id equals the
     * step's tab value; if several category entries match, the last one wins.
     */
    private Map<String, Object> getFileNameParaMap(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtask");
        QFilter qFilter = new QFilter("id", "=", taxTaskEntity.getId());
        DynamicObject dy = helper.queryOne("id,taxstartdate,taxenddate,taxtaskcatgentry.taxcategory", new QFilter[]{qFilter});
        Map<String, Object> map = new HashMap<>();
        Date taxStartDate = dy.getDate("taxstartdate");
        map.put("taxstartdate", taxStartDate);
        Date taxEndDate = dy.getDate("taxenddate");
        map.put("taxenddate", taxEndDate);
        Long taxCategoryId = stepCaseInfo.getTabValue();
        DynamicObjectCollection taxtaskCatgEntry = dy.getDynamicObjectCollection("taxtaskcatgentry");
        for (DynamicObject dynamicObject : taxtaskCatgEntry) {
            if (taxCategoryId.longValue() == dynamicObject.getLong("taxcategory.id")) {
                map.put("taxcategoryname", dynamicObject.getString("taxcategory.name"));
            }
        }
        return map;
    }


    /**
     * Builds the DTO from the parsed template fields. The "baseExportFileds" entry is removed from
     * the passed map, so only real field codes remain for the loop. The map uses insertion order,
     * so the properties keep the template column order.
     */
    private TaxReportExportDTO getTaxReportExportDTO(QueryEntityType queryEntityType, Map<String, Object> exportFields) {
        Map<String, IDataEntityProperty> allFieldProperty = queryEntityType.getAllFields();
        TaxReportExportDTO taxReportExportDTO = new TaxReportExportDTO();
        List<DynamicObject> taxItemDys = new ArrayList<>();
        String baseExportFields = (String) exportFields.remove("baseExportFileds");
        taxReportExportDTO.setExportNotTaxItemFileds(baseExportFields);
        Map<String, DynamicProperty> dynamicPropertyMap = new LinkedHashMap<>();
        Object property = null;
        BasedataEntityType basedataEntityType = null;
        DynamicProperty dynamicProperty = null;
        for (Map.Entry<String, Object> entry : exportFields.entrySet()) {
            // A plain field: walk its dotted path, e.g. "taxfile.taxunit.name", where the first
            // segment is read from the query entity, each basedata segment moves into its
            // referenced type, and the first other dynamic property ends the walk.
            if (entry.getValue() == null) {
                property = null;
                basedataEntityType = null;
                dynamicProperty = null;
                String[] fieldCodes = entry.getKey().split("\\.");
                for (int i = 0; i < fieldCodes.length; i++) {
                    String field = fieldCodes[i];
                    if (i == 0) {
                        property = allFieldProperty.get(field);
                    } else if (basedataEntityType != null) {
                        property = basedataEntityType.getProperty(field);
                    }
                    if (property instanceof BasedataProp) {
                        basedataEntityType = (BasedataEntityType) ((BasedataProp) property).getComplexType();
                    } else if (property instanceof DynamicProperty) {
                        dynamicProperty = (DynamicProperty) property;
                        break;
                    }
                }
                dynamicPropertyMap.put(entry.getKey(), dynamicProperty);
            } else {
                // A tax item column: a field property is built from the tax item, keyed by the tax
                // item id as a string; queryData stores item values under the same string key.
                DynamicObject taxItemDy = (DynamicObject) entry.getValue();
                FieldProp fieldProp = TaxExportHelper.createFieldProp(taxItemDy);
                dynamicPropertyMap.put(taxItemDy.getString("id"), fieldProp);
                taxItemDys.add(taxItemDy);
            }
        }
        taxReportExportDTO.setDynamicPropertyMap(dynamicPropertyMap);
        taxReportExportDTO.setTaxItemDyLists(taxItemDys);
        return taxReportExportDTO;
    }

    /**
     * Loads the metadata of the "itc_taxfiledeclarequery" query entity and fails with a business
     * exception naming it if it cannot be found.
     */
    private QueryEntityType getQueryEntityType() {
        queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType("itc_taxfiledeclarequery");
        if (queryEntityType == null) {
            String msg = String.format(Locale.ROOT, ResManager.loadKDString("查询配置已被删除：%s", "TaskGuideReportExportTask_0", "sit-itc-business", new Object[0]), "itc_taxfiledeclarequery");
            throw new KDBizException(msg);
        }
        return queryEntityType;
    }

    /**
     * Splits the exported template rows into plain fields, which are those with a field key, and
     * tax items, which are those without one. The plain field keys are also joined with a trailing
     * comma under "baseExportFileds", e.g. "number,person.name,", so queryData can append
     * "taxfile.id" directly.
     */
    private Map<String, Object> parseExportFields(DynamicObject exportTemplate) {
        DynamicObjectCollection entryEntity = exportTemplate.getDynamicObjectCollection("entryentity");
        StringBuilder fieldKeys = new StringBuilder();
        Map<String, Object> exportFieldsMap = new LinkedHashMap<>();
        for (DynamicObject entity : entryEntity) {
            if (entity.getBoolean("isexport")) {
                if (!entity.get("fieldkey").equals("")) {
                    fieldKeys.append(entity.get("fieldkey")).append(',');
                    exportFieldsMap.put(entity.getString("fieldkey"), null);
                } else {
                    DynamicObject taxitem = (DynamicObject) entity.get("taxitem");
                    exportFieldsMap.put(taxitem.getString("id"), taxitem);
                }
            }
        }
        exportFieldsMap.put("baseExportFileds", fieldKeys.toString());
        return exportFieldsMap;
    }

    /**
     * Resolves the template id from the page cache and loads it; a missing template aborts the
     * export with a message that includes the id.
     */
    private DynamicObject getExportTemplate() {
        Long templateId = getTemplateId();
        exportTemplate = queryExportTemplate(templateId);
        if (exportTemplate == null) {
            String msg = String.format(Locale.ROOT, ResManager.loadKDString("导出模板已被删除：%s", "TaskGuideReportExportTask_1", "sit-itc-business", new Object[0]), templateId);
            throw new KDBizException(msg);
        }
        return exportTemplate;
    }

    /**
     * Loads the template with its entry rows sorted by "index", which fixes the column order used
     * by parseExportFields.
     */
    private DynamicObject queryExportTemplate(final Long templateId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_taxtemplate");
        String selectFields = "fieldkey,isexport,exportfield,ismustinput,asteriskposition,index,taxitem,taxitem.currency,taxitem.dataprecision,taxitem.datatype";
        QFilter qFilter = new QFilter("id", "=", templateId);
        return serviceHelper.queryOne(selectFields, new QFilter[]{qFilter}, "index");
    }

    /**
     * Returns 0 when the page cache holds no "templateId"; that id is then looked up like any
     * other.
     */
    public Long getTemplateId() {
        String templateId = pageCache.get("templateId");
        return templateId == null ? 0L : Long.parseLong(templateId);
    }

    /**
     * Creates the export log entry keyed by the report name and the current time; the total passed
     * is the one computed by prepareDataItem, or zero if it has not run yet.
     */
    private void initCustomParams() {
        String entityName = ResManager.loadKDString("个税申报表", "TaskGuideReportExportTask_2", "sit-itc-business", new Object[0]);
        exportLogId = ExportLogHelper.create(
                AbstractExportTask.getCacheKey(entityName, new Date().toString()), entityName, total, "3");

    }

    /**
     * Builds the row maps for one page of one tax unit. Returns null once finalResult has failed.
     * On any exception it logs the page ids, fails finalResult and returns the list as collected
     * so far, which stays empty because rows are only added at the very end.
     */
    @Override
    protected List<Map<String, Object>> queryData(String key, int pageIndex, int pageSize) {
        if (!finalResult.isSuccess()) {
            return null;
        }
        Stopwatch stopwatch = Stopwatch.createStarted();
        LOGGER.info("1---thread is [{}], task number is [{}], begin queryData", Thread.currentThread().getName(), taxTaskEntity.getNumber());
        final List<Map<String, Object>> dataList = new ArrayList<>(pageSize);
        List<Long> pageIds = new ArrayList<>(10);

        DataSet rows = null;
        DataSet copy = null;
        DataSet dataSet = null;
        try {

            // Page bounds, e.g. pageSize 500, pageIndex 2 and 1200 ids give start 1000 and end
            // min(1500, 1200) = 1200.
            List<Long> taxDataIds = declaredTaxUnitDataMap.get(key);

            int listSize = taxDataIds.size();
            int start = pageSize * pageIndex;
            int end = pageSize * (pageIndex + 1);
            end = Math.min(end, listSize);
            pageIds = taxDataIds.subList(start, end);
            // 按 税务单元(key) + pageIndex 取出本批次的个税数据id
            QFilter taxDataFilter = new QFilter("id", "in", pageIds);
            final StringBuilder queryProperties = new StringBuilder("id,entryentity.taxitem.id,entryentity.taxitem.datatype.id,entryentity.calvalue,taxfile.id");
            // Every sort field must also be selected, so each field name before its direction is
            // appended unless already present. For example, "taxfile.taxunit.id asc" adds
            // "taxfile.taxunit.id", while "id desc" adds nothing.
            if (!Strings.isNullOrEmpty(this.orderBy)) {
                Set<String> split = new HashSet<>(Arrays.asList(queryProperties.toString().split(",")));
                String[] orderFields = this.orderBy.split(",");

                for (String orderField : orderFields) {
                    String[] fieldOrder = orderField.trim().split(" ");
                    String field = fieldOrder[0].trim();
                    if (!split.contains(field)) {
                        queryProperties.append(',').append(field);
                    }
                }

            }
            rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "itc_taxdata", queryProperties.toString(), new QFilter[]{taxDataFilter}, this.orderBy);
            LOGGER.info("2---thread is [{}], task number is [{}], after BusinessDataServiceHelper.load, time is [{}]",
                    Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());
            LOGGER.info("query properties is {}", queryProperties);
            LOGGER.info("pageIds in taxDataFilters is {}", pageIds.toString());
            // The copy is iterated only to collect tax file ids, so that rows stays available for
            // the merge loop further down.
            copy = rows.copy();
            Set<Long> taxFileIds = Sets.newHashSetWithExpectedSize(pageSize);
            for (Row row : copy) {
                Long taxFileId = row.getLong("taxfile.id");
                taxFileIds.add(taxFileId);
            }
            copy.close();
            // Basic data is matched on either the tax file id or its boid, restricted to this task
            // and to statuses other than D and E.
            QFilter taxFileFilter = new QFilter("taxfile.id", "in", taxFileIds);
            taxFileFilter = taxFileFilter.or(new QFilter("taxfile.boid", "in", taxFileIds));
            LOGGER.info("3---thread is [{}], task number is [{}], before queryEntityType.getQueryDataSet, time is [{}]",
                    Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());
            // The plain field list already ends with a comma, so appending "taxfile.id" yields a
            // valid select list even when no plain fields are exported.
            String oldQueryStr = taxReportExportDTO.getExportNotTaxItemFileds() + "taxfile.id";
            Map<String, List<String>> queryStrMap = Maps.newHashMapWithExpectedSize(7);
            queryStrMap.put("taxdatabasic", Lists.newArrayListWithCapacity(50));
            String[] oldFieldNames = oldQueryStr.split(",");
            Map<String, Map<String, String>> newFieldNameToOldNameMap = Maps.newHashMapWithExpectedSize(oldFieldNames.length);
            initQueryStrMapAndNewFieldNameToOldNameMap(queryStrMap, newFieldNameToOldNameMap, oldFieldNames);
            QFilter taxTaskQFilter = new QFilter("taxtask.id", "=", taxTaskEntity.getId());
            QFilter statusQFilter = new QFilter("status", "not in", Arrays.asList("D", "E"));
            QFilter[] qFilters = {taxFileFilter, taxTaskQFilter, statusQFilter};
            dataSet = queryTaxDataBasicData(queryStrMap, qFilters, null);
            LOGGER.info("4---thread is [{}], task number is [{}], after queryTaxDataBasic, time is [{}]",
                    Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());
            LOGGER.info("4.1---thread is [{}], task number is [{}], taxtask.id is[{}]",
                    Thread.currentThread().getName(), taxTaskEntity.getNumber(), taxTaskEntity.getId());
            Map<String, List<Long>> entityQueryIdMap = Maps.newHashMapWithExpectedSize(queryStrMap.size());
            Map<String, Map<Long, Long>> idsRelateMap = Maps.newHashMapWithExpectedSize(queryStrMap.size());
            initEntityQueryIdMapAndIdsRelateMap(queryStrMap, entityQueryIdMap, idsRelateMap, pageSize);
            Map<Long, Object> taxFileIdToDataMap = Maps.newLinkedHashMapWithExpectedSize(pageSize);
            Map<String, DynamicProperty> dynamicPropertyMap = taxReportExportDTO.getDynamicPropertyMap();
            List<String> taxDataBasicFieldList = queryStrMap.get("taxdatabasic");
            initEntityQueryIdMapAndIdsRelateMapAndTaxFileIdToDataMap(dataSet, taxDataBasicFieldList, entityQueryIdMap, idsRelateMap, dynamicPropertyMap, taxFileIdToDataMap);
            LOGGER.info("5---thread is [{}], task number is [{}], before completableFutureQuery, time is [{}]",
                    Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());
            // Related entity data is queried concurrently and written into taxFileIdToDataMap;
            // join blocks until all of these queries finish, because the merge below reads those
            // maps.
            CompletableFuture<?>[] completableFutures = queryEntitiesData(entityQueryIdMap, queryStrMap, idsRelateMap, newFieldNameToOldNameMap, dynamicPropertyMap, taxFileIdToDataMap);
            CompletableFuture.allOf(completableFutures).join();
            LOGGER.info("6---thread is [{}], task number is [{}], after completableFutureQuery, time is [{}]",
                    Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());

            List<Long> taxitemIds = taxReportExportDTO.getTaxItemDyLists().stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
            Map<Long, Object> tempMap = Maps.newLinkedHashMapWithExpectedSize(16);//tempMap用于合并taxfile.id重复的数据。
            // Each tax data row repeats once per tax item entry. Rows of the same tax file are
            // merged into one map, with item values stored under the item id string. An item is
            // only stored when it is in the template and its converted value is non-null. "id"
            // ends up holding the id from the last merged row, and output order follows the first
            // occurrence of each tax file in the sorted rows.
            for (Row row : rows) {
                Map<String, Object> dataMap = null;
                Object dataMapFromTempMap = tempMap.get(row.getLong("taxfile.id"));
                if (Objects.isNull(dataMapFromTempMap)) {
                    dataMap = (Map<String, Object>) taxFileIdToDataMap.get(row.getLong("taxfile.id"));
                } else {
                    dataMap = (Map<String, Object>) dataMapFromTempMap;
                }
                long taxitemId = row.getLong("entryentity.taxitem.id");
                if (taxitemIds.contains(taxitemId)) {
                    Long dataTypeId = row.getLong("entryentity.taxitem.datatype.id");
                    SitDataTypeEnum dataType = SitDataTypeEnum.getEnumById(dataTypeId);
                    if (null != dataType.convert(row.get("entryentity.calvalue"))) {
                        dataMap.put(row.getString("entryentity.taxitem.id"), dataType.convert(row.get("entryentity.calvalue")));
                    }
                }
                dataMap.put("id", row.getLong("id"));

                tempMap.put(row.getLong("taxfile.id"), dataMap);
            }
            tempMap.values().forEach((v1) -> {
                Map<String, Object> value = (Map<String, Object>) v1;
                dataList.add(value);
            });
            LOGGER.info("7---thread is [{}], task number is [{}], after assemble data, time is [{}]",
                    Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());
            stopwatch.stop();
        } catch (final Exception e) {
            LOGGER.error("Error occurs when queryData data, error info: ", e);
            LOGGER.error("Error occurs when queryData data, error message: ", e.getMessage());
            if (!CollectionUtils.isEmpty(pageIds)) {
                final StringBuilder ids = new StringBuilder("Error occurs when queryData data, error ids: ");
                pageIds.forEach(obj -> ids.append(obj).append(','));
                LOGGER.warn(ids.toString());
            }
            setErrorMsg(e.getMessage());
            //失败时直接返回已查询的列表.
            return dataList;
        } finally {
            // All three data sets are closed here whatever happened; copy is closed a second time
            // if the loop above already closed it.
            if (rows != null) {
                rows.close();
            }
            if (copy != null) {
                copy.close();
            }
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return dataList;
    }

    /**
     * 这个方法会被多次执行，每次写入一批数据。
     *
     * @param dataBatch 分批的数据，dataKey 表示同一组数据
     */
    @Override
    protected BatchResult<Map<String, Object>> handleData(DataBatch<Map<String, Object>> dataBatch) {
        // Errors are reported per row through the batch result instead of being thrown, so one
        // failing batch does not stop the others.
        BatchResult result = new BatchResult(true, null);
        final List<Map<String, Object>> dataList = dataBatch.getDataList();
        if (CollectionUtils.isEmpty(dataList)) {
            //没有数据不算做失败处理.
            return result;
        }
        try {
            Stopwatch stopwatch = Stopwatch.createStarted();
            LOGGER.info("1---thread is [{}], task number is [{}], begin handleData", Thread.currentThread().getName(), taxTaskEntity.getNumber());
            String dataKey = dataBatch.getDataKey();
            // Total ids of this tax unit; the workbook is stored only when the written count
            // reaches this number.
            int size = declaredTaxUnitDataMap.get(dataKey).size();
            WorkbookInfo workbookInfo = getWorkbookInfo(dataKey);
            ExportResult exportResult = new ExportResult(dataList.size());
            ExcelHelper.writeData(workbookInfo, dataBatch, exportResult);
            String message = exportResult.generateMessage(255);
            LOGGER.info("2---thread is [{}], task number is [{}], finish handleData, time is [{}]", Thread.currentThread().getName(),
                    taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());
            stopwatch.stop();
            // Any write message from the Excel helper is treated as a failure of the whole batch
            // and routed to the catch block, which marks every row failed.
            if (!StringUtils.isEmpty(message)) {
                throw new KDBizException(message);
            }
            /*这块要把taxdata的改为已导出*/
            setTaxDataBizStatus2Export(dataList);
            // Only batches that were written successfully add to the count, so a unit's file is
            // stored only after all its ids were written without error.
            int count = executeCount.merge(dataKey, dataList.size(), Integer::sum);
            if (count == size) {
                // 该税务单元的数据已全部写入，存储文件
                SXSSFWorkbook workbook = (SXSSFWorkbook) workbookInfo.getWorkbook();
                // The stored URL is recorded under the workbook's full name, which later becomes
                // the zip entry name; the workbook is removed from the map, and its temporary data
                // disposed and closed.
                String url = ExcelHelper.storeFile(workbook, workbookInfo.fullName());
                urlMap.put(workbookInfo.fullName(), url);
                workbookInfoMap.remove(dataKey);
                workbook.dispose();
                workbook.close();
                LOGGER.info("2---thread is [{}], task number is [{}], finish handleData, remove dataKey is [{}]",
                        Thread.currentThread().getName(), taxTaskEntity.getNumber(), dataKey);
            }
        } catch (final Exception e) {
            LOGGER.error("Error occurs when handleData data", e);
            final String message = e.getMessage();
            // Each failed row is labelled with its "number" and "person.name" values followed by
            // the error message.
            dataList.forEach(obj -> {
                result.addFailItem(obj, "" + obj.get("number") + obj.get("person.name") + message);
            });
            return result;
        }
        List<Object> successList = Lists.newArrayListWithExpectedSize(dataList.size());
        // Successful rows are reported with their id only, and the original maps are cleared so
        // the written values are not kept in memory.
        dataList.forEach(map -> {
            Map<String, Object> newData = Maps.newLinkedHashMapWithExpectedSize(1);
            newData.put("id", map.get("id"));
            successList.add(newData);
            map.clear();
        });
        return result.addSuccessResult(successList);
    }

    /**
     * Reloads the tax data records of this batch through the step's filters and passes them to the
     * shared helper that sets their business status to exported.
     */
    private void setTaxDataBizStatus2Export(List<Map<String, Object>> dataList) {
        Object[] taxDataIds = dataList.stream().map(obj -> obj.get("id")).toArray();
        List<QFilter> qFilters = new ArrayList<>(10);
        TaxTaskGuideServiceHelper.packageFiltersForData(qFilters, taxTaskEntity, stepCaseInfo, taxDataIds);
        String props = "yearmonth,taxtask,taxdatabasic,taxcategory,taxfile,endoprecord,confirmoprecord,reportoprecord,exportoprecord," +
                "lockoprecord,refoprecord,importoprecord,feedbackoprecord,bizstatus,status,taxunit";
        List<DynamicObject> taxDataDys = TaxTaskGuideServiceHelper.loadTaxData(qFilters, props);
        BatchResult<DynamicObject> result = new BatchResult(true, taxDataDys);
        TaxTaskGuideServiceHelper.doSetTaxDataBizStatus2Export(taxTaskEntity, stepCaseInfo, result);
    }

    /**
     * Creates the workbook of a data key on first use. Locking on the key's DataItem lets batches
     * of the same tax unit create exactly one workbook, while different units do not block each
     * other. The template, DTO and name parameters are handed to the "sitTaxReportExport"
     * generator.
     */
    public WorkbookInfo getWorkbookInfo(String dataKey) {
        DataItem<Map<String, Object>> dataItem = dataItemMap.get(dataKey);
        WorkbookInfo workbookInfo;
        synchronized (dataItem) {
            workbookInfo = workbookInfoMap.get(dataKey);
            if (workbookInfo == null) {
                Map<String, Object> param = new HashMap<>(16);
                param.put("dataKey", dataKey);
                param.put("name", getExportFileName(dataKey));
                param.put("template", exportTemplate);
                param.put("DTO", taxReportExportDTO);
                param.put("nameMap", nameMap);
                workbookInfo = WorkbookInfoGenerator.generateWith("sitTaxReportExport", param);
                workbookInfoMap.put(dataKey, workbookInfo);
            }
        }
        return workbookInfo;
    }

    /**
     * Also called with -2 when preparation failed. Files are packaged only if the export is still
     * successful and at least one file was stored; otherwise the URL stays empty. The process is
     * closed in every case.
     */
    @Override
    protected BaseResult<Map<String, Object>> afterHandleDataBatch(int status) {
        String url = "";
        try {
            if (finalResult.isSuccess() && !CollectionUtils.isEmpty(urlMap)) {
                url = storeZipFile();
            }
        } catch (final Exception e) {
            LOGGER.error("Error occurs when afterHandleDataBatch data", e.getMessage());
            setErrorMsg(e.getMessage());
        } finally {
            LOGGER.info(" Export end：totalSize = {} , dealNum = {} ; ", total, dealNum());
            LOGGER.info(" report export task url = {}", url);
            closeProcess(url, status);
        }
        return BaseResult.success(null);
    }

    /**
     * Publishes the URL, the serialized result and the "reportexport" op key in the page cache and
     * saves them before closing the progress dialog, then completes the export log with the
     * processed count.
     */
    private void closeProcess(String url, int status) {
        pageCache.put("url", url);
        pageCache.put("export_result", SerializationUtils.serializeToBase64(transferResult(finalResult)));
        pageCache.put("opkey", "reportexport");
        pageCache.saveChanges();

        processHandler.close(closeParams(status));
        AbstractExportTask.logAll(exportLogId, url, finalResult.getMessage(), (int) dealNum());
    }

    /**
     * Stores all still-open workbooks: a single one as its own file with its temporary data
     * disposed, several as one zip named by getZipName.
     */
    private String storeData() throws IOException {
        String url = "";
        final Map<String, Workbook> wbMap = Maps.newHashMapWithExpectedSize(workbookInfoMap.size());
        for (Map.Entry<String, WorkbookInfo> entry : workbookInfoMap.entrySet()) {
            WorkbookInfo workbookInfo = entry.getValue();
            Workbook workbook = workbookInfo.getWorkbook();
            if (workbook != null) {
                wbMap.put(workbookInfo.fullName(), workbook);
            }
        }
        if (wbMap.size() == 1) {
            for (Map.Entry<String, Workbook> entry : wbMap.entrySet()) {
                final SXSSFWorkbook wb = (SXSSFWorkbook) entry.getValue();
                url = ExcelHelper.storeFile(entry.getValue(), entry.getKey());
                //临时文件
                wb.dispose();
                wb.close();
            }
        } else {
            url = ExcelHelper.storeZipFile(wbMap, getZipName(nameMap));
        }
        return url;
    }


    /**
     * 压缩文件
     */
    public String storeZipFile() {
        // With one stored file its URL is returned unchanged. Otherwise each stored file is read
        // back and added as a zip entry named by its full name, and the zip is written as a new
        // file. The file service path is the text after "path=", skipping its five characters.
        FileService service = FileServiceFactory.getAttachmentFileService();
        // 导出单个文件时，不生成zip文件
        if (urlMap.size() == 1) {
            return urlMap.values().iterator().next();
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(outputStream);

        try {
            for (Map.Entry<String, String> entry : urlMap.entrySet()) {
                String urlStr = entry.getValue();
                urlStr = urlStr.substring(urlStr.lastIndexOf("path=") + 5);
                InputStream inputStream = service.getInputStream(urlStr);

                try {
                    ZipEntry zipEntry = new ZipEntry(entry.getKey());
                    zos.putNextEntry(zipEntry);
                    zos.write(readInputStream(inputStream));
                    zos.closeEntry();
                } catch (IOException e) {
                    LOGGER.error("个税申报表压缩失败", e);
                    setErrorMsg(e.getMessage());
                } finally {
                    inputStream.close();
                }
            }
            zos.finish();

            return StreamUtil.writeFile(getZipName(nameMap), new ByteArrayInputStream(outputStream.toByteArray()));
        } catch (final Exception e) {
            LOGGER.error("个税申报表url生成失败", e);
            setErrorMsg(e.getMessage());
            return null;
        } finally {
            StreamUtil.closeSafely(new OutputStream[]{zos, outputStream});
        }
    }


    /**
     * Reads the whole stream into memory in 1024-byte chunks and closes it; a read error is
     * printed and thrown as a business exception before the close, so no partial data is
     * returned and the caller closes the stream.
     */
    public byte[] readInputStream(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = -1;
        try {
            while ((length = is.read(buffer)) != -1) {
                baos.write(buffer, 0, length);
            }
            baos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new KDBizException(e.getMessage());
        }
        byte[] data = baos.toByteArray();
        try {
            is.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Builds "<category name>_<start>-<end>.zip" with both dates converted in the system time zone
     * and written as yyyyMMdd; for example, month 3 is padded to "03" and the year to four digits.
     */
    private String getZipName(Map<String, Object> nameMap) {

        Date taxStartDate = (Date) nameMap.get("taxstartdate");
        Date taxEndDate = (Date) nameMap.get("taxenddate");
        String taxcategoryName = (String) nameMap.get("taxcategoryname");
        LocalDate taxStartLocalDate = taxStartDate.toInstant().atZone(KDDateUtils.getSysTimeZone().toZoneId()).toLocalDate();
        LocalDate taxEndLocalDate = taxEndDate.toInstant().atZone(KDDateUtils.getSysTimeZone().toZoneId()).toLocalDate();
        String taxStartDateStr = String.format(Locale.ROOT, "%04d", taxStartLocalDate.getYear())
                + String.format(Locale.ROOT, "%02d", taxStartLocalDate.getMonthValue())
                + String.format(Locale.ROOT, "%02d", taxStartLocalDate.getDayOfMonth());
        String taxEndDateStr = String.format(Locale.ROOT, "%04d", taxEndLocalDate.getYear())
                + String.format(Locale.ROOT, "%02d", taxEndLocalDate.getMonthValue())
                + String.format(Locale.ROOT, "%02d", taxEndLocalDate.getDayOfMonth());
        return String.format("%s_%s-%s.zip", taxcategoryName, taxStartDateStr, taxEndDateStr);
    }


    /**
     * Opens the progress dialog with its title and the "parentProcess" callback; closing it calls
     * back "afterExportingTaxReport" on the plugin.
     */
    @Override
    protected ProcessHandler openProcessHandler() {
        processHandler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);
        cond.put("callback", "parentProcess");
        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        labelVal.put("title", ResManager.loadKDString("正在导出个税申报表，完成后将自动下载", "TaskGuideReportExportTask_3", "sit-itc-business", new Object[0]));
        cond.put("closeCallBack", new CloseCallBack(plugin, "afterExportingTaxReport"));
        processHandler.open(view, ResManager.loadKDString("导出进度", "TaskGuideReportExportTask_4", "sit-itc-business", new Object[0]), cond);
        return processHandler;
    }

    /**
     * The status is not used; every close reports "afterProcessClose" as the callback operation.
     */
    @Override
    protected Map<String, Object> closeParams(int status) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("processCallbackOp", "afterProcessClose");
        return result;
    }

    /**
     * Entry point for the data to export: stores the ids grouped by tax unit, counts them, loads
     * the tax unit records and registers each unit with addData. Each unit's key, id count and the
     * 500 page size are passed, so later queryData and handleData calls arrive per unit key.
     */
    public void prepareDataItem(Map<String, List<Long>> taxUnitDataMap) {
        this.declaredTaxUnitDataMap = taxUnitDataMap;
        this.total = count(declaredTaxUnitDataMap);
        setTaxUnitDynMap(declaredTaxUnitDataMap);
        for (Map.Entry<String, List<Long>> entry : declaredTaxUnitDataMap.entrySet()) {
            List<Long> taxDataIds = entry.getValue();
            addData(entry.getKey(), taxDataIds.size(), this.pageSize, 1);
        }
    }

    /**
     * Keys must be numeric tax unit ids, since each is parsed as a long; the loaded id, name,
     * number and taxpayer number are kept in taxUnitDynMap by id.
     */
    public void setTaxUnitDynMap(Map<String, List<Long>> declaredTaxUnitDataMap) {
        if (CollectionUtils.isEmpty(declaredTaxUnitDataMap)) {
            return;
        }
        //获取hbss_taxunit(税务单位)实体数据。
        Set<Long> taxUnitId = declaredTaxUnitDataMap.entrySet().stream().map(obj -> Long.parseLong(obj.getKey())).collect(Collectors.toSet());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_taxunit");
        DynamicObject[] query = helper.query("id,name,number,taxpayernum", new QFilter[]{new QFilter("id", "in", taxUnitId)});
        if (query == null) {
            return;
        }
        Arrays.stream(query).forEach(obj -> {
            taxUnitDynMap.put(obj.getLong("id"), obj);
        });
    }

    /**
     * Sums the id list sizes, e.g. lists of 3 and 5 ids give 8.
     */
    private int count(Map<String, List<Long>> declaredTaxUnitDataMap) {
        int total = 0;
        for (Map.Entry<String, List<Long>> entry : declaredTaxUnitDataMap.entrySet()) {
            total += entry.getValue().size();
        }
        return total;
    }

}
