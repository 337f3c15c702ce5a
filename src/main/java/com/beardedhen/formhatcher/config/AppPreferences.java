/*
 * Keeps the app's settings as static, typed get/set pairs over the key-value store inherited from
 * PreferenceStore. Each setting has a private key string. Each getter passes that key and a
 * fallback value to a getX2 or getStringOrNull helper, and each setter writes through the matching
 * putX2. Most fallbacks are constants, but some come from app resources or from
 * InAppBilling.hasProducts, so they can differ between builds. Two methods read, change and write
 * back a stored value in one call. Company details and field counters build their keys from a
 * prefix plus names the caller supplies.
 */
package com.beardedhen.formhatcher.config;

import android.content.Context;

import com.beardedhen.common.device.PreferenceStore;
import com.beardedhen.formhatcher.file.StorageDirs;
import com.beardedhen.formhatcher.lite.InAppBilling;
import com.beardedhen.formhatcher.lite.PurchaseState;
import com.formsonmobile.lite.custom.R;

import java.io.File;
import java.util.Date;

@SuppressWarnings("SpellCheckingInspection")
public class AppPreferences extends PreferenceStore {
    
    /**
     * These strings are the names that stored values are saved under. Changing any of them,
     * spelling included, leaves values saved under the old name unread.
     */
    private static final String testAppKey = "PREF_TEST_APP";
    private static final String serverHostUrlKey = "SERVER_HOST_URL";
    private static final String authenticationTokenKey = "AUTHENTICATION_TOKEN";
    private static final String flurryKeyKey = "PREF_FLURRY_KEY";
    private static final String flurryDefaultKey = "YOUR_FLURRY_API_KEY";
    private static final String currentAccessPinKey = "PREF_CURRENT_ACCESS_PIN";
    private static final String currentPenSizeKey = "PREF_CURRENT_PEN_SIZE";
    private static final String currentPenColourKey = "PREF_CURRENT_PEN_COLOUR";
    private static final String defaultEmailToKey = "PREF_DEFAULT_EMAIL_TO";
    private static final String defaultEmailCcKey = "PREF_DEFAULT_EMAIL_CC";
    private static final String defaultEmailBccKey = "PREF_DEFAULT_EMAIL_BCC";
    private static final String deviceIncrementKey = "PREF_DEVICE_INCREMENT";
    private static final String generatedIdTimeKey = "PREF_GENERATED_ID_TIME";
    private static final String currentUsernameKey = "PREF_CURRENT_USERNAME";
    private static final String showHelpOnStartupKey = "PREF_SHOW_HELP_ON_STARTUP";
    private static final String navigateToComposeTabKey = "PREF_NAVIGATE_TO_COMPOSE_TAB";
    private static final String sendEmailOnCompletionKey = "PREF_SEND_EMAIL_ON_COMPLETION";
    private static final String currentAppVersionCodeKey = "PREF_CURRENT_APP_VERSIO_CODE";
    private static final String companyDetailsPrefix = "PREF_SETUP_COMPANY_DETAILS_PREFIX.";
    private static final String fieldAutoIncrementPrefix = "PREF_FIELD_AUTO_INCREMENET_PREFIX.";
    private static final String showSetupPromptKey = "PREF_SHOW_SETUP_PROMPT";
    private static final String inlineCsvExportKey = "PREF_INLINE_CSV_EXPORT";
    private static final String saveToDropboxKey = "PREF_SAVE_TO_DROPBOX_WHEN_COMPLETED";
    /**
     * This key is companyDetailsPrefix followed by companyShowTax, so it is the same key that
     * getCompanyDetail and setCompanyDetail use for the name companyShowTax.
     */
    private static final String companyShowTaxKey = "PREF_SETUP_COMPANY_DETAILS_PREFIX.companyShowTax";
    private static final String dropboxKeyTokenKey = "PREF_DROPBOX_OAUTH_KEY_TOKEN";
    private static final String dropboxSecretTokenKey = "PREF_DROPBOX_OAUTH_SECRET_TOKEN";
    private static final String setupDoneKey = "PREF_SETUP_DONE";
    
    public static final String companyLogoFileName = "companyLogo.png";
    public static final String companyLogoTag = "##companyLogo";
    public static final String companyCurrencyTag = "##companyCurrency";
    
    private static final String templatesInitialisedKey = "PREF_TEMPLATES_INITIALISED";
    public static boolean isTemplatesInitialised(Context context) {
        return getBoolean2(context, templatesInitialisedKey, false);
    }
    public static void setTemplatesInitialised(Context context, boolean templatesInitialised) {
        putBoolean2(context, templatesInitialisedKey, templatesInitialised);
    }
    
    public static boolean isTestApp(Context context) {
        return getBoolean2(context, testAppKey, false);
    }
    public static void setTestApp(Context context, boolean testApp) {
        putBoolean2(context, testAppKey, testApp);
    }
    
    public static String getServerHostUrl(Context context) {
        return getString2(context, serverHostUrlKey, null);
    }
    public static void setServerHostUrl(Context context, String serverHostUrl) {
        putString2(context, serverHostUrlKey, serverHostUrl);
    }
    
    public static String getAuthenticationToken(Context context) {
        return getString2(context, authenticationTokenKey, null);
    }
    public static void setAuthenticationToken(Context context, String guidAndPassword) {
        putString2(context, authenticationTokenKey, guidAndPassword);
    }
    
    public static String getFlurryKey(Context context) {
        return getString2(context,  flurryKeyKey, flurryDefaultKey);
    }
    public static void setFlurryKey(Context context, String flurryKey) {
        putString2(context, flurryKeyKey, flurryKey);
    }
    
    public static String getCurrentAccessPin(Context context) {
        return getString2(context, currentAccessPinKey, null);
    }
    public static void setCurrentAccessPin(Context context, String value) {
        putString2(context, currentAccessPinKey, value);
    }
    /**
     * Gives 0 when the stored pin is null, otherwise the pin's character count, for example 4 for
     * a four-digit pin.
     */
    public static int getAccessPinLength(Context context) {
        String accessPin = getCurrentAccessPin(context);
        return accessPin == null ? 0 : accessPin.length();
    }
    
    public static Integer getCurrentPenSize(Context context) {
        return getInt2(context, currentPenSizeKey, 1);
    }
    public static void setCurrentPenSize(Context context, int value) {
        putInt2(context, currentPenSizeKey, value);
    }
    
    public static Integer getCurrentPenColour(Context context) {
        return getInt2(context, currentPenColourKey, 0);
    }
    public static void setCurrentPenColour(Context context, int value) {
        putInt2(context, currentPenColourKey, value);
    }
    
    public static String getDefaultEmailTo(Context context) {
        return getString2(context, defaultEmailToKey, null);
    }
    /**
     * Splits on every semicolon or comma without trimming, so "a;b, c" gives three entries, the
     * last with a leading space. Returns null when the stored value is null.
     */
    public static String[] getDefaultEmailToRecipients(Context context) {
        String to = getDefaultEmailTo(context);
        return to == null ? null : to.split("[;,]");
    }
    public static void setDefaultEmailTo(Context context, String s) {
        putString2(context, defaultEmailToKey, s);
    }
    
    public static String getDefaultEmailCc(Context context) {
        return getString2(context, defaultEmailCcKey, null);
    }
    /**
     * Uses the same splitting rule as getDefaultEmailToRecipients.
     */
    public static String[] getDefaultEmailCcRecipients(Context context) {
        String cc = getDefaultEmailCc(context);
        return cc == null ? null : cc.split("[;,]");
    }
    public static void setDefaultEmailCc(Context context, String s) {
        putString2(context, defaultEmailCcKey, s);
    }
    
    public static String getDefaultEmailBcc(Context context) {
        return getString2(context, defaultEmailBccKey, null);
    }
    public static String[] getDefaultEmailBccRecipients(Context context) {
        String bcc = getDefaultEmailBcc(context);
        return bcc == null ? null : bcc.split("[;,]");
    }
    public static void setDefaultEmailBcc(Context context, String s) {
        putString2(context, defaultEmailBccKey, s);
    }
    
    /**
     * Stores the enum as its ordinal and reads it back by indexing PurchaseState.values().
     * Reordering or inserting constants therefore changes what stored numbers mean, and a stored
     * number outside the range throws ArrayIndexOutOfBoundsException. The caller supplies the key,
     * and NOT_PURCHASED's ordinal is passed as the fallback.
     */
    public static PurchaseState getPurchaseState(Context context, String key) {
        return PurchaseState.values()[getInt2(context, key, PurchaseState.NOT_PURCHASED.ordinal())];
    }
    /**
     * Stores only the ordinal, which getPurchaseState reads back; a null purchaseState throws
     * NullPointerException.
     */
    public static void setPurchaseState(Context context, String key, PurchaseState purchaseState) {
        putInt2(context, key, purchaseState.ordinal());
    }
    
    public static String getCurrentUsername(Context context) {
        return getStringOrNull(context, currentUsernameKey);
    }
    
    public static void setCurrentUsername(Context context, String value) {
        putString2(context, currentUsernameKey, value);
    }
    
    /**
     * Returns the counter value from before the increment and stores the next one, so successive
     * calls yield 0, 1, 2 and so on. The read and the write are separate store calls.
     */
    public static int nextDeviceIncrement(Context context) {
        int currentIncrement = getInt2(context, deviceIncrementKey, 0);
        putInt2(context, deviceIncrementKey, currentIncrement + 1);
        return currentIncrement;
    }
    
    public static Date generateIdTime(Context context) {
        // Ensure generated times are always unique
        Date last = getDate(context, generatedIdTimeKey, null);
        Date now = new Date();
        // When the new time is less than a second after the last one, or earlier than it after a
        // clock change, it is moved to exactly last + 1000 ms. For example, last 5000 with now
        // 5400 gives 6000, and now 3000 also gives 6000. Each returned time is thus at least a
        // second after the previous one, and it is saved for the next call.
        if (last != null  &&  now.getTime() - last.getTime() < 1000) now.setTime(last.getTime() + 1000);
        putDate(context, generatedIdTimeKey, now);
        return now;
    }
    
    public static boolean isShowHelpOnStartup(Context context) {
        // Always false when InAppBilling.hasProducts is false, whatever is stored. The stored
        // flag, with a fallback of true, is read only when hasProducts is true.
        return InAppBilling.hasProducts(context) && getBoolean2(context, showHelpOnStartupKey, true);
    }
    public static void setShowHelpOnStartup(Context context, boolean show) {
        putBoolean2(context, showHelpOnStartupKey, show);
    }
    
    public static boolean isNavigateToComposeTab(Context context) {
        // Here hasProducts only supplies the fallback value, unlike isShowHelpOnStartup, where it
        // gates the stored flag.
        return getBoolean2(context, navigateToComposeTabKey, InAppBilling.hasProducts(context));
    }
    public static void setNavigateToComposeTab(Context context, boolean value) {
        putBoolean2(context, navigateToComposeTabKey, value);
    }
    
    public static boolean isSendEmailOnCompletion(Context context) {
        // The fallback comes from the send_email_on_completion_default boolean resource, so it
        // follows the build's resources.
        return getBoolean2(context, sendEmailOnCompletionKey, context.getResources().getBoolean(R.bool.send_email_on_completion_default));
    }
    public static void setSendEmailOnCompletion(Context context, boolean value) {
        putBoolean2(context, sendEmailOnCompletionKey, value);
    }
    
    public static Integer getCurrentAppVersionCode(Context context) {
        return getInt2(context, currentAppVersionCodeKey, 1);
    }
    public static void setCurrentAppVersionCode(Context context, int versionCode) {
        putInt2(context, currentAppVersionCodeKey, versionCode);
    }
    
    /**
     * Each detail is stored under companyDetailsPrefix plus the caller's name, so the name "X"
     * uses the key "PREF_SETUP_COMPANY_DETAILS_PREFIX.X". getCompanyDetail passes an empty string
     * as its fallback rather than null.
     */
    public static void setCompanyDetail(Context context, String name, String detail) {
        putString2(context, companyDetailsPrefix + name, detail);
    }
    public static String getCompanyDetail(Context context, String name) {
        return getString2(context, companyDetailsPrefix + name, "");
    }
    
    /**
     * The key is the prefix, the form name, a dot and the field name: form "Invoice" with field
     * "No" gives "PREF_FIELD_AUTO_INCREMENET_PREFIX.Invoice.No". Names containing dots can map to
     * one key, since form "a.b" with field "c" and form "a" with field "b.c" both end in "a.b.c".
     */
    public static void setFieldAutoIncrement(Context context, String formName, String fieldName, String increment) {
        putString2(context, fieldAutoIncrementPrefix + formName + "." + fieldName, increment);
    }
    public static String getFieldAutoIncrement(Context context, String formName, String fieldName) {
        return getString2(context, fieldAutoIncrementPrefix + formName + "." + fieldName, "");
    }
    
    /**
     * Read from an integer resource, not from stored preferences, so no setter here changes it.
     */
    public static int getDeviceSize(Context context) {
        return context.getResources().getInteger(R.integer.deviceSize);
    }
    
    /**
     * Only builds the path; the returned File need not exist yet.
     */
    public static File getCompanyLogoFile(Context context) {
        File dir = StorageDirs.getDirectory(context, StorageDirs.Directory.SETUP_FILES, null);
        // null when the directory is unavailable.
        return dir == null ? null : new File(dir, companyLogoFileName);
    }
    
    public static boolean isShowSetupPrompt(Context context) {
        return getBoolean2(context, showSetupPromptKey, true);
    }
    public static void setShowSetupPrompt(Context context, boolean show) {
        putBoolean2(context, showSetupPromptKey, show);
    }
    
    public static boolean isInlineCsvExport(Context context) {
        // The fallback is the setup_show_csv_inlining_option boolean resource.
        return getBoolean2(context, inlineCsvExportKey, context.getResources().getBoolean(R.bool.setup_show_csv_inlining_option));
    }
    public static void setInlineCsvExport(Context context, boolean inline) {
        putBoolean2(context, inlineCsvExportKey, inline);
    }
    
    public static boolean isSaveToDropboxWhenCompleted(Context context) {
        return getBoolean2(context, saveToDropboxKey, false);
    }
    public static void setSaveToDropboxWhenCompleted(Context context, boolean enabled) {
        putBoolean2(context, saveToDropboxKey, enabled);
    }
    
    public static boolean isCompanyShowTax(Context context) {
        return getBoolean2(context, companyShowTaxKey, false);
    }
    public static void setCompanyShowTax(Context context, boolean show) {
        putBoolean2(context, companyShowTaxKey, show);
    }
    
    public static void setDropboxKeyToken(Context context, String key) {
        putString2(context, dropboxKeyTokenKey, key);
    }
    public static String getDropboxKeyToken(Context context) {
        return getStringOrNull(context, dropboxKeyTokenKey);
    }
    
    public static void setDropboxSecretToken(Context context, String secret) {
        putString2(context, dropboxSecretTokenKey, secret);
    }
    public static String getDropboxSecretToken(Context context) {
        return getStringOrNull(context, dropboxSecretTokenKey);
    }
    
    public static boolean isSetupDone(Context context) {
        return getBoolean2(context, setupDoneKey, false);
    }
    /**
     * Only ever sets the flag to true; no method here clears it.
     */
    public static void markSetupDone(Context context) {
        putBoolean2(context, setupDoneKey, true);
    }
}
