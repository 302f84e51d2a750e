// Stand-in for the translation SDK (co.lokalise): the callback told of new translations.
package co.lokalise.android.sdk.core.callbacks;

public interface LokaliseCallback {
    void onTranslationsUpdated(long oldVersion, long newVersion);
}
