/*
 * Base for gatherers that copy suffixed tax file fields onto a child entity row. Each subclass
 * names an entity and a suffix. Only files with a non-blank value in some field ending with that
 * suffix get a row, which the parent finds or creates. setValue then copies every non-null
 * suffixed value to the same field name without the suffix. These gatherers bring no extra data,
 * so extraInfos is always empty.
 */
package kd.sit.itc.business.taxfile.impl.gather.fromswc;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.itc.business.taxfile.impl.gather.AbstractInfoGather;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BaseResult;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <p> 个税档案 相关明细 从SWC拷贝数据公共类 </p>
 */
public abstract class SubEntityFromSWCGather extends AbstractInfoGather<Long, DynamicObject> {

    private static final Log LOGGER = LogFactory.getLog(SubEntityFromSWCGather.class);

    /**
     * 优先级设置为 1，提前获取要拷贝的数据
     * @return  priority
     */
    @Override
    public int priority() {
        // Priority 1 places these gatherers ahead of any gatherer that keeps the default priority.
        return 1;
    }

    /**
     * 查找/创建子实体数据，此处需要根据标识，筛选出有对应子实体数据的档案数据，分别生成对应子实体数据
     *
     * @param taxFiles 档案数据数据集合
     * @param taxFileOpContext 档案上下文
     * @param outerInfos 外部信息
     * @return 子表数据map。key:档案ID。value:子实体数据
     */
    @Override
    protected Map<Long, DynamicObject> findOrCreateLocalInfo(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext, Map<String, Object> outerInfos) {
        //查询实体标识后缀
        String endFlag = getEntityEndFlag();
        // With no suffix or no files, this returns an empty map and creates no rows.
        if (StringUtils.isEmpty(endFlag) || CollectionUtils.isEmpty(taxFiles)) {
            return Maps.newLinkedHashMapWithExpectedSize(0);
        }
        // Field names come from the first file's type only; those same names are then checked on
        // every file.
        DynamicObject taxFileDyn = taxFiles.get(0);

        DataEntityPropertyCollection properties = taxFileDyn.getDataEntityType().getProperties();
        Set<String> fieldNames = properties.stream()
                .filter(obj -> obj.getName().endsWith(endFlag))
                .map(obj -> obj.getName())
                .collect(Collectors.toSet());
        // If the type has no field with the suffix, no file can need a row.
        if (CollectionUtils.isEmpty(fieldNames)) {
            LOGGER.info("SubEntityFromSWCGather findOrCreateLocalInfo endFlag={} fieldNames is null...", endFlag);
            return Maps.newLinkedHashMapWithExpectedSize(0);
        }
        LOGGER.info("SubEntityFromSWCGather findOrCreateLocalInfo endFlag={} fieldNames={}.", endFlag, fieldNames);
        List<DynamicObject> taxFilesWithValues = taxFiles.stream().filter(taxFile->{
            for (String fieldName : fieldNames) {
                String value = taxFile.getString(fieldName);
                // A value made only of spaces counts as empty, so that field alone does not earn
                // the file a row.
                if (value != null && value.trim().length() != 0){//需要判断去除空字符串
                    return true;
                }
            }
            return false;
        }).collect(Collectors.toList());

        // If the context already holds a map for this entity, the parent returns that map,
        // whatever this filter kept.
        return super.findOrCreateLocalInfo(taxFilesWithValues, taxFileOpContext, outerInfos);
    }

    /**
     * 实体标识后缀
     *
     * @return 标识
     */
    protected abstract String getEntityEndFlag();

    @Override
    protected Map<Long, DynamicObject> extraInfos(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext, Map<String, Object> outerInfos) {
        // There is no extra data, so gather passes null as extraValue.
        return Maps.newHashMap();
    }

    @Override
    protected Object extraKeyFromTaxFile(DynamicObject taxFile, Map<String, Object> outerInfo) {
        // Keyed by tax file id; with an empty extra map every lookup gives null.
        return taxFile.getLong("id");
    }

    /**
     * SWC信息拷贝
     * @param taxFile   档案数据；
     * @param localValue    档案子实体数据（子实体上字段为档案字段去掉后缀）
     * @param extraValue    null，数据直接来源于档案
     * @param outerInfo 一些外部信息
     * @return 档案数据
     */
    @Override
    protected BaseResult<DynamicObject> setValue(DynamicObject taxFile, DynamicObject localValue, DynamicObject extraValue, Map<String, Object> outerInfo) {

        //查询实体标识后缀
        String endFlag = getEntityEndFlag();
        // Files that findOrCreateLocalInfo filtered out arrive here with a null row and are left
        // unchanged.
        if (StringUtils.isEmpty(endFlag) || localValue == null) {
            //档案无对应子实体数据，或者无后缀，无需做拷贝
            return BaseResult.success(taxFile);
        }

        DataEntityPropertyCollection properties = taxFile.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            // Example: with the suffix _tc, a field phone_tc is copied to phone on the row.
            if (name.endsWith(endFlag)) {
                Object value = taxFile.get(name);
                // Null values are skipped, so they never clear a value the row already has; blank
                // strings are still copied.
                if (value != null) {
                    //去标识，对其进行赋值
                    localValue.set(name.substring(0, name.length() - endFlag.length()), value);
                }
            }
        }

        return BaseResult.success(taxFile);
    }

    @Override
    public Set<String> extraInfoProps() {
        // Asks for no extra properties, so this entity's query list holds only taxfile.id unless
        // another gatherer adds more.
        return Sets.newHashSet();
    }
}
