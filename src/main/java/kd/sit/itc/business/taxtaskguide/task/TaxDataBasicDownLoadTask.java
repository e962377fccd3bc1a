/*
 * Exports tax preparation data to an Excel workbook as a batch task that reports its progress in a
 * dialog. beforePrepareDataBatch builds the workbook layout, the column list, the sort order, the
 * masking and combo-label maps and an export log entry. queryData then loads rows for each batch
 * of keys according to byKey, and packageData flattens each row into a column-keyed map merged
 * with its deduction data. handleData numbers each batch and writes it, and afterHandleDataBatch
 * stores the file, updates the log and closes the dialog opened by openProcessHandler. The fields
 * filled in beforePrepareDataBatch are read by every later batch call, so it has to run first.
 */
package kd.sit.itc.business.taxtaskguide.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.data.ExportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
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
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * 准备数据的导出
 *
 */
public class TaxDataBasicDownLoadTask extends AssignMultiThreadTask<Map<String, Object>> {
    private static final Log LOGGER = LogFactory.getLog(TaxDataBasicDownLoadTask.class);

    /**
     * Values of byKey that queryData switches on: with BY_FILE_ID the keys are tax file ids, with
     * BY_DATA_BASIC_ID they are prepare data ids, and with BY_FILE they are already loaded tax
     * file objects.
     */
    public static final String BY_FILE_ID = "0";

    public static final String BY_DATA_BASIC_ID = "1";

    public static final String BY_FILE = "2";

    /**
     * Used only as a packageData mode, never as a queryData case; any byKey outside the first
     * three makes queryData return an empty list.
     */
    public static final String BY_DATA_BASIC = "3";


    private final IFormView view;

    private final TaxTaskEntity taxTaskEntity;

    /**
     * Passed unchanged to TaxDataBasicInitTask.queryDeductionData; it stays null unless
     * setDeductionItems is called before batches are queried.
     */
    private TaxItemEntity[] deductionItems;

    private final BillList billList;

    private ExportResult exportResult;

    private Object exportLogId;

    private WorkbookInfo workbookInfo;

    /**
     * Value property of every content column of the sheet, in header order; these are the keys
     * that packageData fills for each row.
     */
    private List<String> props;

    /**
     * Select list for itc_taxpreparedata, used only when rows are loaded by prepare data id.
     */
    private String queryPropStr;

    /**
     * 该字段的map
     */
    private Map<String, Map<String, String>> combMapMap;

    /**
     * 脱敏字段的Map
     */
    private Map<String, IDataEntityProperty> desensitizeMap;

    /**
     * Localized prepared or not-prepared label, computed once and written to every row under
     * taxtask.taskstatus.
     */
    private String prepareStatus;

    private String orderBy;

    private String byKey;


    public TaxDataBasicDownLoadTask(TaxTaskEntity taxTaskEntity, BillList billList, String byKey) {
        this.taxTaskEntity = taxTaskEntity;
        this.billList = billList;
        this.view = billList.getView();
        this.byKey = byKey;
    }


    @Override
    protected BaseResult<?> beforePrepareDataBatch() {
        // Created before anything else because handleData and afterHandleDataBatch write into it,
        // and dealNum reports 0 while it is still null.
        exportResult = new ExportResult(0);

        // Month and day of the run become the file name suffix, so a run on 7 March gives "0307".
        String suffix = BaseDataConverter.formats(new Date(), "MMdd");
        String fileName = ResManager.loadKDString("导出算税准备数据_{0}", "TaxDataBasicDownLoadTask_0", "sit-itc-business",
                new Object[]{suffix});
        Map<String, Object> params = new HashMap<>(4);
        params.put("fileName", fileName);
        Map<String, BillList> sheetInfos = new HashMap<>(2);
        params.put("sheetInfos", sheetInfos);
        // Precondition: dataItemMap holds at least one entry; only its first key names the single
        // sheet that is bound to the bill list.
        String key = dataItemMap.entrySet().iterator().next().getKey();
        sheetInfos.put(key, billList);
        workbookInfo = WorkbookInfoGenerator.generateWith("billListExport", params);

        props = workbookInfo.getSheetInfo(key).getHeadCellBar()
                .getContentHeadCellInfoList().stream()
                .map(HeadCellInfo::getValueProp)
                .collect(Collectors.toList());
        PropertiesQueryInfo queryInfo = new PropertiesQueryInfo("itc_taxpreparedata");
        queryPropStr = SitDataServiceHelper.toQueryProperties(queryInfo, null);

        // The list's current sort is reused so the export rows follow what the user sees.
        orderBy = TaxTaskGuideViewHelper.fetchListDataProviderOrderBy(view.getPageCache());
        // An empty sort or a plain "id" is replaced by the default; otherwise id is appended as a
        // tiebreak, so "taxfile.number asc" becomes "taxfile.number asc, id desc" and rows with
        // equal sort values come out in a fixed order. A sort that already contains ",id" or ",
        // id" is left unchanged.
        if (StringUtils.isEmpty(orderBy) || "id".equals(orderBy)) {
            orderBy = "taxunit.name asc,taxfile.number asc, id desc";
        } else {
            if (!orderBy.contains(",id") && !orderBy.contains(", id")) {
                orderBy += ", id desc";
            }
        }

        desensitizeMap = SitDataServiceHelper.generateDesensitizeMap(billList.getEntityType(), props);
        // Per-property maps from stored combo values to their text, used by ExportValueConverter
        // and by the bizstatus lookup in packageData.
        combMapMap = SitDataServiceHelper.resolveCombValues("itc_taxpreparedata", props);

        // The log entry is keyed by the entity name joined with the task id, and its id is kept so
        // exportLog can reload and complete the same record.
        exportLogId = ExportLogHelper.create("", "itc_taxpreparedata" + taxTaskEntity.getId(), getTotalSize(), "1");

        if (taxTaskEntity.isPrepared()) {
            prepareStatus = ResManager.loadKDString("已完成", "TaxPrepareDataList_6", "sit-itc-formplugin");
        } else {
            prepareStatus = ResManager.loadKDString("未完成", "TaxPrepareDataList_5", "sit-itc-formplugin");
        }

        return BaseResult.success(null);
    }

    @Override
    protected List<Map<String, Object>> queryData(String key, List<?> keys) {
        HRBaseServiceHelper dataServiceHelper = new HRBaseServiceHelper("itc_taxpreparedata");
        HRBaseServiceHelper fileServiceHelper = new HRBaseServiceHelper("itc_taxfile");

        List<Map<String, Object>> dataList = new ArrayList<>(keys.size());

        List<QFilter> qFilters = new ArrayList<>(10);

        switch (byKey) {
            case BY_FILE_ID: {
                QFilter idFilter = new QFilter("id", "in", keys);
                // Tax files loaded by id get no deduction data, so every such row is marked with
                // bizstatus "0"; no sort order is applied here.
                DynamicObject[] taxFiles = fileServiceHelper.query("id,taxfile,taxtask,taxperson,bizstatus", new QFilter[]{idFilter});

                for (DynamicObject taxFile : taxFiles) {
                    dataList.add(packageData(BY_FILE, taxFile, null));
                }
                break;
            }
            case BY_DATA_BASIC_ID: {
                QFilter dataBasicIdsFilter = new QFilter("id", "in", keys);
                // Only this branch applies orderBy, so only rows loaded by prepare data id follow
                // the list's sort.
                DynamicObject[] taxDataBasic = dataServiceHelper.query(queryPropStr, new QFilter[]{dataBasicIdsFilter}, orderBy);

                qFilters.add(new QFilter("taxdatabasic.id", "in", keys));
                // Deduction data comes back keyed by tax file boid; a prepare data row without an
                // entry gets null and is packaged as not requiring deductions.
                Map<Long, Map<String, Object>> deductMap = TaxDataBasicInitTask.queryDeductionData(taxTaskEntity, deductionItems, qFilters);

                for (DynamicObject basic : taxDataBasic) {
                    dataList.add(packageData(BY_DATA_BASIC, basic, deductMap.get(basic.getLong("taxfile.boid"))));
                }
                break;
            }
            case BY_FILE: {
                // In this mode the keys are the tax file objects themselves, so only their ids are
                // pulled out for the deduction filter.
                List<Long> taxFileIds = keys.stream()
                        .map(e -> ((DynamicObject) e).getLong("id"))
                        .collect(Collectors.toList());

                qFilters.add(new QFilter("taxfile.id", "in", taxFileIds));

                Map<Long, Map<String, Object>> deductMap = TaxDataBasicInitTask.queryDeductionData(taxTaskEntity, deductionItems, qFilters);

                for (Object k : keys) {
                    DynamicObject taxFile = (DynamicObject) k;
                    dataList.add(packageData(BY_FILE, taxFile, deductMap.get(taxFile.getLong("boid"))));
                }

                break;
            }
        }

        return dataList;
    }

    /**
     * Builds one output row as a map from column property to display value; byFile chooses whether
     * the properties are read as they stand or with the "taxfile." prefix stripped.
     */
    private Map<String, Object> packageData(String byFile, DynamicObject taxFile, Map<String, Object> deduct) {
        Map<String, Object> cond = new HashMap<>(32);

        if (BY_DATA_BASIC.equals(byFile)) {
            for (String prop : props) {
                // A column whose value fails to read or convert is logged and left out of the
                // map, and the row is still returned.
                try {
                    IDataEntityProperty property = desensitizeMap.get(prop);
                    // Masked columns take the privacy center value for the export scene in the
                    // current language instead of the converted value.
                    if (property != null) {
                        Object desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(
                                property, Lang.get().toString(), "EXPORT",
                                taxFile, taxFile.get(prop));
                        cond.put(prop, desensitizeValue);
                        continue;
                    }

                    Map<String, String> combMap = combMapMap.get(prop);
                    cond.put(prop, ExportValueConverter.getValue(taxFile, prop, combMap));
                } catch (Exception e) {
                    LOGGER.warn("export value of {} failed", prop, e);
                }
            }
        } else {
            for (String prop : props) {
                if (prop.startsWith("taxfile.")) {
                    // "taxfile." is eight characters, so "taxfile.name" becomes "name"; the combo
                    // map, the converter and the masked value use the stripped name, while the
                    // masking lookup and the output key keep the full property.
                    String fileProp = prop.substring(8);
                    Map<String, String> combMap = combMapMap.get(fileProp);
                    try {
                        IDataEntityProperty property = desensitizeMap.get(prop);
                        if (property != null) {
                            Object desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(
                                    property, Lang.get().toString(), "EXPORT",
                                    taxFile, taxFile.get(fileProp));
                            cond.put(prop, desensitizeValue);
                            continue;
                        }
                        cond.put(prop, ExportValueConverter.getValue(taxFile, fileProp, combMap));
                    } catch (Exception e) {
                        LOGGER.warn("export value of {} failed", prop, e);
                    }
                } else {
                    // Columns without the prefix are read the same way as in the prepare data
                    // mode.
                    Map<String, String> combMap = combMapMap.get(prop);
                    try {
                        IDataEntityProperty property = desensitizeMap.get(prop);
                        if (property != null) {
                            Object desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(
                                    property, Lang.get().toString(), "EXPORT",
                                    taxFile, taxFile.get(prop));
                            cond.put(prop, desensitizeValue);
                            continue;
                        }
                        cond.put(prop, ExportValueConverter.getValue(taxFile, prop, combMap));
                    } catch (Exception e) {
                        LOGGER.warn("export value of {} failed", prop, e);
                    }
                }
            }
        }

        Map<String, String> bizStatusCombMap = combMapMap.get("bizstatus");
        // bizstatus shows the label for code "0" when there is no deduction and for "1" when there
        // is; without a combo map the raw code is written.
        if (deduct == null) {
            // 无扣除项不要求
            cond.put("bizstatus", bizStatusCombMap != null ? bizStatusCombMap.get("0") : "0");
        } else {
            // 有数据才要求
            cond.put("bizstatus", bizStatusCombMap != null ? bizStatusCombMap.get("1") : "1");
            // refstatus is removed from deduct before the loop, so it is copied as it is and never
            // as an item value; the removal changes the map taken from deductMap.
            cond.put("refstatus", deduct.remove("refstatus"));

            for (Map.Entry<String, Object> entry : deduct.entrySet()) {
                // Only entries holding a DynamicObject are copied, as their itemvalue string;
                // other deduction values are not added to the row.
                if (entry.getValue() instanceof DynamicObject) {
                    // comb类型，需要存itemvalue
                    cond.put(entry.getKey(), ((DynamicObject) entry.getValue()).getString("itemvalue"));
                }
            }
        }

        cond.put("taxtask.taskstatus", prepareStatus);
        return cond;
    }

    @Override
    protected BatchResult<Map<String, Object>> handleData(DataBatch<Map<String, Object>> dataBatch) {
        List<Map<String, Object>> dataList = dataBatch.getDataList();
        // Rows are numbered across the whole export: with startIndex 200, the third row of the
        // batch gets fseq 203.
        try {
            int startIndex = dataBatch.getStartIndex();
            for (int i = 0; i < dataList.size(); i++) {
                dataList.get(i).put("fseq", startIndex + i + 1);
            }
            ExcelHelper.writeData(workbookInfo, dataBatch, exportResult);
        } catch (Exception e) {
            // A write failure is recorded in exportResult and the whole batch is reported as
            // failed together with its rows.
            exportResult.addMessage(e.getMessage());
            return new BatchResult<>(false, dataList);
        }
        return new BatchResult<>(true, dataList);
    }

    @Override
    protected BaseResult<Map<String, Object>> afterHandleDataBatch(int status) {
        Map<String, Object> cond = new HashMap<>(2);

        // The file is stored only when status is 0 and a workbook exists; otherwise the log is
        // completed with an empty download url.
        if (status == 0 && workbookInfo.getWorkbook() != null) {
            String url = ExcelHelper.storeFile(workbookInfo.getWorkbook(), workbookInfo.fullName());
            cond.put("url", url);

            // Collected messages are cut to 255 characters for the log entry.
            exportLog(finalResult.getSuccessResult().size(), url, exportResult.generateMessage(255));
        } else {
            exportLog(0, "", exportResult.generateMessage(255));
        }

        // The dialog is closed with cond, which holds the url only when a file was stored.
        processHandler.close(cond);
        GlobalParam.remove();
        return BaseResult.success(null);
    }

    private void exportLog(int complete, String url, String data) {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_exportlog");
        // The log entry created in beforePrepareDataBatch is reloaded by its id and updated with
        // the final counts.
        DynamicObject dyn = BusinessDataReader.loadSingle(exportLogId, objType);

        List<Map<String, Object>> successResult = finalResult.getSuccessResult();
        // total is the number of successful plus failed rows from finalResult, and complete is the
        // count passed in (the successful rows, or 0 when no file was stored); exportstatus is set
        // to "1" on both paths.
        dyn.set("total", successResult.size() + finalResult.getFailResultOriginal().size());
        dyn.set("complete", complete);
        dyn.set("downloadurl", url);
        dyn.set("logs", data);
        dyn.set("exportstatus", "1");
        dyn.set("finishtime", new Date());

        BusinessDataWriter.save((IDataEntityType) objType, new Object[]{dyn});
    }

    @Override
    protected ProcessHandler openProcessHandler() {
        // The dialog calls back "downloadClose" when it closes, and its title text is given
        // through labelVal.
        processHandler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);
        cond.put("callback", "downloadClose");
        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);

        labelVal.put("title", ResManager.loadKDString("正在导出个税记录，完成后将自动下载", "TaxTaskGuideDownLoadTask_2",
                "sit-itc-formplugin"));

        processHandler.open(view, ResManager.loadKDString("导出进度", "TaxTaskGuideDownLoadTask_1",
                "sit-itc-formplugin"), cond);
        return processHandler;
    }

    @Override
    protected long dealNum() {
        // Guards calls made before beforePrepareDataBatch has created exportResult.
        if (exportResult == null) {
            return 0;
        }
        return exportResult.dealNum();
    }

    @Override
    protected void appendLog(String msg) {
        exportResult.addMessage(msg);
    }

    /**
     * Call this before the batches are queried, because queryData passes the items to the
     * deduction query.
     */
    public void setDeductionItems(TaxItemEntity[] deductionItems) {
        this.deductionItems = deductionItems;
    }

}
