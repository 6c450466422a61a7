/*
 * Shows the legal-document preference list with an agreement footer and opens the chosen document
 * in a WebFragment. Ticking the checkbox enables the continue button. Pressing continue records
 * "legal_checked" as true in the preferences file named after the package, then finishes the
 * activity. Clicking the EULA or privacy-policy entry picks a locale tag, sets the header title
 * and builds the document URL. It then swaps a WebFragment into the activity's legal_content
 * container on the back stack, and onResume restores the page title when the list shows again.
 */
package com.garmin.android.apps.garminusblinkserver.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.locale.CountryLocale;
import app.locale.LegalDocument;

import com.garmin.android.apps.autoplusshow.R;
import com.garmin.android.apps.garminusblinkserver.GarminUsbLinkServerApp;

import java.util.Locale;

public class LegalFragment extends PreferenceFragment {
    private static final String TAG = LegalFragment.class.getSimpleName();
    private CheckBox agreementCheckBox;
    private Button continueButton;
    /**
     * After the views are built, the checkbox state is what enables or disables the continue
     * button.
     */
    CompoundButton.OnCheckedChangeListener agreementListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (LegalFragment.this.continueButton != null) {
                LegalFragment.this.continueButton.setEnabled(isChecked);
            }

        }
    };
    View.OnClickListener continueClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // apply writes asynchronously before the activity closes; the flag is still readable
            // right away through the same SharedPreferences.
            SharedPreferences.Editor editor = LegalFragment.this.getActivity().getSharedPreferences(LegalFragment.this.getActivity().getPackageName(), Context.MODE_PRIVATE).edit();
            editor.putBoolean("legal_checked", true);
            editor.apply();
            LegalFragment.this.getActivity().finish();
        }
    };
    private TextView functionNameView;

    public LegalFragment() {
    }

    public static LegalFragment newInstance(int previousPageNum) {
        LegalFragment f = new LegalFragment();
        Bundle args = new Bundle();
        args.putInt("num", previousPageNum);
        f.setArguments(args);
        return f;
    }

    /**
     * Runs after onCreateView, so the list exists. The header title view lives in the activity
     * layout, not the fragment's, and onResume and clicks rely on it being found here.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (this.getView() != null) {
            ListView listView = (ListView) this.getView().findViewById(android.R.id.list);
            listView.setDivider(new ColorDrawable(ContextCompat.getColor(this.getActivity().getApplicationContext(), R.color.legal_divider)));
            listView.setDividerHeight(4);
            this.functionNameView = (TextView) this.getActivity().findViewById(R.id.legal_function_name);
        }

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.legal_preference);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The default preference layout's root is cast to LinearLayout so the footer can be
        // appended below the list.
        LinearLayout root = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
        View footer = LayoutInflater.from(this.getActivity().getApplicationContext()).inflate(R.layout.legal_bottom_layout, null, false);
        root.addView(footer);
        this.agreementCheckBox = (CheckBox) footer.findViewById(R.id.checkbox_agreement);
        this.agreementCheckBox.setOnCheckedChangeListener(this.agreementListener);
        this.continueButton = (Button) footer.findViewById(R.id.button_continue);
        this.continueButton.setOnClickListener(this.continueClickListener);
        return root;
    }

    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        if (key != null) {
            LegalDocument legalDocument = LegalDocument.APP_EULA;
            String localeTag = null;
            CountryLocale locale = CountryLocale.fromLocale(Locale.getDefault());
            // Arabic is detected by language alone and mapped to the SA locale, whatever country
            // CountryLocale.fromLocale returned.
            if (Locale.getDefault().getLanguage().compareToIgnoreCase("ar") == 0) {
                GarminUsbLinkServerApp.logInfo(TAG, "set LocaleEnum.SA");
                locale = CountryLocale.SA;
            }

            if (key.equals("preference_eula")) {
                // The EULA uses getTag and the privacy policy uses getNumberTag. When the locale
                // has no such tag, the US one is used.
                localeTag = locale.getTag();
                if (localeTag == null) {
                    localeTag = CountryLocale.US.getTag();
                }

                this.functionNameView.setText(this.getString(R.string.setting_about_eula));
            } else if (key.equals("preference_privacy_policy")) {
                localeTag = locale.getNumberTag();
                if (localeTag == null) {
                    localeTag = CountryLocale.US.getNumberTag();
                }

                legalDocument = LegalDocument.GARMIN_PRIVACY_POLICY;
                this.functionNameView.setText(this.getString(R.string.setting_about_privacy_policy));
            }

            ((LegalActivity) this.getActivity()).applyBackLayout();
            // Keys other than the EULA and the privacy policy leave localeTag null and open nothing.
            if (localeTag != null) {
                // One path in the built URL is rewritten by string replace before loading; a URL
                // without that path passes through unchanged.
                String webDocURL = legalDocument.buildUrl(this.getActivity(), localeTag, false);
                webDocURL = webDocURL.replace("embed/legal/privacy-statement", "privacy/global/policy");
                GarminUsbLinkServerApp.logInfo(TAG, "webDocURL: " + webDocURL);
                WebFragment fragment = WebFragment.newInstance(webDocURL);
                // Adding the transaction to the back stack lets Back return to the list, where
                // onResume resets the title.
                this.getFragmentManager().beginTransaction().replace(R.id.legal_content, fragment).addToBackStack(null).commit();
            }
        }

        // The click is never consumed here, so the result is whatever the base class returns.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Sets the title each time the list shows. functionNameView is found in onActivityCreated,
     * which runs before onResume.
     */
    public void onResume() {
        super.onResume();
        this.functionNameView.setText(this.getString(R.string.legal_page_title));
    }
}
