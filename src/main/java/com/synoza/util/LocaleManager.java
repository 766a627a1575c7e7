/*
 * Stores the chosen UI language under "lang" in shared preferences and builds contexts whose
 * resources use it. setLocale reads the saved code, falls back to the device language, and hands
 * it to updateResources. getResourceString looks up one string through such a context.
 */
package com.synoza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.synoza.appdialog.R;

import java.util.Locale;

public class LocaleManager {

    private static final String LOG_TAG = "LocaleManager";

    public static Context setLocale(Context mContext){
        SharedPreferences sharedPreferences = Config.getActivityPreferences(mContext);
        String lang = sharedPreferences.getString("lang", Locale.getDefault().getLanguage());
        return updateResources(mContext, lang);
    }

    public static void saveLang(Context mContext, String lang){
        SharedPreferences sharedPreferences = Config.getActivityPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("lang", lang);
        // apply() writes to disk in the background, but the in-memory value is visible at once.
        editor.apply();
    }

    public static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        // Changes the process-wide default Locale as a side effect, not only the returned context.
        Locale.setDefault(locale);

        Resources res = context.getResources();
        // Working on a copy leaves the passed context's own configuration untouched.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);

        return context.createConfigurationContext(config);
    }

    public static String getResourceString(Context mContext, int resource){
        try {
            Context context = setLocale(mContext);
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            context = mContext.createConfigurationContext(configuration);
            return context.getText(resource).toString();
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not get localized message " + resource);
            // Falls back to the unlocalized resources, then to "***" if that lookup also fails.
            try {
                return mContext.getResources().getString(R.string.js_title_message);
            }  catch (Exception e2) {
                return "***";
            }
        }
    }

}
