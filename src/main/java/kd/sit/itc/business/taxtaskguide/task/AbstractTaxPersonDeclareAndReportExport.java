/*
 * Prepares a tax data export by splitting the requested field names between the main audit table
 * itc_taxdatabasic and several related person entities. It queries the main table once, then
 * queries each related entity by id in parallel and merges everything into one data map per tax
 * file. The steps run in order: initQueryStrMapAndNewFieldNameToOldNameMap,
 * initEntityQueryIdMapAndIdsRelateMap, queryTaxDataBasicData,
 * initEntityQueryIdMapAndIdsRelateMapAndTaxFileIdToDataMap, then queryEntitiesData, whose futures
 * must finish before the per-tax-file maps are read. Callers own and pass in all the working maps.
 * The class itself keeps only the tax unit cache and the lazily loaded name-repeat flag used for
 * export file names.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.sit.itc.business.taxfile.imports.TaxExportHelper;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.ResultItem;
import kd.sit.sitbp.common.util.async.model.page.PageMultiThreadTask;

public abstract class AbstractTaxPersonDeclareAndReportExport extends PageMultiThreadTask<Map<String, Object>> {
    private static final Log LOGGER = LogFactory.getLog(AbstractTaxPersonDeclareAndReportExport.class);
    /**
     * 导出时是否重名
     */
    Boolean isNameRepeat = null;

    /**
     * 申报单位
     */
    protected Map<Long, DynamicObject> taxUnitDynMap = new HashMap<>(16);

    /**
     * 查询实体与实体key的映射缓存
     */
    protected final static Map<String, String> Entity_Id_Map = ImmutableMap.<String, String>builder()
            .put("empposorgrel", "empposorgrel")
            .put("percre", "percre")
            .put("pernontsprop", "pernontsprop")
            .put("pertsprop", "pertsprop")
            .put("pereduexp", "pereduexp")
            .put("itc_bankcard", "bankcard")
            .build();


    /**
     * 查询实体与实体key的映射缓存
     */
    protected final static Map<String, String> Entity_Map = ImmutableMap.<String, String>builder()
            .put("empposorgrel", "hrpi_empposorgrel")
            .put("percre", "hrpi_percre")
            .put("pernontsprop", "hrpi_pernontsprop")
            .put("pertsprop", "hrpi_pertsprop")
            .put("pereduexp", "hrpi_pereduexp")
            .put("bankcard", "itc_bankcard")
            .build();

    /**
     * Static, so it is shared by every instance of every subclass: at most eight entity queries
     * run at once across all exports, and queryEntitiesData submits one task per related entity to
     * it.
     */
    protected final static ExecutorService Handle_Pool = ThreadPools.newExecutorService("exportQueryThreadPool", 8);


    /**
     *
     * @param queryStrMap 各个实体查询字段的列表映射（包括数据稽核结果表字段）
     * @param newFieldNameToOldNameMap 各个实体查询字段映射，新字段名->老字段名
     */
    protected void initQueryStrMapAndNewFieldNameToOldNameMap(Map<String, List<String>> queryStrMap
            , Map<String, Map<String, String>> newFieldNameToOldNameMap, String[] oldFieldNames) {
        // When no field names are given, nothing is added and the maps stay as the caller passed
        // them.
        if (ArrayUtils.isEmpty(oldFieldNames)) {
            return;
        }
        // 1. 以人员信息实体名开头的字段分配到各个实体中，否则当做数据稽核表的字段
        for (String oldFieldName : oldFieldNames) {
            if (Strings.isNullOrEmpty(oldFieldName)) {
                continue;
            }
            boolean match = false;
            for (Map.Entry<String, String> entry : Entity_Id_Map.entrySet()) {
                String entityId = entry.getKey();
                // A field belongs to a related entity when it starts with that entity's prefix.
                // The map keeps insertion order, so the first matching prefix wins and the loop
                // stops there.
                if (!oldFieldName.startsWith(entityId)) {
                    continue;
                }
                // The list is keyed by the map value, not the prefix. Fields starting with
                // itc_bankcard therefore land under bankcard, which is the key that Entity_Map and
                // the later query steps use.
                List<String> newFieldNameList = queryStrMap.computeIfAbsent(Entity_Id_Map.get(entityId), k -> Lists.newArrayListWithExpectedSize(50));
                // Drops the prefix and the one separator character after it, so percre.number
                // becomes number. newFieldNameToOldNameMap keeps the reverse mapping so that
                // results can be stored under the original name.
                String newFieldName = oldFieldName.substring(entityId.length() + 1);
                newFieldNameList.add(newFieldName);

                String entityKey = entry.getValue();
                Map<String, String> newToOldNameMap = newFieldNameToOldNameMap.computeIfAbsent(entityKey, k -> Maps.newHashMapWithExpectedSize(50));
                newToOldNameMap.put(newFieldName, oldFieldName);
                match = true;
                break;
            }
            if (!match) {
                // Requires the caller to have put a taxdatabasic list into queryStrMap beforehand.
                // Unmatched fields keep their full name because they are read straight from the
                // main table.
                queryStrMap.get("taxdatabasic").add(oldFieldName);
            }
        }
    }


    /**
     *
     * @param queryStrMap 各个实体查询字段
     * @param entityQueryIdMap 实体查询id的列表映射
     * @param idsRelateMap 实体id与taxFileId关联映射 <实体id, taxFileId>
     */
    protected void initEntityQueryIdMapAndIdsRelateMap(Map<String, List<String>> queryStrMap
            , Map<String, List<Long>> entityQueryIdMap, Map<String, Map<Long, Long>> idsRelateMap, int totalNum) {
        // 2. 初始化查询id集合与id关联映射
        for (String entityKey : queryStrMap.keySet()) {
            // Only entities that received at least one requested field get an id list, so entities
            // nobody asked for are never queried later.
            entityQueryIdMap.put(entityKey, Lists.newArrayListWithExpectedSize(totalNum));
        }
        for (String entityKey : queryStrMap.keySet()) {
            idsRelateMap.put(entityKey, Maps.newHashMapWithExpectedSize(totalNum));
        }
        // 数据稽核表为主表，不按id单独查询
        entityQueryIdMap.remove("taxdatabasic");
        idsRelateMap.remove("taxdatabasic");
    }

    protected DataSet queryTaxDataBasicData(Map<String, List<String>> queryStrMap, QFilter[] qFilters, String orderBys) {
        // Appends an id column for every related entity to the caller's taxdatabasic list itself,
        // so the row scan that follows sees those columns. Each call appends them again.
        List<String> taxDataBasicFieldList = queryStrMap.get("taxdatabasic");
        for (String entityKey : Entity_Map.keySet()) {
            taxDataBasicFieldList.add(entityKey + ".id");
        }
        // The copy lets resolveOrderBy add sort columns to the query without those columns
        // entering the list used to build each row's data map.
        List<String> queryFieldList = Lists.newArrayList(taxDataBasicFieldList);
        resolveOrderBy(queryFieldList, orderBys);
        String queryFields = String.join(",", queryFieldList);
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "itc_taxdatabasic", queryFields, qFilters,orderBys);
    }

    /**
     * 排序处理逻辑
     */
    protected void resolveOrderBy(List<String> taxDataBasicFieldList, String orderBys){
    }

    /**
     * Makes a single pass over the main-table rows. Related-entity id columns feed the id lists
     * and the id-to-tax-file maps, and every other column is parsed into a per-tax-file data map
     * that queryEntitiesData later completes. The dataset must contain taxfile.id.
     */
    protected void initEntityQueryIdMapAndIdsRelateMapAndTaxFileIdToDataMap(DataSet dataSet
            , List<String> taxDataBasicFieldList
            , Map<String, List<Long>> entityQueryIdMap
            , Map<String, Map<Long, Long>> idsRelateMap
            , Map<String, DynamicProperty> dynamicPropertyMap
            , Map<Long, Object> taxFileIdToDataMap) {
        for (Row row : dataSet) {
            // A concurrent map is used because queryEntitiesData writes into the same map from
            // several pool threads at once, one per related entity.
            Map<String, Object> dataMap = Maps.newConcurrentMap();
            Long taxFileId = row.getLong("taxfile.id");
            for (String fieldName : taxDataBasicFieldList) {
                if (StringUtils.isEmpty(fieldName)) {
                    continue;
                }
                boolean match = false;
                for (String entityIdValue : Entity_Id_Map.values()) {
                    if (!fieldName.startsWith(entityIdValue)) {
                        continue;
                    }
                    // These are null when the entity had no requested fields. Its id column is
                    // then not collected, and since match stays false it falls through and is
                    // parsed as an ordinary value.
                    List<Long> entityIds = entityQueryIdMap.get(entityIdValue);
                    Map<Long, Long> entityIdRelateMap = idsRelateMap.get(entityIdValue);
                    if (null != entityIds && null != entityIdRelateMap) {
                        entityIds.add(row.getLong(fieldName));
                        // If two rows point at the same entity id, the later row's tax file
                        // replaces the earlier one here, while the id list keeps both entries.
                        entityIdRelateMap.put(row.getLong(fieldName), taxFileId);
                        match = true;
                    }
                    break;
                }
                if (!match) {
                    DynamicProperty dynProperty = dynamicPropertyMap.get(fieldName);
                    // Combo fields keep their raw stored value under the name with _v appended, in
                    // addition to the parsed value under the plain name.
                    if (dynProperty instanceof ComboProp && Objects.nonNull(row.get(fieldName))) {
                        dataMap.put(fieldName + "_v", row.get(fieldName)); // combo枚举字段，存取行值
                    }
                    Object value = TaxExportHelper.parseValue(row, fieldName, dynProperty);
                    if (Objects.nonNull(value)) {
                        dataMap.put(fieldName, value);
                    }
                }
            }
            // A later row with the same taxfile.id replaces the earlier data map.
            taxFileIdToDataMap.put(taxFileId, dataMap);
        }
    }

    /**
     *
     * @param entityQueryIdMap 实体查询ids
     * @param queryStrMap 实体查询字段
     * @param idsRelateMap taxFileId与实体id关联集合，<实体id, taxFileId>
     * @param newFieldNameToOldNameMap 实体查询字段名
     * @param dynamicPropertyMap 每个实体的属性缓存
     * @param taxFileIdToDataMap 辅助方法用taxFileId -> map(oldFieldName, value)
     */
    protected CompletableFuture<?>[] queryEntitiesData(Map<String, List<Long>> entityQueryIdMap
            , Map<String, List<String>> queryStrMap
            , Map<String, Map<Long, Long>> idsRelateMap
            , Map<String, Map<String, String>> newFieldNameToOldNameMap
            , Map<String, DynamicProperty> dynamicPropertyMap
            , Map<Long, Object> taxFileIdToDataMap) {
        // 启动异步查询实体的数据
        CompletableFuture<?>[] queryArr = entityQueryIdMap.entrySet().stream()
                .map(entry -> CompletableFuture.runAsync(() -> {
                    // Runs one task per related entity. Each task reads its id list and field
                    // list, then queries that entity with id appended so that every result row can
                    // be traced back through idsRelateMap.
                    String entityKey = entry.getKey();
                    String entityKeyWithAppId = Entity_Map.get(entityKey);
                    // 查询id
                    List<Long> queryIds = entry.getValue();
                    // 查询字段list
                    List<String> queryFieldList = queryStrMap.get(entityKey);
                    // 查询字段string
                    String allQueryFields = String.join(",", queryFieldList);
                    // 查询条件
                    QFilter qFilter = new QFilter("id", "in", queryIds);
                    // 实体查询数据
                    DataSet resultDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityKeyWithAppId, allQueryFields + ",id", new QFilter[]{qFilter}, null);
                    // 解析查询到的数据填充taxFileIdToDataMap
                    for (Row row : resultDataSet) {
                        Long id = row.getLong("id");
                        // Finds the tax file that owns this entity row. That tax file's data map
                        // must already exist from the main-table pass.
                        Long taxFileId = idsRelateMap.get(entityKey).get(id);
                        for (String fieldName : queryFieldList) {
                            if (StringUtils.isEmpty(fieldName) || "id".equals(fieldName)) { //实体id直接放过
                                continue;
                            }
                            // 获取实体的新老字段名映射
                            Map<String, String> newToOldNameMap = newFieldNameToOldNameMap.get(entityKey);
                            // Property lookup and storage both use the original prefixed name, so
                            // main-table and entity values appear in the data map under the names
                            // the export asked for.
                            String oldFieldName = newToOldNameMap.get(fieldName);
                            DynamicProperty dynProperty = dynamicPropertyMap.get(oldFieldName);
                            Object value = TaxExportHelper.parseValue(row, fieldName, dynProperty);
                            Map<String, Object> dataMap = (Map<String, Object>) taxFileIdToDataMap.get(taxFileId);
                            if (Objects.nonNull(value)) {
                                dataMap.put(oldFieldName, value);
                            }
                        }
                    }
                    resultDataSet.close();
                }, Handle_Pool)).toArray(CompletableFuture[]::new);
        // The futures are returned unjoined. The caller must wait on all of them, for example with
        // CompletableFuture.allOf, before reading taxFileIdToDataMap.
        return queryArr;
    }


    /**
     * 转结果 只取导出文件名字段
     */
    protected BatchResult<Map<String, Object>> transferResult(BatchResult<Map<String, Object>> finalResult) {
        // Returns null for null input. Success rows and the message are kept as they are, while
        // each failed item is reduced to its id with the original message and status, so failure
        // records carry only the key.
        if (finalResult == null) {
            return null;
        }
        List<Map<String, Object>> successResult = finalResult.getSuccessResult();
        BatchResult<Map<String, Object>> newFinalResult = new BatchResult(finalResult.isSuccess(), successResult);
        newFinalResult.setMessage(finalResult.getMessage());
        List<ResultItem<Map<String, Object>>> failResultOriginal = finalResult.getFailResultOriginal();
        if (!CollectionUtils.isEmpty(failResultOriginal)) {
            for (ResultItem<Map<String, Object>> resultItem : failResultOriginal) {
                Map<String, Object> data = resultItem.getData();
                // 移除其他字段，只保留切割业务key的字段
                Map<String, Object> newData = Maps.newLinkedHashMapWithExpectedSize(1);
                newData.put("id", data.get("id"));
                newFinalResult.addFailItem(newData, resultItem.getMessage(), resultItem.getStatus());
            }
        }
        return newFinalResult;
    }


    /**
     * 获取导出文件名
     */
    protected String getExportFileName(String dataKey) {
        // 切割业务失败任务也会执行下载操作，下载的文件名称和dataKey相同
        Long taxUnitId = Long.parseLong(dataKey);
        // dataKey must be a numeric tax unit id, otherwise parseLong throws. A unit missing from
        // taxUnitDynMap falls back to dataKey as the file name.
        DynamicObject taxUnitDyn = taxUnitDynMap.get(taxUnitId);
        if (taxUnitDyn == null) {
            LOGGER.info("taxUnitDyn is null, dataKey={}", dataKey);
            return dataKey;
        }
        StringBuilder builder = new StringBuilder(taxUnitDyn.getString("name"));
        setIsNameRepeat();
        if (isNameRepeat) {
            // When names may repeat, a suffix is added, so unit A with taxpayer number 123 gives
            // A_123. The unit number is used when the taxpayer number is empty.
            String taxPayerNum = taxUnitDyn.getString("taxpayernum");
            if (StringUtils.isEmpty(taxPayerNum)) {
                taxPayerNum = taxUnitDyn.getString("number");
            }
            return builder.append("_").append(taxPayerNum).toString();
        } else {
            return builder.toString();
        }
    }

    /**
     * TaxTaskServiceHelper is called only while the flag is still null, so the first result is
     * reused for every later file name of this instance.
     */
    protected void setIsNameRepeat() {
        if (isNameRepeat == null) {
            isNameRepeat = TaxTaskServiceHelper.getIsNameRepeat();
        }
    }
}
