// Stand-in for the platform's bill view; the host hands it in.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {

    String getEntityId();
}
