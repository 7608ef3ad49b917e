// Stand-in for the host platform's languages, each with its locale.
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }
}
