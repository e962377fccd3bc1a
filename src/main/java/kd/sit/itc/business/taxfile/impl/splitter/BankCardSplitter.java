/*
 * Checks imported bank-card bills against the person's usable bank cards and binds each matching
 * card to the bill's bank-card row. The inherited extractFromBill supplies one row per bill.
 * validateBillValue then queries all current cards for every person in the batch in one call,
 * matches them by card number and sets perbankcard on the row. Later, setValue copies the card's
 * version id and deposit-bank province into the local record. Because getImportFields drops
 * bankcardnum, the number selects a card but is never copied as a plain field.
 */
package kd.sit.itc.business.taxfile.impl.splitter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 银行卡批量增加
 *
 */
public class BankCardSplitter extends TaxFileBillAbstractSplitter {

	@Override
	protected String getEntityCode() {
		// This code names the bill property holding the row and also the local entity that the
		// base class queries.
		return "itc_bankcard";
	}

	@Override
	protected List<DynamicObject> validateBillValue(List<DynamicObject> existEntityBills, Map<Long, DynamicObject> extractFromBillMap,
			BatchResult batchResult) {
		// A null or empty list is returned unchanged, so no card query runs.
		if (CollectionUtils.isEmpty(existEntityBills)) {
			return existEntityBills;
		}

		Set<Long> personIds = existEntityBills.stream().map(obj -> obj.getLong("person.id")).collect(Collectors.toSet());

		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_perbankcard");
		// The fields include sourcevid and bankdeposit.province.id because setValue later reads
		// both through perbankcard.
		String fields = "person,person.id,person.number,id,bankcardnum,status,enable,boid,bankdeposit.province.id,sourcevid";
		QFilter filter = new QFilter("person", "in", personIds);
		// Only cards that pass the current-history filter, have enable 1 and status C, and are not
		// deleted are candidates for matching.
		filter.and(BaseDataHisHelper.getHisCurrFilter());
		filter.and("enable", "=", "1");
		filter.and("status", "=", "C");
		filter.and("isdelete", "!=", "1");
		DynamicObject[] query = serviceHelper.query(fields, new QFilter[] {filter});

		// personId -> 可用银行卡
		Map<Long, List<DynamicObject>> personBankCardMap = Maps.newHashMapWithExpectedSize(personIds.size());
		if (query != null && query.length != 0) {
			for (DynamicObject bankCard : query) {
				long personId = bankCard.getLong("person.id");
				// Cards are grouped by person id so each bill only scans its own person's cards;
				// the capacity of 6 is just an initial size.
				List<DynamicObject> cards = personBankCardMap.computeIfAbsent(personId,
						key -> Lists.newArrayListWithCapacity(6));
				cards.add(bankCard);
			}
		}

		List<DynamicObject> successBills = Lists.newArrayListWithCapacity(existEntityBills.size());
		for (DynamicObject bill : existEntityBills) {
			Object key = linkKeyFromBill(bill);
			// Each bill here was put into extractFromBillMap under the same link key by
			// extractFromBill, so the row is expected to be present.
			DynamicObject subEntityDyn = extractFromBillMap.get(key);
			String bankCardNum = subEntityDyn.getString("bankcardnum");
			long personId = bill.getLong("person.id");
			List<DynamicObject> bankCards = personBankCardMap.get(personId);
			// A person with no usable card fails with the same message as a number that matches no
			// card.
			if (CollectionUtils.isEmpty(bankCards)) {
				batchResult.addFailItem(bill,
						MessageFormat.format(ResManager.loadKDString("个税人员“{0}”银行账号为“{1}”的银行卡不存在或不可用。", "BankCardSplitter_0", "sit-itc-business"), bill.getString("person.number"), bankCardNum));
				continue;
			}
			// 筛选银行账号相同的银行卡
			List<DynamicObject> importBankCards = Lists.newArrayListWithCapacity(bankCards.size());
			for (DynamicObject bankCard : bankCards) {
				if (StringUtils.equals(bankCardNum, bankCard.getString("bankcardnum"))) {
					importBankCards.add(bankCard);
				}
			}
			if (CollectionUtils.isEmpty(importBankCards)) {
				batchResult.addFailItem(bill,
						MessageFormat.format(ResManager.loadKDString("个税人员“{0}”银行账号为“{1}”的银行卡不存在或不可用。", "BankCardSplitter_0", "sit-itc-business"), bill.getString("person.number"), bankCardNum));
				continue;
			}
			// If two or more usable cards of the person carry the imported number, the bill fails
			// instead of picking one.
			if (importBankCards.size() > 1) {
				batchResult.addFailItem(bill,
						MessageFormat.format(ResManager.loadKDString("个税人员“{0}”存在多张银行账号为“{1}”的银行卡。", "BankCardSplitter_1", "sit-itc-business"), bill.getString("person.number"), bankCardNum));
				continue;
			}
			DynamicObject bankCard = importBankCards.get(0);
			// Later, setValue reads perbankcard.sourcevid and the province through this reference.
			subEntityDyn.set("perbankcard", bankCard);
			successBills.add(bill);
		}
		// Failed bills are recorded only in batchResult and are left out of the returned list.
		return successBills;
	}

	@Override
	protected Map<String, String> getImportFields() {
		Map<String, String> importFields = super.getImportFields();
		importFields.remove("bankcardnum");
		return importFields;
	}

	@Override
	protected void setValue(DynamicObject extraValue, DynamicObject localValue, Map<String, String> importFields,
			Set<String> nullFieldSet, TaxFileOpContext taxFileOpContext) {
		super.setValue(extraValue, localValue, importFields, nullFieldSet, taxFileOpContext);
		// This relies on perbankcard being present on localValue once super.setValue returns. Both
		// reads are then taken from that card.
		localValue.set("perbankcardvid", localValue.getLong("perbankcard.sourcevid"));
		localValue.set("province", localValue.getLong("perbankcard.bankdeposit.province.id"));
	}
}
