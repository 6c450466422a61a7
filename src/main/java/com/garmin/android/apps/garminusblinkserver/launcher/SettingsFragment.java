package com.garmin.android.apps.garminusblinkserver.launcher;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mikepenz.aboutlibraries.LibsBuilder;
import com.mikepenz.aboutlibraries.ui.LibsFragment;

import app.locale.CountryLocale;
import app.locale.LegalDocument;

import com.garmin.android.apps.autoplusshow.R;
import com.garmin.android.apps.garminusblinkserver.GarminUsbLinkServerApp;

import java.util.Locale;

public class SettingsFragment extends PreferenceFragment {
    private static final String TAG = SettingsFragment.class.getSimpleName();
    private int pageNum;
    private TextView titleView;

    public SettingsFragment() {
    }

    /**
     * Falls back to the "unknown version" string when the package manager can't find this app's
     * own package.
     */
    private String getVersionName() {
        PackageInfo info = null;

        try {
            info = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return info != null ? info.versionName : this.getString(R.string.setting_about_version_unknown);
    }

    /**
     * findPreference only sees preferences already inflated, so it runs after
     * addPreferencesFromResource. A key missing from about_preference would make findPreference
     * return null and setSummary throw.
     */
    private void addAboutPreferences() {
        this.addPreferencesFromResource(R.xml.about_preference);
        Preference versionPref = this.findPreference("preference_version");
        versionPref.setSummary(this.getVersionName());
        Preference copyrightPref = this.findPreference("preference_copyright");
        copyrightPref.setSummary(this.getString(R.string.copyright));
    }

    private void addSystemPreferences() {
        this.addPreferencesFromResource(R.xml.system_preference);
    }

    /**
     * Page numbers 0 and 2 are the only ones onCreate and onResume act on.
     */
    public static SettingsFragment newInstance(int previousPageNum) {
        SettingsFragment f = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt("num", previousPageNum);
        f.setArguments(args);
        return f;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (this.getView() != null) {
            ListView listView = (ListView) this.getView().findViewById(android.R.id.list);
            listView.setDivider(new ColorDrawable(ContextCompat.getColor(this.getActivity().getApplicationContext(), R.color.settings_divider)));
            listView.setDividerHeight(2);
            // The title view belongs to the activity layout. onResume and the click handler use
            // it, and both run after this point.
            this.titleView = (TextView) this.getActivity().findViewById(R.id.settings_function_name);
        }

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the page number is -1, which falls to the default branch and only
        // logs.
        this.pageNum = this.getArguments() != null ? this.getArguments().getInt("num") : -1;
        GarminUsbLinkServerApp.logInfo(TAG, "mPageNum: " + this.pageNum);
        switch (this.pageNum) {
            case 0:
                this.addSystemPreferences();
                return;
            case 2:
                this.addAboutPreferences();
                return;
            default:
                GarminUsbLinkServerApp.logInfo(TAG, "Error");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();

        if (key != null) {
            String webDocURL;
            String localeTag;
            LegalDocument legalDocument;
            CountryLocale locale;
            if (key.equals("preference_opensource_license")) {
                // Passes the public fields of the generated string resource class to LibsBuilder.
                // Returning true below skips the base class handling for this entry.
                LibsFragment fragment = new LibsBuilder()
                        .withFields(com.garmin.android.apps.garminusblinkserver.R$string.class.getFields()).fragment();
                this.getFragmentManager().beginTransaction().replace(R.id.settings_content, fragment).addToBackStack(null).commit();
                this.titleView.setText(this.getString(R.string.setting_about_opensource_license));
                return true;
            } else {
                localeTag = null;
                locale = CountryLocale.fromLocale(Locale.getDefault());
                // Arabic is detected by language alone and mapped to SA, whatever country
                // fromLocale gave.
                if (Locale.getDefault().getLanguage().compareToIgnoreCase("ar") == 0) {
                    GarminUsbLinkServerApp.logInfo(TAG, "set LocaleEnum.SA");
                    locale = CountryLocale.SA;
                }

                // The EULA is the default document. Each branch below sets its own document and
                // tag kind: getTag for the EULA, getNumberTag for privacy and getCurrencyTag for
                // security, with the US tag used when the locale lacks one.
                legalDocument = LegalDocument.APP_EULA;
                if (key.equals("preference_eula")) {
                    localeTag = locale.getTag();
                    if (localeTag == null) {
                        localeTag = CountryLocale.US.getTag();
                    }

                    this.titleView.setText(this.getString(R.string.setting_about_eula));
                } else if (key.equals("preference_privacy_policy")) {
                    localeTag = locale.getNumberTag();
                    if (localeTag == null) {
                        localeTag = CountryLocale.US.getNumberTag();
                    }

                    legalDocument = LegalDocument.GARMIN_PRIVACY_POLICY;
                    this.titleView.setText(this.getString(R.string.setting_about_privacy_policy));
                } else if (key.equals("preference_security_policy")) {
                    localeTag = locale.getCurrencyTag();
                    if (localeTag == null) {
                        localeTag = CountryLocale.US.getCurrencyTag();
                    }

                    legalDocument = LegalDocument.GARMIN_SECURITY_POLICY;
                    this.titleView.setText(this.getString(R.string.setting_about_security_policy));
                }

                // Unmatched keys leave localeTag null, so no page opens.
                if (localeTag != null) {
                    webDocURL = legalDocument.buildUrl(this.getActivity(), localeTag, false);
                    // Only URLs containing that privacy path are rewritten; all others load as
                    // built.
                    webDocURL = webDocURL.replace("embed/legal/privacy-statement", "privacy/global/policy");
                    GarminUsbLinkServerApp.logInfo(TAG, "webDocURL: " + webDocURL);
                    WebFragment fragment = WebFragment.newInstance(webDocURL);
                    // Back returns to this list, and onResume then restores the page title.
                    this.getFragmentManager().beginTransaction().replace(R.id.settings_content, fragment).addToBackStack(null).commit();
                }
            }
        }

        // Reached for every key except the license entry, so those clicks still go to the base
        // class.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    public void onResume() {
        super.onResume();
        // Page 1 shares the default branch, so it sets no title, the same as any unknown page.
        switch (this.pageNum) {
            case 0:
                this.titleView.setText(this.getString(R.string.function_setting_system));
                break;
            case 1:
            default:
                GarminUsbLinkServerApp.logInfo(TAG, "Error");
                break;
            case 2:
                this.titleView.setText(this.getString(R.string.function_setting_about));
        }

    }
}
