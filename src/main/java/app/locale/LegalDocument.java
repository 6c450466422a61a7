/*
 * Maps each legal document to its path segment and builds the document's address from a host that
 * is read from resources on every call.
 */
package app.locale;

import android.content.Context;

import com.garmin.android.apps.autoplusshow.R;

/**
 * The legal documents the app shows. Their host is the legal_document_host setting of the app's
 * resources, so a build can point it at any server.
 */
public enum LegalDocument {
    APP_EULA("eula"),
    GARMIN_PRIVACY_POLICY("privacy"),
    GARMIN_SECURITY_POLICY("security");

    private final String path;

    LegalDocument(String path) {
        this.path = path;
    }

    /**
     * The document's address for a locale tag, for example http://localhost/legal/eula/en-US;
     * secure asks for https.
     */
    public String buildUrl(Context context, String localeTag, boolean secure) {
        return (secure ? "https://" : "http://") + context.getString(R.string.legal_document_host)
                + "/legal/" + path + "/" + localeTag;
    }
}
