package kd.sit.itc.business.taxtaskguide.imports;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 个税导入导出方案模板查询
 */
public class TaxImportExportTmpDBHelper {

    /**
     * The import template of the scene for the tax group (0 for a scene not bound to one), with its
     * columns; null when there is none.
     */
    public static DynamicObject queryOneTemplateForTaxImport(Long taxGroupId, String sceneCode) {
        QFilter sceneFilter = new QFilter("scene", "=", sceneCode);
        QFilter groupFilter = new QFilter("taxcategory.id", "=", taxGroupId);
        return new HRBaseServiceHelper("sitbs_taxtemplate").queryOne("id,headerlinenumber,entryentity.importfield,entryentity.isonly,entryentity.taxitem,entryentity.fieldkey,entryentity.ismustinput",
                new QFilter[]{sceneFilter, groupFilter}, "id");
    }
}
