/*
 * What the tax task guide's list pages keep in their page cache: the list's current filters and
 * sort, which the list plugin stores as its data provider uses them.
 */
package kd.sit.itc.business.taxtaskguide;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;

public class TaxTaskGuideViewHelper {

    /**
     * 列表排序，页面缓存
     */
    public static final String CACHE_ORDER_BY = "dataProviderOrderBy";

    /**
     * 列表过滤条件，页面缓存：[{"property": ..., "cp": ..., "value": ...}]
     */
    public static final String CACHE_QFILTERS = "dataProviderQFilters";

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
