// Stand-in for the shared tax library's progress dialog. The dialog is the host's form, so it is
// kept as state here: the view and caption it was opened on, the progress, and the parameters it
// was closed with (what the dialog hands back to its parent).
package kd.sit.sitbp.business.handler;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.sit.sitbp.common.api.ProcessHandler;

public class BaseProcessHandler implements ProcessHandler {

    private IFormView view;
    private String caption;
    private Map<String, Object> cond;
    private long dealNum;
    private Map<String, Object> closeParams;

    @Override
    public void open(IFormView view, String caption, Map<String, Object> cond) {
        this.view = view;
        this.caption = caption;
        this.cond = cond;
    }

    @Override
    public void progress(long dealNum, int totalSize) {
        this.dealNum = dealNum;
    }

    @Override
    public void close(Map<String, Object> params) {
        this.closeParams = params;
    }

    public IFormView getView() {
        return view;
    }

    public String getCaption() {
        return caption;
    }

    public Map<String, Object> getCond() {
        return cond;
    }

    public long getDealNum() {
        return dealNum;
    }

    public Map<String, Object> getCloseParams() {
        return closeParams;
    }
}
