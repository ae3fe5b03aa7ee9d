/*
 * Keeps the application context in a static field for code that has no context of its own, and
 * forces the app's locale to the language stored in preferences. onCreate applies that preference
 * once, and onConfigurationChanged reapplies the remembered locale after each configuration
 * change.
 */
package nl.valnoren.igrow;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import nl.valnoren.igrow.helpers.SharedPreferencesHelper;

public class IGrowApplication extends Application {
    /**
     * Stays null until updateLocale finds a stored language that differs from the current one;
     * while it is null, setLocale does nothing.
     */
    private Locale locale = null;
    private static Context _context;

    @Override
    public void onCreate() {
        super.onCreate();
        _context = this;

        updateLocale();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setLocale();
    }

    public void updateLocale() {
        Configuration config = getBaseContext().getResources().getConfiguration();

        String language = SharedPreferencesHelper.getUserLanguage();
        if (language != null && !config.locale.getLanguage().equalsIgnoreCase(language)) {
            locale = new Locale(language);
            setLocale();
        }
    }

    private void setLocale() {
        if (locale != null) {
            Locale.setDefault(locale);
            Configuration config = getBaseContext().getResources().getConfiguration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return _context;
    }
}
