package com.garmin.android.apps.garminusblinkserver.launcher;

import static com.garmin.android.apps.garminusblinkserver.LinkTestHost.app;
import static com.garmin.android.apps.garminusblinkserver.launcher.LegalTest.loadedUrl;
import static com.garmin.android.apps.garminusblinkserver.launcher.LegalTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.locale.LegalDocument;

import com.garmin.android.apps.autoplusshow.R;
import com.garmin.android.apps.garminusblinkserver.LinkTestHost;
import com.garmin.android.apps.garminusblinkserver.SafetyModeController;
import com.mikepenz.aboutlibraries.ui.LibsFragment;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Settings' About page, as the launcher's about button opens it (PAGE 2).
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Before
    public void setUp() throws Exception {
        LinkTestHost.resetAppState();
    }

    private static ActivityController<SettingsActivity> openAbout() {
        return Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app(), SettingsActivity.class).putExtra("PAGE", 2)).setup();
    }

    private static boolean blocking() throws Exception {
        // blockingEnabled is private, so it is read by reflection from the controller's current
        // instance.
        Field field = SafetyModeController.class.getDeclaredField("blockingEnabled");
        field.setAccessible(true);
        return field.getBoolean(SafetyModeController.getInstance());
    }

    @Test
    public void aboutShowsVersionDocumentsAndLicences() throws Exception {
        ActivityController<SettingsActivity> controller = openAbout();
        SettingsActivity about = controller.get();
        TextView title = about.findViewById(R.id.settings_function_name);
        // The default locale becomes Germany only after the page opens, so the document URLs below
        // must be built for German tags.
        Locale.setDefault(Locale.GERMANY);
        assertEquals(about.getString(R.string.function_setting_about), title.getText().toString());
        assertTrue(blocking());
        PreferenceFragment page = (PreferenceFragment) about.getFragmentManager().findFragmentById(R.id.settings_content);
        assertEquals("1.0", page.findPreference("preference_version").getSummary());
        assertEquals(about.getString(R.string.copyright), page.findPreference("preference_copyright").getSummary());

        // Each row holds the preference key, the document, the expected locale tag and the title
        // string; the EULA takes only the language "de", while the policies take "de-DE".
        Object[][] documents = {
                {"preference_eula", LegalDocument.APP_EULA, "de", R.string.setting_about_eula},
                {"preference_privacy_policy", LegalDocument.GARMIN_PRIVACY_POLICY, "de-DE", R.string.setting_about_privacy_policy},
                {"preference_security_policy", LegalDocument.GARMIN_SECURITY_POLICY, "de-DE", R.string.setting_about_security_policy}};
        for (Object[] document : documents) {
            String url = loadedUrl(tap(about, R.id.settings_content, (String) document[0]));
            assertEquals(((LegalDocument) document[1]).buildUrl(about, (String) document[2], false), url);
            assertEquals(about.getString((Integer) document[3]), title.getText().toString());
            // Going back must restore the About title, and doing it each round lets the next tap
            // start from the About page.
            about.findViewById(R.id.btn_back).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(about.getString(R.string.function_setting_about), title.getText().toString());
        }

        Fragment licences = tap(about, R.id.settings_content, "preference_opensource_license");
        assertTrue(licences instanceof LibsFragment);
        RecyclerView list = about.findViewById(com.mikepenz.aboutlibraries.R.id.cardListView);
        // The list first holds a single loading row, so a count above one means the libraries have
        // been filled in; idleUntil allows up to five seconds.
        assertTrue("libraries listed in place of the loading row",
                LinkTestHost.idleUntil(() -> list.getAdapter().getItemCount() > 1));
        assertEquals(about.getString(R.string.setting_about_opensource_license), title.getText().toString());

        // Pausing the page must turn blocking off again.
        controller.pause();
        assertFalse(blocking());
    }

    @Test
    public void arabicSecurityPolicyWithoutCurrencyTagFallsBackToUs() {
        SettingsActivity about = openAbout().get();
        // With language ar and country DE, the security policy must load the en-US URL.
        Locale.setDefault(new Locale("ar", "DE"));

        assertEquals(LegalDocument.GARMIN_SECURITY_POLICY.buildUrl(about, "en-US", false),
                loadedUrl(tap(about, R.id.settings_content, "preference_security_policy")));
    }
}
