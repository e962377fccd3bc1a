/*
 * Gives the merge algorithm one fixed parameter: the list of entry fields whose values are merged,
 * whatever items are passed in.
 */
package kd.sit.itc.business.taxdata.model;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.api.MergeAlgorithm;
import kd.sit.sitbp.common.api.MergeAlgorithmParamInitializer;

/**
 * 个税数据合并参数：原始数据条目合并到个税数据条目的值字段
 */
public class TaxDataMergeAlgorithmParamInitializer implements MergeAlgorithmParamInitializer {

    /**
     * This is the single shared instance, and the private constructor keeps callers on it.
     */
    public static final TaxDataMergeAlgorithmParamInitializer INSTANCE = new TaxDataMergeAlgorithmParamInitializer();

    private static final List<String> MERGE_FIELDS = Arrays.asList("itemvalue", "calvalue", "diffvalue");

    private TaxDataMergeAlgorithmParamInitializer() {
    }

    @Override
    public void initParams(DynamicObject item, DynamicObject srcItem, Map<String, Object> param) {
        // The same fixed-size list goes into every param map, so a caller that tries to add to it
        // gets an exception.
        param.put(MergeAlgorithm.MERGE_FIELDS, MERGE_FIELDS);
    }
}
