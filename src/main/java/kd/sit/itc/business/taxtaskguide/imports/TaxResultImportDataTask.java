/*
 * Two instances of this Runnable, one per type, cooperate through the shared config. The resolver
 * puts rows into the config's queue and sets the complete flag when reading ends. The importer
 * polls the queue, imports each batch, reports progress and finally writes the import log. The
 * importer stops only after the resolver has set the flag. Each batch validates its rows, matches
 * them to tax data basics, loads or creates target records, writes the values and saves them by
 * the path the operation type selects.
 */
package kd.sit.itc.business.taxtaskguide.imports;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.common.model.TaxtemplateEntity;
import kd.sit.itc.business.taxdata.TaxDataServiceHelper;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 任务向导引入任务：resolveExcel 解析附件行放入缓存队列（生产者），importData 从队列分批取行写入数据（消费者）。
 * Both tasks of one file share its TaxResultImportConfig. A data row is matched to the task's tax
 * data basic through the template's unique columns (field keys of itc_taxdatabasic); its tax item
 * values go to the entry of the basic's record of the imported entity, made when there is none.
 */
public class TaxResultImportDataTask implements Runnable {

    private static final Log LOGGER = LogFactory.getLog(TaxResultImportDataTask.class);

    private final RequestContext requestContext;
    private final TaxResultImportConfig conf;
    private final String type;

    public TaxResultImportDataTask(RequestContext requestContext, TaxResultImportConfig conf, String type) {
        this.requestContext = requestContext;
        this.conf = conf;
        this.type = type;
    }

    @Override
    public void run() {
        // Binds the caller's request context to this thread for the run and clears it afterwards,
        // so a reused thread does not carry it into the next task. Any other type does nothing.
        RequestContext.set(requestContext);
        try {
            if ("resolveExcel".equals(type)) {
                resolveExcel();
            } else if ("importData".equals(type)) {
                importData();
            }
        } finally {
            RequestContext.set(null);
        }
    }

    /**
     * 解析附件：表头行之后的非空行逐行放入队列，结束（含失败）时置完成标记
     */
    private void resolveExcel() {
        ImportLogger importLogger = conf.getImportLogger();
        int headerLineNumber = conf.getHeaderLineNumber();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(conf.getUrl())) {
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(SheetHandler.ParsedRow row) {
                    // The total is recomputed on every row from the sheet's row count: with
                    // headerLineNumber 2 and ten rows numbered 0 to 9, rows 0 to 2 are header and
                    // the total is 10 - 2 - 1 = 7.
                    importLogger.setLastRowIndex(getRowCount() - 1);
                    importLogger.setTotal(Math.max(0, getRowCount() - headerLineNumber - 1));
                    if (row.getRowNum() <= headerLineNumber || row.isEmpty()) {
                        return;
                    }
                    importLogger.setRowIndex(row.getRowNum());
                    try {
                        // An interrupted put restores the interrupt flag and rethrows as a
                        // business exception, which ends reading through the catch below.
                        conf.getDataQueue().put(new ImportBillData(row.getRowNum(), row.getData()));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new KDBizException(e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            LOGGER.error(e);
            String errMsg = ResManager.loadKDString("引入文件解析失败：{0}", "TaxResultImportDataTask_0", "sit-itc-business", String.valueOf(e.getMessage()));
            // A read failure reports progress 100 with the message, but rows queued before it are
            // still imported.
            conf.feedbackProgress(100, importLogger, errMsg, 0, 0, true);
        } finally {
            // Set in finally so the importer always sees the end, even after a failure, and does
            // not poll forever.
            conf.setComplete(true);
        }
    }

    /**
     * 引入数据：每500行一批写入，每批后回写进度，全部结束时进度为100
     */
    private void importData() {
        // These count rows, not messages, so a row with several errors counts once as failed.
        int succeed = 0;
        int failed = 0;
        List<ImportBillData> batch = new ArrayList<>(TaxResultImportConfig.BATCH_IMPORT_SIZE);
        try {
            while (true) {
                // Completion is read before polling: once it is set and the poll finds nothing,
                // every row has been taken.
                boolean complete = conf.isComplete();
                ImportBillData row = conf.getDataQueue().poll(100, TimeUnit.MILLISECONDS);
                if (row != null) {
                    batch.add(row);
                }
                // The loop ends only when the resolver had finished before this poll and the poll
                // found nothing.
                boolean end = row == null && complete;
                // Flushes at BATCH_IMPORT_SIZE rows, or with the leftover rows at the end. An
                // empty leftover is not imported.
                if (batch.size() >= TaxResultImportConfig.BATCH_IMPORT_SIZE || end && !batch.isEmpty()) {
                    int batchSucceed = importBatch(batch);
                    succeed += batchSucceed;
                    failed += batch.size() - batchSucceed;
                    batch.clear();
                    int total = conf.getImportLogger().getTotal();
                    // Capped at 99 so that only the final report says 100: with a total of 1200,
                    // the batches report 41, 83 and then 99 rather than 100.
                    int progress = total <= 0 ? 0 : Math.min(99, (succeed + failed) * 100 / total);
                    conf.feedbackProgress(progress, conf.getImportLogger(), null, failed, succeed, true);
                }
                if (end) {
                    break;
                }
            }
        } catch (InterruptedException e) {
            // An interrupt restores the flag and leaves the loop. Rows still in the pending batch
            // or the queue are not imported, but the log and the final progress are still written.
            Thread.currentThread().interrupt();
        }
        saveImportLog(succeed, failed);
        conf.feedbackProgress(100, conf.getImportLogger(), null, failed, succeed, true);
    }

    /**
     * 引入结束时把成功数、失败数和每个失败行的行号与原因写入该文件的引入日志
     */
    private void saveImportLog(int succeed, int failed) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_importlog");
        // The log record named by conf.getLogId() is expected to exist.
        DynamicObject importLog = helper.queryOne(conf.getLogId());
        importLog.set("succeedcount", succeed);
        importLog.set("failedcount", failed);
        DynamicObjectCollection entries = importLog.getDynamicObjectCollection("entryentity");
        // Writes one log entry per row number with its messages joined, while the counts come from
        // the caller.
        conf.getImportLogger().getLogs().forEach((rowNum, messages) -> {
            DynamicObject entry = entries.addNew();
            entry.set("rownum", rowNum);
            entry.set("message", String.join("；", messages));
        });
        helper.updateOne(importLog);
    }

    /**
     * 写入一批行，返回成功行数；失败行的原因记入引入日志
     */
    private int importBatch(List<ImportBillData> rows) {
        ImportLogger importLogger = conf.getImportLogger();
        Map<Integer, TaxtemplateEntity> templateMap = conf.getTemplateMap();
        // Only unique columns with a field key can match a basic, since that key is the field
        // looked up on itc_taxdatabasic.
        List<Integer> keyColumns = new ArrayList<>(conf.getOnlyFields().size());
        for (Integer column : conf.getOnlyFields()) {
            if (!StringUtils.isBlank(templateMap.get(column).getFieldKey())) {
                keyColumns.add(column);
            }
        }
        Map<ImportBillData, Map<Long, BigDecimal>> rowValues = new LinkedHashMap<>(rows.size());
        for (ImportBillData row : rows) {
            StringJoiner errors = new StringJoiner("；");
            Map<Long, BigDecimal> values = readRow(row, errors);
            // Without a usable unique column every row fails, after its own errors have been
            // collected.
            if (keyColumns.isEmpty()) {
                errors.add(ResManager.loadKDString("引入模板未设置唯一字段。", "TaxResultImportDataTask_1", "sit-itc-business"));
            }
            // A row with any error is logged once with all its messages and left out of the batch.
            if (errors.length() > 0) {
                importLogger.log(row.getRowNum(), errors.toString());
                continue;
            }
            rowValues.put(row, values);
        }
        if (rowValues.isEmpty()) {
            return 0;
        }
        // One query matches all the valid rows of the batch.
        Map<String, List<DynamicObject>> basicMap = loadTaxDataBasic(rowValues.keySet(), keyColumns);
        Map<Long, DynamicObject> basics = new LinkedHashMap<>(rowValues.size());
        Map<ImportBillData, Long> rowBasic = new LinkedHashMap<>(rowValues.size());
        for (ImportBillData row : rowValues.keySet()) {
            // The row's key is its trimmed unique cells joined by #, the same form that
            // loadTaxDataBasic builds from each basic: cells E01 and X give E01#X.
            List<DynamicObject> found = basicMap.get(rowKey(row, keyColumns));
            if (found == null) {
                importLogger.log(row.getRowNum(), ResManager.loadKDString("当前任务中未找到该人员的计税档案。", "TaxResultImportDataTask_2", "sit-itc-business"));
            } else if (found.size() > 1) {
                importLogger.log(row.getRowNum(), ResManager.loadKDString("当前任务中按唯一字段找到多条计税档案。", "TaxResultImportDataTask_3", "sit-itc-business"));
            } else {
                // Two rows matching the same basic share one target, so for an item in both rows
                // the later row's value wins, and both rows count as succeeded.
                basics.put(found.get(0).getLong("id"), found.get(0));
                rowBasic.put(row, found.get(0).getLong("id"));
            }
        }
        if (rowBasic.isEmpty()) {
            return 0;
        }
        // Targets are keyed by basic id and include new, unsaved records for basics that have
        // none.
        Map<Long, DynamicObject> targets = loadTargets(basics);
        for (Map.Entry<ImportBillData, Long> entry : rowBasic.entrySet()) {
            setItemValues(targets.get(entry.getValue()), rowValues.get(entry.getKey()));
        }
        if (conf.getOpEnum() == TaxTaskGuideOpEnum.IMPORT_SAD) {
            // 专项附加扣除：扣除数据与计税档案的导入状态一并保存
            BatchResult<DynamicObject> deductResult = new BatchResult<>(true, new ArrayList<>(targets.values()));
            TaxTaskGuideImportDBServiceHelper.saveTaxDeduct(deductResult, new ArrayList<>(basics.values()), conf.getTaxTask(),
                    conf.getStepCaseInfo(), conf.getOpEnum(), true);
            // A failed save fails every matched row of the batch with the same message.
            if (!deductResult.isSuccess()) {
                rowBasic.keySet().forEach(row -> importLogger.log(row.getRowNum(), deductResult.getMessage()));
                return 0;
            }
            return rowBasic.size();
        }
        try {
            // 个税数据经向导的保存：写任务操作记录、引入操作记录并触发批量操作后的监听，失败时整批回滚
            TaxDataServiceHelper.saveTaxData(new BatchResult<>(true, new ArrayList<>(targets.values())), conf.getTaxTask(),
                    conf.getStepCaseInfo(), conf.getOpEnum(), true);
        } catch (RuntimeException e) {
            LOGGER.error(e);
            rowBasic.keySet().forEach(row -> importLogger.log(row.getRowNum(), String.valueOf(e.getMessage())));
            return 0;
        }
        // Successes are the matched rows only, because rows rejected earlier in the batch were
        // already logged.
        return rowBasic.size();
    }

    /**
     * 校验必录列并读取个税项目列的数值（只取任务中的个税项目）
     */
    private Map<Long, BigDecimal> readRow(ImportBillData row, StringJoiner errors) {
        Map<Long, BigDecimal> values = new HashMap<>(16);
        for (Map.Entry<Integer, TaxtemplateEntity> column : conf.getTemplateMap().entrySet()) {
            TaxtemplateEntity template = column.getValue();
            String cell = row.getData().get(column.getKey());
            // A blank cell is never parsed, and it is an error only in a must-input column.
            if (StringUtils.isBlank(cell)) {
                if (template.isMustInput()) {
                    errors.add(ResManager.loadKDString("{0}不能为空", "TaxResultImportDataTask_4", "sit-itc-business", template.getImportField()));
                }
                continue;
            }
            Long taxItemId = template.getTaxItemId();
            // Columns without a tax item, or whose item is not in the task, contribute no value.
            if (taxItemId == null || taxItemId == 0L || !conf.getItemMap().containsKey(taxItemId)) {
                continue;
            }
            try {
                // Thousands separators are removed before parsing, so " 1,234.50 " becomes
                // 1234.50. Any other non-numeric text is a row error.
                values.put(taxItemId, new BigDecimal(cell.trim().replace(",", "")));
            } catch (NumberFormatException e) {
                errors.add(ResManager.loadKDString("{0}应为数字", "TaxResultImportDataTask_5", "sit-itc-business", template.getImportField()));
            }
        }
        return values;
    }

    private String rowKey(ImportBillData row, List<Integer> keyColumns) {
        StringJoiner key = new StringJoiner("#");
        // A missing cell counts as an empty string, matching how loadTaxDataBasic collects the
        // values.
        keyColumns.forEach(column -> key.add(row.getData().getOrDefault(column, "").trim()));
        return key.toString();
    }

    /**
     * 按唯一字段查询当前任务的有效计税档案，按唯一字段值分组
     */
    private Map<String, List<DynamicObject>> loadTaxDataBasic(Set<ImportBillData> rows, List<Integer> keyColumns) {
        List<QFilter> filters = new ArrayList<>(keyColumns.size() + 2);
        filters.add(new QFilter("taxtask.id", "=", conf.getTaxTask().getId()));
        // Only basics of this task with status C are candidates.
        filters.add(new QFilter("status", "=", "C"));
        StringJoiner select = new StringJoiner(",");
        select.add("id");
        for (Integer column : keyColumns) {
            String fieldKey = conf.getTemplateMap().get(column).getFieldKey();
            Set<String> values = new HashSet<>(rows.size());
            rows.forEach(row -> values.add(row.getData().getOrDefault(column, "").trim()));
            // Each unique field is filtered on the set of values seen in the batch, so one query
            // serves all rows. A basic can pass every filter with values taken from different
            // rows, and the key grouping below sorts that out.
            filters.add(new QFilter(fieldKey, "in", values));
            select.add(fieldKey);
        }
        DynamicObject[] basics = new HRBaseServiceHelper("itc_taxdatabasic").query(select.toString(), filters.toArray(new QFilter[0]));
        Map<String, List<DynamicObject>> basicMap = new HashMap<>(basics.length);
        for (DynamicObject basic : basics) {
            StringJoiner key = new StringJoiner("#");
            keyColumns.forEach(column -> key.add(String.valueOf(basic.getString(conf.getTemplateMap().get(column).getFieldKey())).trim()));
            // Basics that share a key are kept together so that importBatch can reject the
            // ambiguous row.
            basicMap.computeIfAbsent(key.toString(), k -> new ArrayList<>(1)).add(basic);
        }
        return basicMap;
    }

    /**
     * 计税档案对应的引入实体数据（个税数据按页签的个税类别），没有时依据计税档案新建
     */
    private Map<Long, DynamicObject> loadTargets(Map<Long, DynamicObject> basics) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(conf.getEntityType().getName());
        // The step's tab value is the tax category. Without one, the category neither filters the
        // query nor is set on new records. The step info must be present in the config.
        Long taxCategoryId = conf.getStepCaseInfo().getTabValue();
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("taxdatabasic.id", "in", basics.keySet()));
        if (taxCategoryId != null) {
            filters.add(new QFilter("taxcategory.id", "=", taxCategoryId));
        }
        Map<Long, DynamicObject> targets = new HashMap<>(basics.size());
        for (DynamicObject target : helper.query("id,taxdatabasic,entryentity.taxitem,entryentity.itemvalue", filters.toArray(new QFilter[0]))) {
            // One target is kept per basic, and if several exist the last one read is used.
            targets.put(target.getLong("taxdatabasic.id"), target);
        }
        for (Map.Entry<Long, DynamicObject> basic : basics.entrySet()) {
            if (!targets.containsKey(basic.getKey())) {
                DynamicObject target;
                if (taxCategoryId != null) {
                    // With a category, TaxDataServiceHelper builds the new tax data. Otherwise an
                    // empty record gets only the basic, task and file copied from the basic.
                    target = TaxDataServiceHelper.newTaxData(helper, basic.getValue(), taxCategoryId);
                } else {
                    target = helper.generateEmptyDynamicObject();
                    target.set("taxdatabasic", basic.getValue());
                    target.set("taxtask", basic.getValue().get("taxtask"));
                    target.set("taxfile", basic.getValue().get("taxfile"));
                }
                targets.put(basic.getKey(), target);
            }
        }
        return targets;
    }

    private void setItemValues(DynamicObject target, Map<Long, BigDecimal> values) {
        DynamicObjectCollection entries = target.getDynamicObjectCollection("entryentity");
        Map<Long, DynamicObject> entryMap = new HashMap<>(entries.size());
        // Existing entries are indexed by tax item id, so each imported value overwrites its
        // entry, and items absent from the row keep their values.
        entries.forEach(entry -> entryMap.put(entry.getLong("taxitem.id"), entry));
        for (Map.Entry<Long, BigDecimal> value : values.entrySet()) {
            DynamicObject entry = entryMap.get(value.getKey());
            if (entry == null) {
                // An item with no entry yet gets a new one.
                entry = entries.addNew();
                entry.set("taxitem", value.getKey());
            }
            entry.set("itemvalue", value.getValue());
        }
    }
}
