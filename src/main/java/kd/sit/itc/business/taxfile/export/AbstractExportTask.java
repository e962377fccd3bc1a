/*
 * Helpers for export tasks: one builds a cache key from form and page ids, the other writes the
 * finished state of an export onto its bos_exportlog record.
 */
package kd.sit.itc.business.taxfile.export;

import java.util.Date;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * 导出任务公共类
 */
public class AbstractExportTask {

    /**
     * 缓存key，最长50个字符
     */
    public static String getCacheKey(String formId, String pageId) {
        // For example, form a and page b give EXPORT_a_b; anything past 50 characters is cut off,
        // so two long ids that differ only near the end share one key.
        String cacheKey = String.format("EXPORT_%s_%s", formId, pageId);
        return cacheKey.substring(0, Math.min(cacheKey.length(), 50));
    }

    /**
     * 记录完成日志记录
     */
    public static void logAll(Object pkid,String url,String data,int complete){
        // Passes a single space as the source object.
        logAll(pkid, url, data, complete, " ");
    }

    /**
     * 记录完成日志记录,同时给下载地址、日志和来源对象赋值
     */
    public static void logAll(Object pkid, String url, String data, int complete, String sourceObj) {
        //对表赋值
        if (pkid == null) {
            // Without a record id there is nothing to update, so the call does nothing.
            return;
        }
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_exportlog");
        DynamicObject dyn = BusinessDataReader.loadSingle(pkid, objType);
        dyn.set("downloadurl", url);
        dyn.set("logs", data);
        dyn.set("complete", complete);
        // Export status 1 is written on every call, whatever value complete holds.
        dyn.set("exportstatus", "1");
        dyn.set("finishtime", new Date());
        dyn.set("sourceobj", sourceObj);
        BusinessDataWriter.save((IDataEntityType) objType, new DynamicObject[]{dyn});
    }
}
