// Stand-in for the shared tax library's hook that fills the parameters of one merge from the
// application's data before the merge algorithm runs.
package kd.sit.sitbp.common.api;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface MergeAlgorithmParamInitializer {

    void initParams(DynamicObject item, DynamicObject srcItem, Map<String, Object> param);
}
