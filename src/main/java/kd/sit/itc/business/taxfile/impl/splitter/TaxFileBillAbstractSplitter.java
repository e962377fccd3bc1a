/*
 * Base class for splitters that import one sub-entity of a tax-file bill into its own record.
 * extractFromBill takes the first row of the collection named by getEntityCode from each bill, and
 * subclasses may adjust that row through fillBillObject. findOrCreateLocalObj loads the current
 * records linked to the bills' tax files and builds new records with generated ids for the rest.
 * It caches the result in the TaxFileOpContext under the entity code, so later calls reuse it.
 * getBsled lazily builds a far-future date.
 */
package kd.sit.itc.business.taxfile.impl.splitter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.SitDateUtil;

/**
 * 个税档案导入拆分类 <br/>
 * 查询条件为taxfileid
 * 
 *
 */
public abstract class TaxFileBillAbstractSplitter extends AbstractBillSplitter {

	protected static final Log logger = LogFactory.getLog(TaxFileBillAbstractSplitter.class);

	/**
	 * The value is filled by getBsled. It stays null until the first call, and also while parsing
	 * fails.
	 */
	protected Date bsled;

	@Override
	protected Map<Long, DynamicObject> extractFromBill(List<DynamicObject> bills, List<DynamicObject> existEntityBills) {
		Map<Long, DynamicObject> extractFromBillMap = new HashMap<>(bills.size());
		// bills must not be empty. The type is read from the first bill only and is assumed to be
		// shared by all of them.
		DynamicObjectType type = bills.get(0).getDynamicObjectType();
		for (DynamicObject bill : bills) {
			String entityCode = getEntityCode();
			// A missing property on the shared type ends the loop for every bill, so the returned
			// map stays empty.
			if (type.getProperty(entityCode) == null) {
				break;// 单据类型中不存在该子单据
			}
			DynamicObjectCollection collection = bill.getDynamicObjectCollection(entityCode);
			if (CollectionUtils.isEmpty(collection)) {
				continue;
			}
			// Only the first row is used; any further rows in the collection are ignored.
			DynamicObject objFromBill = collection.get(0);
			fillBillObject(objFromBill);
            extractFromBillMap.put(linkKeyFromBill(bill), objFromBill);
			// existEntityBills works as an output: only bills that have a row are appended, so it
			// ends up matching the returned map's keys.
			existEntityBills.add(bill);
		}
		return extractFromBillMap;
	}

	/**
	 * Hook run on each extracted row before it is stored; it does nothing by default.
	 */
	protected void fillBillObject(DynamicObject objFromBill) {
	}

	@Override
	protected Map<Long, DynamicObject> findOrCreateLocalObj(List<DynamicObject> bills, Map<Long, DynamicObject> extractFromBillMap,
			TaxFileOpContext taxFileOpContext) {
		String entityCode = getEntityCode();
		// 已缓存则直接返回
		Map<Long, DynamicObject> dataMap = taxFileOpContext.getInfo(entityCode);
		// A cached map is returned whatever bills are passed, so the first call in a context
		// decides its content.
		if (dataMap != null) {
			return dataMap;
		}

		dataMap = new HashMap<>(bills.size());
		//按bills里面的boid查询
		List<Long> billIds = new ArrayList<>(bills.size());
		bills.forEach(bill -> billIds.add(bill.getLong("boid")));

		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityCode);
		// The bills' boid values are matched against taxfile.id, together with the current-version
		// filter and status other than E.
		QFilter filter = new QFilter("taxfile.id", "in", billIds);
		filter.and(BaseDataHisHelper.getHisCurrFilter());
		filter.and("status", "!=", "E");
		DynamicObject[] query = serviceHelper.query(getFieldCodes(), new QFilter[] {filter});
		DynamicObjectType dynamicObjectType = null;
		if (query != null && query.length != 0) {
			for (DynamicObject obj : query) {
				// Records are keyed by taxfile.id, and the loop further down looks them up by
				// linkKeyFromBill. If two rows share a taxfile.id, the later one wins.
				dataMap.put(obj.getLong("taxfile.id"), obj);
			}
			dynamicObjectType = query[0].getDynamicObjectType();
		}

		// For example, 5 bills with 3 records found need 2 generated ids. The index advances only
		// when an object is actually created.
		if (bills.size() != dataMap.size()) {
			ORM orm = ORM.create();
			long[] pkIds = orm.genLongIds(entityCode, bills.size() - dataMap.size());
			AtomicInteger index = new AtomicInteger(0);
			for (DynamicObject bill : bills) {
				Long billId = linkKeyFromBill(bill);
				if (dataMap.containsKey(billId) || !extractFromBillMap.containsKey(billId)) {
					continue;
				}
                DynamicObject object;
                // The type of the queried rows is reused when there is one; otherwise the helper
                // builds an empty object of the entity.
                if(dynamicObjectType != null){
				    object = (DynamicObject) dynamicObjectType.createInstance();
                }else{
                    object = serviceHelper.generateEmptyDynamicObject();
                }
                // This builds a placeholder tax file holding only bsed, id and person from the
                // bill, so the new record can link to it without a load.
                DynamicObject taxFileEmpty = serviceHelper.generateEmptyDynamicObject("itc_taxfile");
                taxFileEmpty.set("bsed", bill.get("bsed"));
                taxFileEmpty.set("id", billId);

                //设置个税人员
                taxFileEmpty.set("person", bill.get("person"));

				long pkId = pkIds[index.getAndIncrement()];
                object.set("id", pkId);
				object.set("taxfile", taxFileEmpty);

				dataMap.put(billId, object);
			}
		}
		taxFileOpContext.addExtraInfo(entityCode, dataMap);
		return dataMap;
	}

	protected Date getBsled() {
		if (bsled == null) {
			Date date;
			try {
				// The date is parsed with its hour, minute, second and millisecond fields zeroed.
				// On ParseException the error is only logged, bsled stays null, and the next call
				// tries again.
				date = SitDateUtil.parseDate("2999-12-31");
				Calendar instance = Calendar.getInstance();
				instance.setTime(date);
				instance.set(Calendar.HOUR, 0);
				instance.set(Calendar.SECOND, 0);
				instance.set(Calendar.MINUTE, 0);
				instance.set(Calendar.MILLISECOND, 0);
				bsled = instance.getTime();
			} catch (ParseException e) {
				logger.info("TaxFileBillAbstractSplitter getBsled error: {}", e);
			}
		}
		return bsled;
	}
}
