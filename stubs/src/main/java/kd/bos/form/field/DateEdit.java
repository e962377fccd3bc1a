// Stand-in for the platform's date field control: whether it must be filled in.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class DateEdit extends Control {

    private boolean mustInput;

    public DateEdit(String key) {
        super(key);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
