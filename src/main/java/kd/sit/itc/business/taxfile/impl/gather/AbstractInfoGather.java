/*
 * Base for tax file info gatherers: each one owns a single entity, loads or creates that entity's
 * row for every tax file, fetches extra data under its own key, and lets setValue merge both per
 * file. A static block finds every TaxFileInfoGather through ServiceLoader, sorts them by priority
 * and merges the property sets they ask for into QUERY_PROPS, one entry per entity.
 * gatherExtraInfo runs the gatherers in that order and passes each one only the files still marked
 * successful. Loaded rows are cached in the TaxFileOpContext by entity number, so gatherers that
 * share an entity share one map for the whole operation.
 */
package kd.sit.itc.business.taxfile.impl.gather;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxfile.api.TaxFileInfoGather;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.ResultItem;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * <p>信息查询公共类</p>
 *
 * <p>
 * 信息查询的 SPI 接口为 {@link TaxFileInfoGather}，所有实现类通过 ServiceLoader 加载，
 * 并按 {@link #priority()} 从小到大顺序执行。<br/>
 * 每个实现类通过 {@link #extraInfoEntity()} 对应一个实体，
 * 查询出的实体数据按实体标识缓存在 {@link TaxFileOpContext} 中，后续相同实体的信息查询直接使用缓存。<br/>
 * 数据库中不存在的实体数据会创建临时数据。
 * </p>
 *
 * @see TaxFileInfoGather
 */
public abstract class AbstractInfoGather<K, T> implements TaxFileInfoGather {

    private static final Log LOGGER = LogFactory.getLog(AbstractInfoGather.class);

    /**
     * Maps entity number to a comma-joined property list; it is filled once in the static block.
     */
    protected static final Map<String, String> QUERY_PROPS = new HashMap<>(16);
    /**
     * Every discovered gatherer, sorted by ascending priority; gatherExtraInfo walks it in this
     * order.
     */
    private static final List<TaxFileInfoGather> GATHER_LIST = new ArrayList<>(16);

    static {
        // Runs once when the class loads; after that the gatherer list and the query map stay
        // fixed.
        ServiceLoader<TaxFileInfoGather> serviceLoader = ServiceLoader.load(TaxFileInfoGather.class);
        Iterator<TaxFileInfoGather> iterator = serviceLoader.iterator();
        Map<String, Set<String>> propsSet = new HashMap<>(16);
        while (iterator.hasNext()) {
            TaxFileInfoGather next = iterator.next();
            GATHER_LIST.add(next);
            String entity = next.extraInfoEntity();
            Set<String> props = next.extraInfoProps();
            // Each entity's set starts with taxfile.id, and gatherers sharing an entity add to the
            // same set, so gatherers asking for {a} and {b} on one entity yield taxfile.id, a and
            // b, joined in HashSet order.
            Set<String> query = propsSet.computeIfAbsent(entity, key -> Sets.newHashSet("taxfile.id"));
            query.addAll(props);
        }

        for (Map.Entry<String, Set<String>> entry : propsSet.entrySet()) {
            QUERY_PROPS.put(entry.getKey(), StringUtils.join(entry.getValue().toArray(), ","));
        }

        // List.sort is stable, so gatherers with equal priority keep their ServiceLoader order.
        GATHER_LIST.sort(Comparator.comparingInt(TaxFileInfoGather::priority));
    }

    @Override
    public int priority() {
        // This default makes a gatherer run after every gatherer that sets a lower priority.
        return Integer.MAX_VALUE;
    }


    @Override
    public BatchResult<DynamicObject> gather(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext) {
        // When present, the outerInfo option is a JSON object whose keys are bizKey strings and
        // whose values are per-file maps.
        String outerInfoStr = taxFileOpContext.getOptionPara("outerInfo");

        Map<String, Object> outerInfos = Maps.newHashMapWithExpectedSize(8);
        if (!StringUtils.isEmpty(outerInfoStr)) {
            outerInfos = SerializationUtils.fromJsonString(outerInfoStr, Map.class);
        }

        // Local rows are keyed by tax file id and extra data by whatever extraKeyFromTaxFile
        // returns; both are built once for the whole batch, before the per-file loop.
        Map<Long, DynamicObject> localInfoMap = findOrCreateLocalInfo(taxFiles, taxFileOpContext, outerInfos);
        Map<K, T> extraInfoMap = extraInfos(taxFiles, taxFileOpContext, outerInfos);
        BatchResult<DynamicObject> batchResult = new BatchResult<>(true, new ArrayList<>(taxFiles.size()));
        for (DynamicObject taxFile : taxFiles) {
            DynamicObject localInfo = localInfoMap.get(taxFile.getLong("id"));
            Map<String, Object> outerInfo = (Map<String, Object>) MapUtils.getMap(outerInfos, bizKey(taxFile));
            // Missing entries come back as null, so setValue must accept a null local row, extra
            // value or outer info.
            T extraInfo = extraInfoMap.get(extraKeyFromTaxFile(taxFile, outerInfo));
            batchResult.addBaseResult(setValue(taxFile, localInfo, extraInfo, outerInfo));
        }
        return batchResult;
    }

    protected String bizKey(DynamicObject obj) {
        // Joins the person, tax region and tax unit ids with underscores, for example 1_2_3; it
        // must match the keys of the outerInfo JSON.
        return String.format("%s_%s_%s", obj.getString("person.id"), obj.getString("taxregion.id"), obj.getString("taxunit.id"));
    }

    protected Map<Long, DynamicObject> findOrCreateLocalInfo(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext, Map<String, Object> outerInfos) {
        if (CollectionUtils.isEmpty(taxFiles)) {
            return Maps.newHashMap();
        }
        // 一个信息收集实现类处理一个实体(只会有一个)
        String extraKey = extraInfoEntity();
        LOGGER.info("by dev findOrCreateLocalInfo :extraKey = {}", extraKey);
        // A non-null map from the context means this entity was already loaded in the same
        // operation; it is returned as is, even if taxFiles differs from the list it was built
        // from.
        Map<Long, DynamicObject> extraInfo = taxFileOpContext.getInfo(extraKey);

        if (extraInfo != null) {
            // 这个就是对应缓存。
            LOGGER.info("by dev findOrCreateLocalInfo : {},  size = {}", extraKey, extraInfo.size());
            return extraInfo;
        }
        // The new map is stored before it is returned, so later gatherers for the same entity
        // reuse it.
        extraInfo = queryLocalInfo(taxFiles, extraKey, outerInfos);
        taxFileOpContext.addExtraInfo(extraKey, extraInfo);
        LOGGER.info("by dev findOrCreateLocalInfo : {}, size = {}", extraKey, extraInfo.size());

        return extraInfo;
    }


    protected Map<Long, DynamicObject> queryLocalInfo(List<DynamicObject> taxFiles, String extraKey, Map<String, Object> outerInfos) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(extraKey);
        // Each file's boid is the value matched against taxfile.id, and zero boids are dropped; if
        // none remain, or the entity has no TaxFileInfoService, no query runs and every row is
        // created empty.
        Long[] taxFileIds = taxFiles.stream().map(dy -> dy.getLong("boid")).filter(dy -> dy != 0).toArray(Long[]::new);
        // Collectors.toMap throws on a duplicate key, so taxFiles must not contain the same id
        // twice.
        Map<Long, DynamicObject> taxfileMap = taxFiles.stream().collect(Collectors.toMap(taxFileInfo -> taxFileInfo.getLong("id"), taxFileInfo -> taxFileInfo));
        //取第一条数据的类型进行数据类型创建
        DynamicObjectType dynamicObjectType = null;
        Map<Long, DynamicObject> extraInfo = new HashMap<>(taxFiles.size());
        TaxFileInfoService infoService = TaxFileInfoServiceFactory.byEntityNumber(extraKey);
        if (!ArrayUtils.isEmpty(taxFileIds) && infoService != null) {
            QFilter filter = new QFilter("taxfile.id", "in", taxFileIds);
            filter.and(BaseDataHisHelper.getHisCurrFilter());
            // Loads only current history versions whose status is A or C.
            filter.and("status", "in", Lists.newArrayList("A","C"));
            DynamicObject[] query = serviceHelper.loadDynamicObjectArray(extraKey, new QFilter[]{filter});
            if (query != null && query.length != 0) {
                for (DynamicObject obj : query) {
                    // A row is kept only if the hook accepts the file looked up by the row's
                    // taxfile.id, and the result map is keyed by that same id.
                    if (whetherSetInfoToExtraInfo(taxfileMap.get(obj.getLong("taxfile.id")), outerInfos)) {
                        extraInfo.put(obj.getLong("taxfile.id"), obj);
                    }
                }
                // The first row's type is reused so that created rows have the same type as loaded
                // ones.
                dynamicObjectType = query[0].getDynamicObjectType();
            }
        }

        // Example: 5 files with 3 matched rows generate 2 new ids; files the hook rejects still
        // count toward that number, so some generated ids may go unused.
        if (taxFiles.size() != extraInfo.size()) {
            // 存在未匹配上，或是不存在就需要创建自定义实体上的临时数据
            ORM orm = ORM.create();
            long[] pkIds = orm.genLongIds(extraKey, taxFiles.size() - extraInfo.size());
            AtomicInteger index = new AtomicInteger(0);
            for (DynamicObject taxFile : taxFiles) {
                // Files the hook rejects get no row, so gather hands setValue a null local row for
                // them.
                if (!whetherSetInfoToExtraInfo(taxFile, outerInfos)) {
                    continue;
                }
                long fileId = taxFile.getLong("id");
                if (extraInfo.containsKey(fileId)) {
                    continue;
                }
                //创建空动态实体
                DynamicObject object;
                if (dynamicObjectType != null) {
                    object = (DynamicObject) dynamicObjectType.createInstance();
                } else {
                    object = serviceHelper.generateEmptyDynamicObject();
                }
                // The stub tax file carries only id and bsed, which is enough to link the new row
                // to its file without loading the file.
                DynamicObject taxFileEmpty = serviceHelper.generateEmptyDynamicObject("itc_taxfile");
                taxFileEmpty.set("id", taxFile.getLong("id"));
                taxFileEmpty.set("bsed", taxFile.get("bsed"));
                LOGGER.info("by dev queryLocalInfo taxFile.id = {} , extraKey = {}", taxFile.getLong("id"), extraKey);
                // Ids are handed out in file order, one for each created row.
                long pkId = pkIds[index.getAndIncrement()];
                object.set("id", pkId);
                object.set("taxfile", taxFileEmpty);
                LOGGER.info("by dev queryLocalInfo object.taxFile.id = {}, extraKey = {}", object.getLong("taxfile.id"), extraKey);
                extraInfo.put(fileId, object);
            }

        }

        return extraInfo;
    }

    protected boolean whetherSetInfoToExtraInfo(DynamicObject taxFile, Map<String, Object> outerInfos) {
        // By default every file is accepted; subclasses override this to leave some files without
        // a row.
        return true;
    }

    protected abstract Map<K, T> extraInfos(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext, Map<String, Object> outerInfos);

    /**
     * Called once per file with its matched values; the result it returns decides whether that
     * file stays successful.
     */
    protected abstract BaseResult<DynamicObject> setValue(DynamicObject taxFile, DynamicObject localValue, T extraValue, Map<String, Object> outerInfo);

    /**
     * Must return keys of the same kind that extraInfos uses, otherwise every lookup finds
     * nothing.
     */
    protected abstract Object extraKeyFromTaxFile(DynamicObject taxFile, Map<String, Object> outerInfo);

    public static BatchResult<DynamicObject> gatherExtraInfo(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext) {
        // The batch starts with every file marked successful.
        BatchResult<DynamicObject> batchResult = new BatchResult<>(true, taxFiles);

        for (TaxFileInfoGather gather : GATHER_LIST) {
            List<DynamicObject> successResult = batchResult.getSuccessResult();
            // Once every file has failed, the remaining gatherers are skipped.
            if (CollectionUtils.isEmpty(successResult)) {
                return batchResult;
            }
            BatchResult<DynamicObject> result = gather.gather(successResult, taxFileOpContext);
            if (!result.isSuccess()) {
                // A result that failed as a whole is returned in place of the batch, and later
                // gatherers do not run.
                return result;
            } else {
                List<ResultItem<DynamicObject>> failResultOriginal = result.getFailResultOriginal();
                if (!CollectionUtils.isEmpty(failResultOriginal)) {
                    // Each per-file failure moves that file from success to fail with the
                    // gatherer's message, so later gatherers no longer receive it.
                    failResultOriginal
                            .forEach(obj -> batchResult.successItemToFail(obj.getData(), obj.getMessage()));
                }
            }

        }

        return batchResult;
    }
}
