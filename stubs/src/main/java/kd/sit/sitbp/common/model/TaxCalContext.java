// Stand-in for the shared tax library's calculation context: the app whose entities are meant.
package kd.sit.sitbp.common.model;

public class TaxCalContext {

    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
