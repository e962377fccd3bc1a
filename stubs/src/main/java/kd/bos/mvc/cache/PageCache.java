// Stand-in for the platform's page cache looked up by page id: the entries of every page live in
// one in-process map, written through at once, so saveChanges has nothing left to do.
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {

    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();

    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    private Map<String, String> saved() {
        return PAGES.computeIfAbsent(pageId, key -> new ConcurrentHashMap<>());
    }

    @Override
    public String get(String key) {
        return saved().get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            saved().remove(key);
        } else {
            saved().put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        saved().remove(key);
    }

    public void saveChanges() {
        // every change is already saved
    }
}
