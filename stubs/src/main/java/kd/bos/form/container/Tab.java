// Stand-in for the platform's tab control: which of its tabs is shown.
package kd.bos.form.container;

public class Tab {

    private String currentTab;

    public String getCurrentTab() {
        return currentTab;
    }

    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }
}
