package com.mivivio.helpers;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * App wide constants: the locale and the formats the screens show dates and times in.
 */
public class AppConstants {

    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy", getLocale());
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a", getLocale());
    public static final SimpleDateFormat FULL_DATE_TIME_FORMAT = new SimpleDateFormat("MM/dd/yyyy h:mm a", getLocale());

    /**
     * @return the locale used for formatting and case conversion
     */
    public static Locale getLocale() {
        return Locale.US;
    }
}
