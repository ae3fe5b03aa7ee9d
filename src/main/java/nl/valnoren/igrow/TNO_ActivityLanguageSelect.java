/*
 * Lets the user choose between two app languages, Dutch and Turkish, from a single-choice list. A
 * tapped row is applied at once by storing its code and updating the application locale, so the
 * screen's own texts switch immediately. Save keeps the choice and reports RESULT_OK; Cancel and
 * Back restore the language that was active on entry. After leaving, the screen either finishes
 * or, when the launch extra requests it, starts the splash screen first.
 */
package nl.valnoren.igrow;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.valnoren.igrow.helpers.LocaleHelper;
import nl.valnoren.igrow.helpers.SharedPreferencesHelper;

/**
 * Language selection screen
 */
public class TNO_ActivityLanguageSelect extends ListActivity {
    /**
     * Intent extra key; when the extra is absent it defaults to true, so Save leads on to the
     * splash screen.
     */
    public static String LAUNCH_SPLASH_AFTER_SUBMIT = "launchSplashAfterSubmit";

    private boolean launchSplashAfterSubmit = false;
    /**
     * Row of the language active on entry, restored by Cancel and Back; 0 is nl, 1 is tr.
     */
    private int savedSelectedId = 0;
    /**
     * Row most recently applied; it already differs from savedSelectedId as soon as a tap changes
     * the language.
     */
    private int newSelectedId = 0;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.language_select);

        if (getIntent() != null) {
            launchSplashAfterSubmit = getIntent().getBooleanExtra(LAUNCH_SPLASH_AFTER_SUBMIT, true);
        }

        setupUI();
	}

    private void setupUI() {
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();

        // add items
        Map<String, String> item = new HashMap<String, String>(2);
        // Row order sets the mapping updateLanguage relies on: position 0 is nl, position 1 is tr.
        item.put("title", getString(R.string.language_nl_title) + " (" + getString(R.string.language_nl_subtitle) +
            ")");
        data.add(item);

        item = new HashMap<String, String>(2);
        item.put("title", getString(R.string.language_tr_title) + " (" + getString(R.string.language_tr_subtitle) +
            ")");
        data.add(item);

        ListAdapter adapter = new SimpleAdapter(this, data, android.R.layout.simple_list_item_single_choice,
            new String[] {"title"}, new int[] {android.R.id.text1});
        setListAdapter(adapter);

        // select saved item
        String userLanguage = SharedPreferencesHelper.getUserLanguage();
        // A stored preference wins over the device locale; if neither is nl or tr, savedSelectedId
        // stays 0 and the Dutch row is checked.
        if (userLanguage != null) {
            if(userLanguage.equalsIgnoreCase("nl")) {
                savedSelectedId = 0;

            } else if (userLanguage.equalsIgnoreCase("tr")) {
                savedSelectedId = 1;
            }
        } else {

            if (LocaleHelper.getLanguageCode() != null && LocaleHelper.getLanguageCode().equalsIgnoreCase("nl")) {
                savedSelectedId = 0;

            } else if (LocaleHelper.getLanguageCode() != null && LocaleHelper.getLanguageCode().equalsIgnoreCase("tr")) {
                savedSelectedId = 1;
            }
        }

        getListView().setItemChecked(savedSelectedId, true);

        // default new selected id to saved selected id
        newSelectedId = savedSelectedId;

        // add listener for listview
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // SimpleAdapter uses the position as the row id, so id equals the row index.
                newSelectedId = (int) id;
                updateLanguage();
            }
        });

        // add listener to save button
        Button saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // RESULT_OK makes the children list restart itself in the new language.
                setResult(RESULT_OK);
                navigate();
            }
        });

        // add listener to cancel button
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Reverts to the language from entry, since taps were already applied live.
                newSelectedId = savedSelectedId;
                updateLanguage();
                navigate();
            }
        });

        // hide cancel button if launching splash screen afterwards
        if (launchSplashAfterSubmit) {
            // Hidden when the splash screen follows, which is the launch path, leaving Save as the
            // only way on.
            cancelButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves like cancel: a language tapped but not saved is undone.
        if (newSelectedId != savedSelectedId) {
            newSelectedId = savedSelectedId;
            updateLanguage();
        }
        super.onBackPressed();
    }

    private void updateLanguage() {
        // Any row other than 0 is treated as Turkish.
        if (newSelectedId == 0) {
            SharedPreferencesHelper.setUserLanguage("nl");

        } else {
            SharedPreferencesHelper.setUserLanguage("tr");
        }

        ((IGrowApplication)getApplication()).updateLocale();

        // handle view updates for language change
        handleLanguageChange();
    }

    /**
     * Only these three texts are reloaded; the list rows keep the strings built once in setupUI.
     */
    private void handleLanguageChange() {
        TextView titleText = (TextView) findViewById(R.id.title_text);
        Button saveButton = (Button) findViewById(R.id.save_button);
        Button cancelButton = (Button) findViewById(R.id.cancel_button);

        titleText.setText(R.string.language_title);
        saveButton.setText(R.string.language_save);
        cancelButton.setText(R.string.language_cancel);
    }

    private void navigate() {

        if (launchSplashAfterSubmit) {
            // Start Splash Activity
            Intent splashIntent = new Intent(this, TNO_ActivitySplash.class);
            startActivity(splashIntent);
        }
        // Finishing also delivers the result set by Save to the caller.
        finish();
    }
}
