// Stand-in for the platform's import task: only the cache key of an import on a page.
package kd.bos.form.plugin.impt;

public class ImportDataTask {

    public static String getCacheKey(String entityNumber, String pageId) {
        return "import_" + entityNumber + "_" + pageId;
    }
}
