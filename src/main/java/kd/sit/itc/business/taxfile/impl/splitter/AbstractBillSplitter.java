/*
 * Runs a fixed pipeline over import bills. A subclass pulls each bill's child row, keyed by the
 * bill's link key. The rows are validated, local data is found or created for the valid bills, and
 * each row's import fields are copied onto its local data. The entity code drives both the import
 * fields and the query fields through the entity metadata. Bills that fail validation are reported
 * as failures, and every other bill, with or without a child row, as a success.
 */
package kd.sit.itc.business.taxfile.impl.splitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.ResultItem;

/**
 * 个税档案导入单据拆分 <br/>
 * 从导入单据中取出子单据行，校验后写入对应子实体的本地数据（找到已有的或新建）。
 */
public abstract class AbstractBillSplitter {

    /**
     * 子实体标识，也是单据上存放子单据行的属性名
     */
    protected abstract String getEntityCode();

    /**
     * 取出子单据行：关联键 -> 子单据行；有子单据行的单据追加到 existEntityBills
     */
    protected abstract Map<Long, DynamicObject> extractFromBill(List<DynamicObject> bills, List<DynamicObject> existEntityBills);

    /**
     * 找到或新建本地数据：关联键 -> 本地数据
     */
    protected abstract Map<Long, DynamicObject> findOrCreateLocalObj(List<DynamicObject> bills, Map<Long, DynamicObject> extractFromBillMap,
            TaxFileOpContext taxFileOpContext);

    /**
     * 校验子单据行，失败的单据记入 batchResult，返回通过的单据
     */
    protected List<DynamicObject> validateBillValue(List<DynamicObject> existEntityBills, Map<Long, DynamicObject> extractFromBillMap,
            BatchResult batchResult) {
        // By default no bill fails, and every bill with a child row goes on to be written.
        return existEntityBills;
    }

    /**
     * 导入字段：子单据行字段 -> 本地数据字段，每次返回新的 map
     */
    protected Map<String, String> getImportFields() {
        // Every non-collection property of the child entity except id and taxfile maps to itself.
        // An entity with id, taxfile, name and an entry collection yields only name to name.
        Map<String, String> importFields = new HashMap<>(16);
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(getEntityCode()).getProperties()) {
            String name = property.getName();
            if (!"id".equals(name) && !"taxfile".equals(name) && !((DynamicProperty) property).isCollection()) {
                importFields.put(name, name);
            }
        }
        return importFields;
    }

    /**
     * 把子单据行上的导入字段写到本地数据；空值不覆盖，nullFieldSet 中的字段为空时清空
     */
    protected void setValue(DynamicObject extraValue, DynamicObject localValue, Map<String, String> importFields,
            Set<String> nullFieldSet, TaxFileOpContext taxFileOpContext) {
        for (Map.Entry<String, String> field : importFields.entrySet()) {
            // Fields that the child row's type lacks are skipped rather than read.
            if (extraValue.getDynamicObjectType().getProperty(field.getKey()) == null) {
                continue;
            }
            Object value = extraValue.get(field.getKey());
            // Null or an empty string leaves the local value as it was, so a blank import cell
            // never wipes existing data unless the field is listed in nullFieldSet.
            if (value != null && !"".equals(value)) {
                localValue.set(field.getValue(), value);
            } else if (nullFieldSet.contains(field.getKey())) {
                localValue.set(field.getValue(), null);
            }
        }
    }

    /**
     * 单据与档案的关联键：单据上的档案 boid
     */
    protected Long linkKeyFromBill(DynamicObject bill) {
        // This key must match the map keys that extractFromBill and findOrCreateLocalObj produce,
        // or the lookups in split find nothing.
        return bill.getLong("boid");
    }

    /**
     * 查询本地数据的字段
     */
    protected String getFieldCodes() {
        // Unlike getImportFields, this keeps id and taxfile, so the query also returns each local
        // record's key and link.
        return EntityMetadataCache.getDataEntityType(getEntityCode()).getProperties().stream()
                .filter(property -> !((DynamicProperty) property).isCollection())
                .map(IDataEntityProperty::getName).collect(Collectors.joining(","));
    }

    /**
     * 拆分：没有子单据行的单据原样成功；校验失败的单据记入失败项；其余单据的子单据行写入本地数据，
     * 本地数据按关联键缓存在 taxFileOpContext 的子实体标识下。
     */
    public BatchResult<DynamicObject> split(List<DynamicObject> bills, TaxFileOpContext taxFileOpContext) {
        BatchResult<DynamicObject> batchResult = new BatchResult<>();
        // Null or empty input gives an empty result with no successes.
        if (bills == null || bills.isEmpty()) {
            return batchResult;
        }
        List<DynamicObject> existEntityBills = new ArrayList<>(bills.size());
        // extractFromBill fills existEntityBills, so only bills that have a child row reach
        // validation.
        Map<Long, DynamicObject> extractFromBillMap = extractFromBill(bills, existEntityBills);
        List<DynamicObject> validBills = validateBillValue(existEntityBills, extractFromBillMap, batchResult);
        // A validator may return null or an empty list, and then nothing is written.
        if (validBills != null && !validBills.isEmpty()) {
            Map<Long, DynamicObject> localObjMap = findOrCreateLocalObj(validBills, extractFromBillMap, taxFileOpContext);
            Map<String, String> importFields = getImportFields();
            // The set is left empty, so in this pipeline blank child values never clear a local
            // field.
            Set<String> nullFieldSet = new HashSet<>(0);
            for (DynamicObject bill : validBills) {
                Long key = linkKeyFromBill(bill);
                setValue(extractFromBillMap.get(key), localObjMap.get(key), importFields, nullFieldSet, taxFileOpContext);
            }
        }
        // Bills recorded as failed are collected so that the loop below can mark all other bills,
        // including those with no child row, as successes.
        Set<DynamicObject> failBills = batchResult.getFailResultOriginal().stream().map(ResultItem::getData).collect(Collectors.toSet());
        for (DynamicObject bill : bills) {
            if (!failBills.contains(bill)) {
                batchResult.addSuccessResult(bill);
            }
        }
        return batchResult;
    }
}
