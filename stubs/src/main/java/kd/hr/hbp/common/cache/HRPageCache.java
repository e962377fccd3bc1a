// Stand-in for the HR base library's page cache of a view: values kept as JSON in the view's page cache.
package kd.hr.hbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;

public class HRPageCache {

    private final IFormView view;

    public HRPageCache(IFormView view) {
        this.view = view;
    }

    public <T> T get(String key, Class<T> type) {
        String json = view.getPageCache().get(key);
        return json == null ? null : JSON.parseObject(json, type);
    }
}
