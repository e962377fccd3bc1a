// Stand-in for the platform's page cache looked up by page id: the entries of every page live in
// one in-process map, and saveChanges makes them visible to others holding the same page.
package kd.bos.mvc.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {

    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();

    private final String pageId;
    private final Map<String, String> changes = new HashMap<>();

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    private Map<String, String> saved() {
        return PAGES.computeIfAbsent(pageId, key -> new ConcurrentHashMap<>());
    }

    @Override
    public String get(String key) {
        return changes.containsKey(key) ? changes.get(key) : saved().get(key);
    }

    @Override
    public void put(String key, String value) {
        changes.put(key, value);
    }

    @Override
    public void remove(String key) {
        changes.put(key, null);
    }

    public void saveChanges() {
        for (Map.Entry<String, String> entry : changes.entrySet()) {
            if (entry.getValue() == null) {
                saved().remove(entry.getKey());
            } else {
                saved().put(entry.getKey(), entry.getValue());
            }
        }
        changes.clear();
    }
}
