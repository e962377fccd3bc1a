// Stand-in for the platform's multi-language text: one value per language, zh_CN the default.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue_zh_CN(value);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public void setLocaleValue_zh_CN(String value) {
        put("zh_CN", value);
    }

    public void setLocaleValue_zh_TW(String value) {
        put("zh_TW", value);
    }

    /**
     * Always zh_CN here; the platform gives the current language's value.
     */
    public String getLocaleValue() {
        return getLocaleValue_zh_CN();
    }

    @Override
    public String toString() {
        return getLocaleValue_zh_CN();
    }
}
