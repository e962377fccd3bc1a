// Stand-in for the SDK's arguments of a batch import of tax results into a tax task.
package kd.sdk.sit.common.events;

import java.util.List;

import kd.sdk.sit.common.constants.tax.TaxTemplateExportImportSceneEnum;

public class TaxResultImportConfigArgs {

    private TaxTemplateExportImportSceneEnum sceneEnum;
    private Long taxGroupId;
    private Long taxTaskId;
    private List<String> urls;
    private String pageId;

    public TaxTemplateExportImportSceneEnum getSceneEnum() {
        return sceneEnum;
    }

    public void setSceneEnum(TaxTemplateExportImportSceneEnum sceneEnum) {
        this.sceneEnum = sceneEnum;
    }

    public Long getTaxGroupId() {
        return taxGroupId;
    }

    public void setTaxGroupId(Long taxGroupId) {
        this.taxGroupId = taxGroupId;
    }

    public Long getTaxTaskId() {
        return taxTaskId;
    }

    public void setTaxTaskId(Long taxTaskId) {
        this.taxTaskId = taxTaskId;
    }

    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
