/*
 * Checks language selection, both at first launch and from the children list's menu. Picking a
 * list entry applies its language at once and stores it through SharedPreferencesHelper. Save
 * keeps the choice, while cancel or back restores the language in use when the screen opened.
 * After a save from the menu, the children list rebuilds itself without opening the add screen
 * again.
 */
package nl.valnoren.igrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import nl.valnoren.igrow.helpers.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Choose the language, from the start or from the children list's menu. */
public class LanguageTest extends AppTestCase {

    /**
     * Clicks the row at the position, passing the position as the id too.
     */
    private static void choose(ListActivity activity, int position) {
        ListView list = activity.getListView();
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The splash subtitle is the second view in the first child of the content frame.
     */
    private static String subtitle(Activity splash) {
        ViewGroup content = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) content.getChildAt(1)).getText().toString();
    }

    /**
     * Opens language selection through entry 2 of the add menu. The extra's default is true, so a
     * missing LAUNCH_SPLASH_AFTER_SUBMIT fails the check just as true would.
     */
    private static Intent openFromMenu(Activity children) {
        children.findViewById(R.id.children_list_button_add_child).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent next = shadowOf(children).getNextStartedActivity();
        assertFalse(next.getBooleanExtra(TNO_ActivityLanguageSelect.LAUNCH_SPLASH_AFTER_SUBMIT, true));
        return next;
    }

    @Test
    public void turkishChosenAtStartIsAppliedSavedAndKept() throws Exception {
        // At first launch the language screen comes straight after the launch activity and hides
        // its cancel button.
        ListActivity select = (ListActivity) followNext(start(TNO_ActivityLaunch.class));
        assertEquals(View.GONE, select.findViewById(R.id.cancel_button).getVisibility());
        assertEquals("Kies je taal", text(select, R.id.title_text));

        // Entry 1 stores "tr" and switches the title and save labels at once, before anything is
        // saved.
        choose(select, 1);
        assertEquals("tr", SharedPreferencesHelper.getUserLanguage());
        assertEquals("Dilinizi seçin", text(select, R.id.title_text));
        assertEquals("Kaydet", text(select, R.id.save_button));

        // Saving at first launch finishes the screen and leads on to the splash, which shows the
        // subtitle in the chosen language.
        select.findViewById(R.id.save_button).performClick();
        assertTrue(select.isFinishing());
        assertEquals("Çocuğunuzun büyümesini takip edin", subtitle(followNext(select)));

        // Resetting the device locale to English and re-running the application's onCreate must
        // not override the stored choice; the splash still resolves its subtitle in Turkish.
        Locale.setDefault(Locale.ENGLISH);
        RuntimeEnvironment.setQualifiers("en");
        RuntimeEnvironment.getApplication().onCreate();
        Activity splash = followNext(start(TNO_ActivityLaunch.class));
        assertEquals(splash.getString(R.string.splash_subtitle), subtitle(splash));
        assertEquals("Çocuğunuzun büyümesini takip edin", subtitle(splash));
    }

    /**
     * The stored language is set before opening, and cancel must return to it after a different
     * entry was picked. This covers the preference, the screen's labels and resources read
     * afterwards.
     */
    @Test
    public void cancelFromMenuRestoresEntryLanguage() {
        insertChild("Sam", true, daysAgo(100));
        SharedPreferencesHelper.setUserLanguage("nl");
        Activity children = start(TNO_ActivityChildrenList.class);
        Intent opened = openFromMenu(children);
        ListActivity select = start(TNO_ActivityLanguageSelect.class, opened);

        choose(select, 1);
        assertEquals("Kaydet", text(select, R.id.save_button));
        select.findViewById(R.id.cancel_button).performClick();

        assertEquals("nl", SharedPreferencesHelper.getUserLanguage());
        assertEquals(select.getString(R.string.language_save), text(select, R.id.save_button));
        assertEquals("Opslaan", select.getString(R.string.language_save));
        assertTrue(select.isFinishing());
        // Cancel finishes with RESULT_CANCELED and starts nothing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
        assertNull(shadowOf(select).getNextStartedActivity());

        // The back button restores the stored language the same way cancel does.
        ListActivity back = start(TNO_ActivityLanguageSelect.class, opened);
        choose(back, 1);
        back.onBackPressed();
        assertEquals("nl", SharedPreferencesHelper.getUserLanguage());
        assertEquals("Opslaan", back.getString(R.string.language_save));
        assertTrue(back.isFinishing());
    }

    @Test
    public void saveFromMenuRebuildsChildrenList() {
        Activity children = start(TNO_ActivityChildrenList.class);
        // With no children the list starts the add screen first; that intent is taken off the
        // queue so the next read finds the language screen.
        shadowOf(children).getNextStartedActivity();
        Intent opened = openFromMenu(children);
        ListActivity select = start(TNO_ActivityLanguageSelect.class, opened);

        choose(select, 1);
        select.findViewById(R.id.save_button).performClick();
        // Saving from the menu returns RESULT_OK and starts nothing itself; the children list acts
        // on the result.
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertNull(shadowOf(select).getNextStartedActivity());

        // On RESULT_OK the list finishes and starts a new copy of itself with checkChildTotal
        // false. Even with no children, that copy does not open the add screen.
        shadowOf(children).receiveResult(opened, Activity.RESULT_OK, null);
        assertTrue(children.isFinishing());
        Intent rebuilt = shadowOf(children).getNextStartedActivity();
        assertEquals(TNO_ActivityChildrenList.class.getName(), rebuilt.getComponent().getClassName());
        assertFalse(rebuilt.getBooleanExtra("checkChildTotal", true));
        assertNull(shadowOf(start(TNO_ActivityChildrenList.class, rebuilt)).getNextStartedActivity());
    }
}
