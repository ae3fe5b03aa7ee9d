/*
 * Starts crash reporting, then decides the first screen and finishes itself. The language screen
 * is shown only when the user has no stored language and the device language is neither nl nor tr;
 * otherwise the splash screen opens directly.
 */
package nl.valnoren.igrow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import nl.valnoren.igrow.helpers.LocaleHelper;
import nl.valnoren.igrow.helpers.SharedPreferencesHelper;

/**
 * Launch screen, forwards to the splash or language selection screen
 */
public class TNO_ActivityLaunch extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any other setup so crashes during startup are reported.
        Fabric.with(this, new Crashlytics());

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.launch);

        determineNextActivity();
    }

    private void determineNextActivity() {
        // Example: with no stored preference and a device language of en, both comparisons fail,
        // so language selection is needed.
        boolean languageSelectNeeded = SharedPreferencesHelper.getUserLanguage() == null &&
            !LocaleHelper.getLanguageCode().equalsIgnoreCase("nl") &&
            !LocaleHelper.getLanguageCode().equalsIgnoreCase("tr");

        if (!languageSelectNeeded) {
            navigateToSplash();

        } else {
            navigateToLanguageSelect();
        }
    }

    private void navigateToSplash() {
        Intent newActivityIntent = new Intent(this, TNO_ActivitySplash.class);
        startActivity(newActivityIntent);
        // Finishing removes the launch screen from the back stack, so Back cannot return to it.
        finish();
    }

    private void navigateToLanguageSelect() {
        Intent languageSelectIntent = new Intent(this, TNO_ActivityLanguageSelect.class);
        startActivity(languageSelectIntent);
        finish();
    }
} // end class
