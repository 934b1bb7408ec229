// Stand-in for the host platform: the languages.
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public Locale getLocale() {
        String[] parts = name().split("_");
        return new Locale(parts[0], parts[1]);
    }
}
