/*
 * Tests the legal acceptance flow a first-time user meets. NoConnectionActivity forwards to
 * LegalActivity, where taps on preference entries open a WebFragment whose loaded address is
 * checked against LegalDocument.buildUrl. The back button returns to the list, and the agreement
 * checkbox enables continue, which stores "legal_checked" and finishes. The default locale is
 * changed after setup and before the tap, so the address is built from the locale in force at tap
 * time.
 */
package com.garmin.android.apps.garminusblinkserver.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import app.locale.CountryLocale;
import app.locale.LegalDocument;

import com.garmin.android.apps.autoplusshow.R;
import com.garmin.android.apps.garminusblinkserver.LinkTestHost;
import com.garmin.android.apps.garminusblinkserver.NoConnectionActivity;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Legal acceptance as a first-time user meets it.
 */
@RunWith(RobolectricTestRunner.class)
public class LegalTest {
    @Before
    public void setUp() throws Exception {
        LinkTestHost.resetAppState();
    }

    /** Taps the list entry with key in the preference page shown in content; returns what is shown next. */
    static Fragment tap(Activity activity, int content, String key) {
        // The preference page sits in the fragment shown in the content container; its rows are
        // read from the list with the android list id.
        ListView list = activity.getFragmentManager().findFragmentById(content).getView()
                .findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Every row whose key matches is clicked; getChildAt(i) needs that row's view to
            // exist.
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        // Running the looper lets the fragment change commit before the container is read again.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(content);
    }

    /** The address the WebFragment shown in content loads. */
    static String loadedUrl(Fragment shown) {
        // Fails as an assertion, not with a ClassCastException, when another fragment is shown.
        assertTrue(shown instanceof WebFragment);
        return shadowOf((WebView) shown.getView()).getLastLoadedUrl();
    }

    @Test
    public void userReadsEulaAndAcceptsTerms() {
        NoConnectionActivity start = Robolectric.buildActivity(NoConnectionActivity.class).setup().get();
        // The start activity forwards at once, and its started intent is reused to build
        // LegalActivity as the app would.
        Intent toLegal = shadowOf(start).getNextStartedActivity();
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class, toLegal).setup().get();
        TextView title = legal.findViewById(R.id.legal_function_name);
        Locale.setDefault(Locale.GERMANY);

        String url = loadedUrl(tap(legal, R.id.legal_content, "preference_eula"));
        // Locale.GERMANY gives the language "de" used to build the address.
        assertEquals(LegalDocument.APP_EULA.buildUrl(legal, "de", false), url);
        assertTrue(url.startsWith("http://" + legal.getString(R.string.legal_document_host) + "/"));
        assertEquals(legal.getString(R.string.setting_about_eula), title.getText().toString());

        // Back replaces the web page with the list page and restores the page title.
        legal.findViewById(R.id.btn_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(legal.getFragmentManager().findFragmentById(R.id.legal_content) instanceof LegalFragment);
        assertEquals(legal.getString(R.string.legal_page_title), title.getText().toString());

        // Continue stays disabled until the checkbox is ticked.
        assertFalse(legal.findViewById(R.id.button_continue).isEnabled());
        legal.findViewById(R.id.checkbox_agreement).performClick();
        assertTrue(legal.findViewById(R.id.button_continue).isEnabled());
        legal.findViewById(R.id.button_continue).performClick();
        // The flag is stored in the preferences file named after the package.
        assertTrue(legal.getSharedPreferences(legal.getPackageName(), 0).getBoolean("legal_checked", false));
        assertTrue(legal.isFinishing());
    }

    @Test
    public void arabicLanguageReadsTheSaudiPrivacyPolicy() {
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class).setup().get();
        // Arabic with a non-Arabic country still gives the "ar-SA" document, so the language
        // decides here.
        Locale.setDefault(new Locale("ar", "DE"));

        assertEquals(LegalDocument.GARMIN_PRIVACY_POLICY.buildUrl(legal, "ar-SA", false),
                loadedUrl(tap(legal, R.id.legal_content, "preference_privacy_policy")));
        assertEquals(legal.getString(R.string.setting_about_privacy_policy),
                ((TextView) legal.findViewById(R.id.legal_function_name)).getText().toString());
    }

    @Test
    public void countryWithOnlyLanguageRowsFallsBackToUs() {
        // Canada maps to US, while Germany keeps its own entry.
        assertEquals(CountryLocale.US, CountryLocale.fromLocale(Locale.CANADA));
        assertEquals(CountryLocale.DE, CountryLocale.fromLocale(Locale.GERMANY));
    }
}
