// Stand-in for the platform's form plugin; the host creates it and calls it back.
package kd.bos.form.plugin;

public abstract class AbstractFormPlugin {
}
