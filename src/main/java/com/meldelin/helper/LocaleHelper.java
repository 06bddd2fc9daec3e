package com.meldelin.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.Locale;

public class LocaleHelper
{
    private static final String TAG = LocaleHelper.class.getSimpleName();

    /**
     * Finds the ISO 3166 alpha-2 code of a country by its English name, e.g. "Germany" gives "DE".
     * A code passed in is returned as is.
     * @return the upper-case code, or "" when the country is not known
     */
    public static String getCountryCode(String countryName)
    {
        if (countryName == null || countryName.trim().isEmpty())
            return "";
        String name = countryName.trim();
        for (String code : Locale.getISOCountries())
        {
            if (code.equalsIgnoreCase(name) || new Locale("", code).getDisplayCountry(Locale.ENGLISH).equalsIgnoreCase(name))
                return code;
        }
        Crashlytics.log(Log.WARN, TAG, "getCountryCode: No country code for [" + countryName + "]");
        return "";
    }

    /**
     * Finds the locale of a language by its English name, e.g. "German" gives German.
     * @return that locale, or the default locale for an empty or unknown name
     */
    public static Locale getLocale(String language)
    {
        if (language != null && !language.trim().isEmpty())
        {
            for (String code : Locale.getISOLanguages())
            {
                Locale locale = new Locale(code);
                if (locale.getDisplayLanguage(Locale.ENGLISH).equalsIgnoreCase(language.trim()))
                    return locale;
            }
            Crashlytics.log(Log.WARN, TAG, "getLocale: Unknown language [" + language + "], using default");
        }
        return Locale.getDefault();
    }

    /**
     * Makes the locale the default and applies it to the context's resources.
     */
    public static void setLocale(Context context, Locale locale)
    {
        Crashlytics.log(Log.DEBUG, TAG, "setLocale: Setting locale to " + locale);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
