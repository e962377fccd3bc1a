/*
 * Holds the shared state of one tax-result import run and reports its progress. The state includes
 * the form view or page id, log id, attachment url, a bounded queue of parsed rows, the import
 * logger, lookup maps for templates, tax items and credential types, and plugins built from the
 * main entity id. Both constructors fill the same fields; the second also records a page id, so
 * progress can still be written when no form view is given. feedbackProgress merges the latest
 * progress, counts and error into a JSON string kept in the page cache, then asks the cache to
 * save its changes.
 */
package kd.sit.itc.business.taxtaskguide.imports;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.sit.itc.business.common.model.TaxtemplateEntity;
import kd.sit.itc.business.taxfile.imports.plugin.ITaxImportPlugin;
import kd.sit.itc.business.taxfile.imports.plugin.ImportPluginGenerate;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

public class TaxResultImportConfig {

	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(TaxResultImportConfig.class);
	/**
	 * 批量导入500条一操作
	 */
	public static final int BATCH_IMPORT_SIZE = 500;
	/**
	 * Multiplies the batch size to give the queue capacity, so at most three batches of rows (500
	 * * 3 = 1500) can wait between producer and consumer.
	 */
	private static final int IMPORT_MULTIPLY_SIZE = 3;
	/**
	 * 表单
	 */
	private IFormView formView;
	/**
	 * 导入任务
	 */
	private Object logId;
	/**
	 * 导入是否完成
	 */
	private volatile boolean isComplete;
	/**
	 * 附件路径
	 */
	private String url;
	/**
	 * 导入生产者和消费者模式的缓存队列
	 */
	private LinkedBlockingQueue<ImportBillData> dataQueue;
	/**
	 * 导入日志记录器
	 */
	private ImportLogger importLogger;
	/**
	 * 缓存转换数据模板需要得到的参数
	 */
	private Long taxUnitId;
	private Map<Integer, TaxtemplateEntity> templateMap;
	private TaxTaskEntity taxTask;
	private TaxTaskGuideStepCaseInfo stepCaseInfo;
	private MainEntityType entityType;
	/**
	 * 开始导入的行号
	 */
	private int headerLineNumber;
	/**
	 * 操作类型
	 */
	private TaxTaskGuideOpEnum opEnum;

	Map<Long, TaxItemEntity> itemMap;
	/**证件类型*/
	Map<String, DynamicObject> credentialstype;
	/**
	 * 临时的缓存数据
	 * */
	private Map<String, Object> cacheInfoMap = new HashMap<>(16);
	/**
	 * 组件插件对象
	 */
	private List<ITaxImportPlugin> importPlugins;
	/**
	 * 只处理的字段
	 */
	private Set<Integer> onlyFields;
	/**
	 * 向导中的页面ID
	 */
	private String pageId;

	public Long getTaxUnitId() {
		return taxUnitId;
	}

	public void setTaxUnitId(Long taxUnitId) {
		this.taxUnitId = taxUnitId;
	}

	/**
	 * Leaves pageId null, so feedbackProgress can only find a cache through the form view unless
	 * setPageId is called later.
	 */
	public TaxResultImportConfig(IFormView view, Object logId, String url, String mainEntityId,
			Map<Integer, TaxtemplateEntity> templateMap, Map<Long, TaxItemEntity> itemMap, TaxTaskEntity taxTask, Map<String, DynamicObject> credentialstype, Set<Integer> onlyFields,
			TaxTaskGuideStepCaseInfo stepCaseInfo, int headerLineNumber, TaxTaskGuideOpEnum opEnum, Long taxUnitId) {
		this.formView = view;
		this.logId = logId;
		this.url = url;
		// The logger is built from the attachment url, so each imported file gets its own logger.
		this.importLogger = new ImportLogger(url);
		// A bounded queue: once 1500 rows are waiting, a blocking put waits until the consumer
		// takes some.
		this.dataQueue = new LinkedBlockingQueue<ImportBillData>(BATCH_IMPORT_SIZE * IMPORT_MULTIPLY_SIZE);
		this.templateMap = templateMap;
		this.itemMap = itemMap;
		this.credentialstype = credentialstype;
		this.onlyFields = onlyFields;
		this.taxTask = taxTask;
		this.stepCaseInfo = stepCaseInfo;
		this.headerLineNumber = headerLineNumber;
		this.opEnum = opEnum;
		// Plugins are chosen by the main entity id, so every config for the same entity gets the
		// same kind of plugin list.
		this.importPlugins = ImportPluginGenerate.generate(mainEntityId);
		// entityType is not yet set here, so metadata is always looked up once per instance from
		// mainEntityId.
		if (this.entityType == null) {
			this.entityType = MetadataServiceHelper.getDataEntityType(mainEntityId);
		}
		this.taxUnitId = taxUnitId; 
	}
	
	/**
	 * Same setup as the other constructor, plus the page id that feedbackProgress uses to open a
	 * PageCache when the view is null.
	 */
	public TaxResultImportConfig(String pageId, IFormView view, Object logId, String url, String mainEntityId,
			Map<Integer, TaxtemplateEntity> templateMap, Map<Long, TaxItemEntity> itemMap, TaxTaskEntity taxTask, Map<String, DynamicObject> credentialstype, Set<Integer> onlyFields,
			TaxTaskGuideStepCaseInfo stepCaseInfo, int headerLineNumber, TaxTaskGuideOpEnum opEnum, Long taxUnitId) {
		this.pageId = pageId;
		this.formView = view;
		this.logId = logId;
		this.url = url;
		this.importLogger = new ImportLogger(url);
		this.dataQueue = new LinkedBlockingQueue<ImportBillData>(BATCH_IMPORT_SIZE * IMPORT_MULTIPLY_SIZE);
		this.templateMap = templateMap;
		this.itemMap = itemMap;
		this.credentialstype = credentialstype;
		this.onlyFields = onlyFields;
		this.taxTask = taxTask;
		this.stepCaseInfo = stepCaseInfo;
		this.headerLineNumber = headerLineNumber;
		this.opEnum = opEnum;
		this.importPlugins = ImportPluginGenerate.generate(mainEntityId);
		if (this.entityType == null) {
			this.entityType = MetadataServiceHelper.getDataEntityType(mainEntityId);
		}
		this.taxUnitId = taxUnitId; 
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public TaxTaskGuideOpEnum getOpEnum() {
		return opEnum;
	}

	public void setOpEnum(TaxTaskGuideOpEnum opEnum) {
		this.opEnum = opEnum;
	}

	public TaxTaskGuideStepCaseInfo getStepCaseInfo() {
		return stepCaseInfo;
	}

	public void setStepCaseInfo(TaxTaskGuideStepCaseInfo stepCaseInfo) {
		this.stepCaseInfo = stepCaseInfo;
	}

	public Set<Integer> getOnlyFields() {
		return onlyFields;
	}

	public void setOnlyFields(Set<Integer> onlyFields) {
		this.onlyFields = onlyFields;
	}

	public Map<String, DynamicObject> getCredentialstype() {
		return credentialstype;
	}

	public void setCredentialstype(Map<String, DynamicObject> credentialstype) {
		this.credentialstype = credentialstype;
	}

	public TaxTaskEntity getTaxTask() {
		return taxTask;
	}

	public void setTaxTask(TaxTaskEntity taxTask) {
		this.taxTask = taxTask;
	}

	public Map<Long, TaxItemEntity> getItemMap() {
		return itemMap;
	}

	public void setItemMap(Map<Long, TaxItemEntity> itemMap) {
		this.itemMap = itemMap;
	}

	public Map<Integer, TaxtemplateEntity> getTemplateMap() {
		return templateMap;
	}

	public void setTemplateMap(Map<Integer, TaxtemplateEntity> templateMap) {
		this.templateMap = templateMap;
	}

	public IFormView getFormView() {
		return formView;
	}

	public void setFormView(IFormView formView) {
		this.formView = formView;
	}

	public Object getLogId() {
		return logId;
	}

	public void setLogId(Object logId) {
		this.logId = logId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isComplete() {
		return isComplete;
	}

	/**
	 * The flag starts false and only changes through this setter, so it is the caller's signal
	 * that production of rows has ended.
	 */
	public void setComplete(boolean complete) {
		isComplete = complete;
	}

	/**
	 * The same queue instance is handed to every caller, which is how producer and consumer share
	 * rows.
	 */
	public LinkedBlockingQueue<ImportBillData> getDataQueue() {
		return dataQueue;
	}

	public void setDataQueue(LinkedBlockingQueue<ImportBillData> dataQueue) {
		this.dataQueue = dataQueue;
	}

	public ImportLogger getImportLogger() {
		return importLogger;
	}

	public void setImportLogger(ImportLogger importLogger) {
		this.importLogger = importLogger;
	}

	public List<ITaxImportPlugin> getImportPlugins() {
		return importPlugins;
	}

	public void setImportPlugins(List<ITaxImportPlugin> importPlugins) {
		this.importPlugins = importPlugins;
	}

	/**
	 * The map starts empty and is returned live, so writes made through one holder of this config
	 * are seen by all others.
	 */
	public Map<String, Object> getCacheInfoMap() {
		return cacheInfoMap;
	}

	public void setCacheInfoMap(Map<String, Object> cacheInfoMap) {
		this.cacheInfoMap = cacheInfoMap;
	}

	public MainEntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(MainEntityType entityType) {
		this.entityType = entityType;
	}

	public int getHeaderLineNumber() {
		return headerLineNumber;
	}

	public void setHeaderLineNumber(int headerLineNumber) {
		this.headerLineNumber = headerLineNumber;
	}

	/**
	 * 进度条回调
	 *
	 * @param progress
	 *            进度
	 * @param errMsg
	 *            提示文字
	 * @param failed
	 *            失败数
	 * @param succeed
	 *            成功数
	 */
	public synchronized void feedbackProgress(int progress, ImportLogger importLogger, String errMsg, int failed,
			int succeed,boolean doImport) {
		// The view's cache service is preferred; a PageCache for the stored page id is the
		// fallback when there is no view.
		IPageCache cache = null;
		if(null == formView) {
			cache = new PageCache(this.pageId);
		} else {
			cache = formView.getService(IPageCache.class);
		}
		// With no cache there is nowhere to report to, so the call ends quietly without error.
		if(null == cache) {
			return;
		}
		String cachedLogStr = cache.get("Cached_Import_Logger");
		// Earlier values are kept so fields not touched by this call survive, e.g. counts written
		// before an error-only call.
		JSONObject map = StringUtils.isEmpty(cachedLogStr) ? new JSONObject() : JSON.parseObject(cachedLogStr);
		// Progress only moves forward here: cached 60 and new 40 leaves 60, while new 75 replaces
		// it.
		if (progress > map.getIntValue("progress")) {
			map.put("progress", progress);
		}
		// Counts are overwritten, not added, so callers must pass running totals rather than
		// deltas.
		if (importLogger != null) {
			map.put("rowindex", importLogger.getRowIndex());
			map.put("lastrowindex", importLogger.getLastRowIndex());
			map.put("total", importLogger.getTotal());
			map.put("succeed", succeed);
			map.put("failed", failed);
		}
		// An error message forces the given progress even if lower, e.g. cached 60 with an error
		// at 40 stores 40.
		if (!StringUtils.isEmpty(errMsg)) {
			map.put("err", errMsg);
			map.put("progress", progress);
		}
		cachedLogStr = JSON.toJSONString(map);
		log.info("Cached_Import_Logger ----> {}",cachedLogStr);
		// The same JSON is stored under a general key and a url-specific key, so each attachment's
		// progress can also be read on its own.
		cache.put("Cached_Import_Logger", cachedLogStr);
		cache.put("Cached_Import_Logger_" + this.url, cachedLogStr);
		// saveChanges is looked up by reflection on the cache's runtime class; if it is missing or
		// throws, the error is only logged and the entries stay as they are.
		try {
			Method method = cache.getClass().getMethod("saveChanges");
			method.invoke(cache);
		} catch (Exception e) {
			log.error(e);
		}
	}
}
