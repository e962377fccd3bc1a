package kd.sit.itc.business.taxfile.api;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * <p>个税档案信息收集 SPI</p>
 * 实现类登记在 META-INF/services 中，由 ServiceLoader 加载，按 {@link #priority()} 从小到大执行。
 */
public interface TaxFileInfoGather {

    /**
     * 执行顺序，数值小的先执行
     */
    int priority();

    /**
     * 为一批档案收集信息；整体失败时 isSuccess 为 false，单个档案失败记入失败项
     */
    BatchResult<DynamicObject> gather(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext);

    /**
     * 收集的信息所在实体标识
     */
    String extraInfoEntity();

    /**
     * 该实体需额外查询的属性，不可为 null
     */
    Set<String> extraInfoProps();
}
