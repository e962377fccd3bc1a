// Stand-in for the platform's Chinese script converter: simplified to traditional, by ICU4J.
package kd.bos.lang;

import com.ibm.icu.text.Transliterator;

public class STConverter {

    private static final Transliterator SIMPLIFIED_TO_TRADITIONAL = Transliterator.getInstance("Hans-Hant");

    public static String sc2tc(String text) {
        return text == null ? null : SIMPLIFIED_TO_TRADITIONAL.transliterate(text);
    }
}
