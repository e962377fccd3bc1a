package kd.sit.itc.business.taxtaskguide;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * 任务向导页面帮助类
 */
public class TaxTaskGuideViewHelper {

    /**
     * 列表排序，页面缓存（列表插件按数据源当前排序写入）
     */
    public static final String CACHE_ORDER_BY = "dataProviderOrderBy";

    /**
     * 列表过滤条件，页面缓存：[{"property": ..., "cp": ..., "value": ...}]
     */
    public static final String CACHE_QFILTERS = "dataProviderQFilters";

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

    /** The list's current sort, e.g. "taxfile.number asc"; empty when none is cached. */
    public static String fetchListDataProviderOrderBy(IPageCache pageCache) {
        String orderBy = pageCache.get(CACHE_ORDER_BY);
        return orderBy == null ? "" : orderBy;
    }

    /** The list's current filters; empty when none are cached. */
    public static List<QFilter> fetchListDataProviderQFilters(IPageCache pageCache) {
        List<QFilter> filters = new ArrayList<>(10);
        String cached = pageCache.get(CACHE_QFILTERS);
        if (cached == null || cached.isEmpty()) {
            return filters;
        }
        JSONArray array = JSON.parseArray(cached);
        for (int i = 0; i < array.size(); i++) {
            JSONObject filter = array.getJSONObject(i);
            filters.add(new QFilter(filter.getString("property"), filter.getString("cp"), filter.get("value")));
        }
        return filters;
    }
}
