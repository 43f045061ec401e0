/*
 * Reads the application's primary locale, from the first entry of the locale list on API 24 and up
 * and from the single legacy locale before that. It then reduces the locale's language to Chinese,
 * Japanese or a default code.
 */
package wl.smartled.control;

import android.os.Build;

import java.util.Locale;

import wl.smartled.SmartLedApplication;

public class LocaleUtil {

    public static int LANG_DEFAULT = 1;
    public static int LANG_ZH      = 2;
    public static int LANG_JA      = 3;

    public static boolean isChineseLocale() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = SmartLedApplication.getContext().getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = SmartLedApplication.getContext().getResources().getConfiguration().locale;
        }
        String language = locale.getLanguage();
        return language.toLowerCase().startsWith("zh");
    }

    /**
     * Only the language prefix is compared, so every zh locale maps to LANG_ZH whatever its region
     * or script. Any language other than zh or ja gives LANG_DEFAULT.
     */
    public static int getLanguageCode() {
        int code = LANG_DEFAULT;
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = SmartLedApplication.getContext().getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = SmartLedApplication.getContext().getResources().getConfiguration().locale;
        }
        String language = locale.getLanguage();
        if(language.toLowerCase().startsWith("zh")) {
            code = LANG_ZH;
        } else if(language.toLowerCase().startsWith("ja")){
            code = LANG_JA;
        }
        return code;
    }
}
