/*
 * Exports the tax data records (itc_taxdatabasic) listed on the task guide page to an Excel
 * workbook, reading and writing them in pages. beforePrepareDataBatch does the setup. It builds
 * the file name, works out the sorted id list from the selected rows or the current tab's filters,
 * takes the exported properties from the workbook header, pre-resolves desensitized fields and
 * dropdown options, and creates an export log. queryData loads one page of those ids and turns
 * each record into a map through packageData. handleData numbers the rows and writes them to the
 * shared workbook, and afterHandleDataBatch stores the file, updates the log and closes the
 * progress dialog. The fields filled in beforePrepareDataBatch are read by every later method, so
 * it has to run before them.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.data.ExportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskDataExportViewHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;
import kd.sit.sitbp.business.helper.excel.model.ExportResult;
import kd.sit.sitbp.business.helper.excel.model.HeadCellInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.model.page.PageMultiThreadTask;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * 任务指导-第一步 导出原始数据任务
 */
public class TaskGuideStep0RawDataDownLoadTask extends PageMultiThreadTask<Map<String, Object>> {

    /**
     * Taken from the bill list in the constructor; used for the page cache, the tab control and
     * the progress dialog.
     */
    private final IFormView view;
    private final BillList billList;
    private final TaxTaskEntity taxTaskEntity;
    // 工作簿实体
    private WorkbookInfo workbookInfo;
    /**
     * Collects the error messages from failed Excel writes; they are written into the export log
     * at the end.
     */
    private ExportResult exportResult;
    // 一开始就解析好的选项
    private Map<String, Map<String, String>> combMapMap;
    // 导出日志单据标识
    private Object exportLogId;
    // 实际要导出的字段列表
    private List<String> props;
    // 选中需要脱敏的字段
    private Map<String, IDataEntityProperty> desensitizeMap;
    // 查询属性
    private String queryProps;
    // 实际的过滤条件 fetchListDataProviderQFilters
    private List<QFilter> filters;
    // 实际的排序条件 fetchListDataProviderOrderBy
    private String orderBy;
    // 需要处理的id范围
    private List<Object> ids;

    /**
     * Keeps the task entity (its id goes into the export log name) and the list whose selection,
     * filters, header and data permissions drive the export.
     */
    public TaskGuideStep0RawDataDownLoadTask(TaxTaskEntity taxTaskEntity, BillList billList) {
        this.view = billList.getView();
        this.billList = billList;
        this.taxTaskEntity = taxTaskEntity;
    }

    /**
     * Builds everything the paged query and write steps depend on: file name, filters, sort order,
     * ordered id list, query properties, workbook, desensitize map, option map and export log id.
     */
    @Override
    protected BaseResult<?> beforePrepareDataBatch() {

        // tab页签作为页签名称
        String tabName = getTabName();

        // 导出记录，导出结果
        this.exportResult = new ExportResult(0);

        // 设置文件名：导出数据_页签名称_日期
        String suffix = BaseDataConverter.formats(new Date(), "yyyyMMdd");
        // Gives a name such as 导出数据_全部_20240105, from the tab label and today's date in yyyyMMdd.
        final String fileName = ResManager.loadKDString(
            // 中文：导出数据_{0}_{1}
            "导出数据_{0}_{1}",
            "TaskGuideStep0RawDataDownLoadTask_0",
            "sit-itc-business",
            tabName,
            suffix
        );

        // 查询符合条件的id
        // 选中行id
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        // 页面过滤条件
        this.filters = new ArrayList<>(10);

        // Selected rows take priority over the tab filters, so only the ticked records are
        // exported.
        if (!CollectionUtils.isEmpty(selectedRows)) {

            // 勾选过滤
            ids = Arrays.asList(selectedRows.getPrimaryKeyValues());
            QFilter filter = new QFilter("id", "in", ids);
            // filters was just created empty, so the selected-id filter always becomes the only
            // filter.
            if (CollectionUtils.isEmpty(filters)) {
                filters = Lists.newArrayList(filter);
            }
        } else {
            // 页签过滤
            filters = TaxTaskGuideViewHelper.fetchListDataProviderQFilters(view.getPageCache());
        }

        // 页面排序条件（设置默认排序）
        orderBy = TaxTaskGuideViewHelper.fetchListDataProviderOrderBy(view.getPageCache());

        // ID排序很重要
        if (StringUtils.isEmpty(orderBy) || "id".equals(orderBy)) {
            // 默认按纳税单位名称、档案编码排序
            orderBy = "taxunit.name asc,taxfile.number asc, id desc";
        } else if (!orderBy.contains(",id") && !orderBy.contains(", id")) {
            // Appends id as the last sort key so records that tie on the other keys still get a
            // fixed order, for example "taxfile.number desc" becomes "taxfile.number desc, id
            // desc"; an empty order or plain "id" gets the default order instead.
            orderBy += ", id desc";
        }

        // 查询对应id
        final String field = TaxTaskDataExportViewHelper.getqueryProperties(orderBy, "id");
        // When filters is empty no query runs and ids keeps whatever value it already had.
        if (!CollectionUtils.isEmpty(filters)) {
            DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "itc_taxdatabasic", field, filters.toArray(new QFilter[]{}), orderBy);
            try {
                // Replaces any selected-row ids with the queried ones, so ids holds the records in
                // the sort order; paging in queryData slices this list.
                ids = Lists.newArrayListWithExpectedSize(10);
                while (rows.hasNext()) {
                    Row next = rows.next();
                    ids.add(next.getLong("id"));
                }
            } finally {
                rows.close();
            }
        }

        // 需要查询的字段 --PropertiesQueryInfo--
        PropertiesQueryInfo info = new PropertiesQueryInfo("itc_taxdatabasic").subProp("fseq", new String[]{
            "taxperson.name",
            "taxperson.number",
            // 采集状态信息也带上
            "status",
            // 如果有申报情况也带上
            "declarestatus"
        });
        // Leaves multilanguagetext out of the loaded properties; fseq, taxperson name and number,
        // status and declarestatus are added as sub-properties.
        info.ignoreProp(new String[]{"multilanguagetext"});
        this.queryProps = SitDataServiceHelper.toQueryProperties(info, null);

        // 准备工作簿信息
        Map<String, Object> params = new HashMap<>(4);
        // The params map configures the billListExport workbook: file name, one sheet bound to
        // this bill list, and columns to skip.
        params.put("fileName", fileName);
        Map<String, BillList> sheetInfos = new HashMap<>(2);
        params.put("sheetInfos", sheetInfos);
        Map<String, List<String>> ignoreFields = new HashMap<>(2);
        // 取第一个
        String key = dataItemMap.entrySet().iterator().next().getKey();
        // The key of the first dataItemMap entry is used as the sheet key here and again to read
        // the header below.
        sheetInfos.put(key, billList);
        // 忽略日志字段列
        ignoreFields.put(key, Collections.singletonList("viewlogap"));
        // 忽略这个列数据
        params.put("ignoreFields", ignoreFields);
        // The header read from this workbook decides which properties are exported and in what
        // order.
        workbookInfo = WorkbookInfoGenerator.generateWith("billListExport", params);

        // props 必须是用表头上来，不能用 select 全部字段
        props = workbookInfo.getSheetInfo(key).getHeadCellBar().getContentHeadCellInfoList().stream().map(HeadCellInfo::getValueProp).collect(Collectors.toList());

        // 选中查询对应需要脱敏的字段
        this.desensitizeMap = SitDataServiceHelper.generateDesensitizeMap(billList.getEntityType(), this.props);
        // 预先解析导出字段的下拉选项，避免逐条解析
        this.combMapMap = SitDataServiceHelper.resolveCombValues("itc_taxdatabasic", props);

        // 创建导出日志--数据库生成一条导出记录
        Tab tab = view.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // The log name joins the entity name, the task id and the current tab id; the count passed
        // in comes from getTotalSize().
        exportLogId = ExportLogHelper.create("", "itc_taxdatabasic" + taxTaskEntity.getId() + currentTab, getTotalSize(), "1");
        return BaseResult.success(null);
    }

    // 获取页签名称
    private String getTabName() {
        Tab tab = view.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        String tabName = "";
        // An unknown tab id leaves the name empty, so the file name then has an empty middle
        // segment.
        if ("changedtab".equals(currentTab)) {
            tabName = ResManager.loadKDString("本期变动", "TaxFileTreeList4GuidePlugin_0", "sit-itc-formplugin");
        } else if ("unchangedtab".equals(currentTab)) {
            tabName = ResManager.loadKDString("未变动", "TaxFileTreeList4GuidePlugin_1", "sit-itc-formplugin");
        } else if ("alltab".equals(currentTab)) {
            tabName = ResManager.loadKDString("全部", "TaxFileTreeList4GuidePlugin_2", "sit-itc-formplugin");
        }
        return tabName;
    }

    /**
     * Returns page pageIndex of ids as row maps. For example, with pageSize 500, pageIndex 2 and
     * 1200 ids, start is 1000 and end is 1500, cut down to 1200, so ids 1000 to 1199 are loaded.
     */
    @Override
    protected List<Map<String, Object>> queryData(String billNo, int pageIndex, int pageSize) {
        // 获取数据权限过滤条件（参与分页查询）
        List<QFilter> dataPermFilters = billList.getDataPermQFilters();
        // 分页查询
        int listSize = ids.size();
        int start = pageSize * pageIndex;
        int end = pageSize * (pageIndex + 1);
        end = Math.min(end, listSize);
        List<Object> pageIds = ids.subList(start, end);
        QFilter taxDataBasicFilter = new QFilter("id", "in", pageIds);
        List<QFilter> queryFilters = new ArrayList<>(8);
        queryFilters.add(taxDataBasicFilter);
        // Data permission filters are added to the id filter, so ids the user may not see are
        // dropped and a page can hold fewer rows than pageSize.
        if (!CollectionUtils.isEmpty(dataPermFilters)) {
            queryFilters.addAll(dataPermFilters);
        }

        // Loads with the same orderBy, so rows within a page keep the sort order used to build
        // ids.
        DynamicObject[] taxDataBasics = BusinessDataServiceHelper.load("itc_taxdatabasic", queryProps, queryFilters.toArray(new QFilter[]{}), orderBy);
        List<Map<String, Object>> dataList = new ArrayList<>(16);
        for (DynamicObject taxDataBasic : taxDataBasics) {
            dataList.add(packageData(taxDataBasic));
        }
        return dataList;
    }

    /**
     * Fills the row number, then writes the batch to the shared workbook; the batch is marked
     * successful or failed as a whole.
     */
    @Override
    protected BatchResult<Map<String, Object>> handleData(DataBatch<Map<String, Object>> dataBatch) {
        // 写入Excel，失败时记录消息
        List<Map<String, Object>> dataList = dataBatch.getDataList();
        try {
            // 序号字段填充
            final int startIndex = dataBatch.getStartIndex();
            for (int i = 0; i < dataList.size(); i++) {
                // The number counts from startIndex, so startIndex 1000 gives 1001, 1002 and so
                // on, continuing across pages.
                dataList.get(i).put("fseq", startIndex + i + 1);
            }
            ExcelHelper.writeData(workbookInfo, dataBatch, exportResult);
        } catch (Exception e) {
            // A write failure does not stop the export: its message is kept for the log and the
            // batch's rows are returned as failed.
            exportResult.addMessage(e.getMessage());
            return new BatchResult<>(false, dataList);
        }
        return new BatchResult<>(true, dataList);
    }

    /**
     * When status is 0 and a workbook exists, the file is stored and its address is put into cond;
     * otherwise the log gets an empty address.
     */
    @Override
    protected BaseResult<Map<String, Object>> afterHandleDataBatch(int status) {
        // 生成excel导出文件，关闭进度条并返回数据
        Map<String, Object> cond = new HashMap<>(2);
        // 存储Excel 返回文件地址
        if (status == 0 && workbookInfo.getWorkbook() != null) {
            String url = ExcelHelper.storeFile(workbookInfo.getWorkbook(), workbookInfo.fullName());
            cond.put("url", url);
            // 导出日志
            exportLog(finalResult.getSuccessResult().size(), url, exportResult.generateMessage(255));
        } else {
            // 导出日志
            exportLog(0, "", exportResult.generateMessage(255));
        }
        // Closing the progress dialog passes cond back; it carries the url key only when a file
        // was stored.
        processHandler.close(cond);
        return BaseResult.success(null);
    }

    /**
     * Opens the progress dialog with an empty fieldVal, a title label and the downloadClose
     * callback run after it closes.
     */
    @Override
    protected ProcessHandler openProcessHandler() {
        processHandler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);
        // 字段值---传参
        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);
        // 关闭后的回调
        cond.put("callback", "downloadClose");
        // 标签值---传参
        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        labelVal.put("title", ResManager.loadKDString(
            // 中文：正在导出列表数据，完成后将自动下载
            "正在导出列表数据，完成后将自动下载",
            "TaskGuideStep0RawDataDownLoadTask_1",
            "sit-itc-business"
        ));
        processHandler.open(view, ResManager.loadKDString("导出进度", "TaxTaskGuideDownLoadTask_1", "sit-itc-formplugin"), cond);
        return processHandler;
    }

    // 组装excel导出数据
    private Map<String, Object> packageData(DynamicObject taxDataBasic) {
        Map<String, Object> cond = new HashMap<>(32);
        for (String prop : props) {
            // Any exception for a property is swallowed, so that key is missing from the row map
            // and the remaining properties are still filled.
            try {
                // 需要脱敏的字段取脱敏值
                IDataEntityProperty property = desensitizeMap.get(prop);
                // Desensitized properties are masked for the current language in the EXPORT scene,
                // from the record and its raw value.
                if (property != null) {
                    Object desensitizeValue =
                        PrivacyCenterServiceHelper.getDesensitizeValue(
                            property,
                            Lang.get().toString(),
                            "EXPORT",
                            taxDataBasic,
                            taxDataBasic.get(prop)
                        );
                    cond.put(prop, desensitizeValue);
                } else {
                    // Other values are converted with the dropdown options resolved once in
                    // beforePrepareDataBatch, which avoids resolving them for every record.
                    Map<String, String> combMap = combMapMap.get(prop);
                    Object value = ExportValueConverter.getValue(taxDataBasic, prop, combMap);
                    cond.put(prop, value);
                }
            } catch (Exception ignored) {
                // 有些字段可能无法被正确导出 这里忽略异常
            }
        }
        return cond;
    }

    // 记录导出日志
    private void exportLog(int complete, String url, String data) {
        // Reloads the bos_exportlog record created in beforePrepareDataBatch and fills in its
        // final counts, download address, messages and finish time.
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_exportlog");
        DynamicObject dyn = BusinessDataReader.loadSingle(this.exportLogId, objType);
        List<Map<String, Object>> successResult = finalResult.getSuccessResult();
        // The total counts both succeeded rows and the original failed rows from finalResult;
        // complete is the count passed in: the succeeded rows, or 0 when no file was stored.
        dyn.set("total", successResult.size() + finalResult.getFailResultOriginal().size());
        dyn.set("complete", complete);
        dyn.set("downloadurl", url);
        dyn.set("logs", data);
        dyn.set("exportstatus", "1");
        dyn.set("finishtime", new Date());
        BusinessDataWriter.save((IDataEntityType) objType, new Object[]{dyn});
    }
}
