package kd.sit.itc.business.taxtaskguide;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * 任务向导页面帮助类
 */
public class TaxTaskGuideViewHelper {

    /**
     * The tax task the guide view shows: its id is kept in the view's page cache under "taxTaskId".
     */
    public static BaseResult<TaxTaskEntity> getTaxTask(IFormView view) {
        String taxTaskId = view.getPageCache().get("taxTaskId");
        if (StringUtils.isBlank(taxTaskId)) {
            return BaseResult.fail(ResManager.loadKDString("个税任务不存在。", "TaxTaskGuideViewHelper_0", "sit-itc-business"));
        }
        return TaxTaskServiceHelper.loadTaxTaskEntity(Long.valueOf(taxTaskId));
    }
}
