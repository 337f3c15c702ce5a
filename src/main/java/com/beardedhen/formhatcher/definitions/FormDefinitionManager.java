package com.beardedhen.formhatcher.definitions;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.common.remote.RemoteRequestFailureParams;
import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.common.remote.RemoteResponseListener;
import com.beardedhen.common.remote.serialiser.JSONSerialiser;
import com.beardedhen.formhatcher.BuildConfig;
import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.db.OptionList;
import com.beardedhen.formhatcher.db.OptionListDao;
import com.beardedhen.formhatcher.db.OptionListItem;
import com.beardedhen.formhatcher.file.StorageDirs;
import com.beardedhen.formhatcher.form.AppFormDefinition;
import com.beardedhen.formhatcher.form.CustomerDefinition;
import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.form.FormManager;
import com.beardedhen.formhatcher.form.FormSummaryDefinition;
import com.beardedhen.formhatcher.form.PdfFormDefinition;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.intents.IntentKeys;
import com.beardedhen.formhatcher.logging.AnalyticsLogger;
import com.beardedhen.formhatcher.logging.LogTags;
import com.beardedhen.formhatcher.server.requests.definition.FormDefinitionsListItem;
import com.beardedhen.formhatcher.server.requests.definition.FormDefinitionsRequest;
import com.beardedhen.formhatcher.server.requests.definition.FormDefinitionsResponse;
import com.beardedhen.formhatcher.server.service.definition.download.DownloadFormDefinitionService;
import com.formsonmobile.lite.custom.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Holds the form definitions of the app. Each definition is one XML file, named after its form
 * label, in the definitions folder (StorageDirs EXTERNAL_FORM_DEFINITIONS): the same file is read
 * as the form's summary, its app definition and its PDF definition. A file ending in
 * ".deprecated" holds a deprecated definition, which is kept for the forms made from it but is
 * not offered for new forms. The customer definition lives in the same folder as
 * "customer_definition.xml". Bundled definitions are copied there from the "definitions" assets
 * folder on first run and after an upgrade.
 */
public class FormDefinitionManager {

    private static final String CUSTOMER_DEFINITION_LABEL = "customer_definition";

    private static final String ASSET_DEFINITIONS_FOLDER = "definitions";
    private static final String DEFINITION_EXTENSION = ".xml";
    private static final String DEPRECATED_EXTENSION = ".deprecated";

    /** The application; not used before the Application is attached. */
    private Context context;

    private Map<String, FormSummaryDefinition> summaries;
    private Map<String, AppFormDefinition> appDefinitions = new HashMap<String, AppFormDefinition>();
    private Map<String, PdfFormDefinition> pdfDefinitions = new HashMap<String, PdfFormDefinition>();
    /** Keyed by form label and list name, since a form's own lists come first. */
    private Map<String, OptionList> optionLists = new HashMap<String, OptionList>();
    private CustomerDefinition customerDefinition;

    /** Set while a PDF definition is built, see getPdfDefinition. */
    private boolean buildingPdfDefinition;

    public FormDefinitionManager(Context context) {
        this.context = context;
    }

    /**
     * Raised when a definition file cannot be read or built.
     */
    public static class FormDefinitionException extends Exception {

        private static final long serialVersionUID = 1;

        public FormDefinitionException(String msg, Throwable throwable) {
            super(msg, throwable);
        }
    }

    /**
     * Copies the bundled definitions into the definitions folder when they have not been copied
     * yet or the app's version code has changed since; copied files replace those of the same
     * name.
     */
    public synchronized void copyDefinitionsOnUpgrade() throws IOException {
        // The copy runs on first run, and again whenever the stored version code differs from this
        // build's, including a downgrade.
        if (AppPreferences.isTemplatesInitialised(context)
                && AppPreferences.getCurrentAppVersionCode(context) == BuildConfig.VERSION_CODE) {
            return;
        }

        AssetManager assets = context.getAssets();
        // AssetManager.list can return null, and then nothing is copied but the flags below are
        // still set.
        String[] fileNames = assets.list(ASSET_DEFINITIONS_FOLDER);
        File definitionsDir = getDefinitionsDir();
        if (fileNames != null) {
            for (String fileName : fileNames) {
                InputStream in = assets.open(ASSET_DEFINITIONS_FOLDER + "/" + fileName);
                try {
                    writeFile(new File(definitionsDir, fileName), readBytes(in));
                } finally {
                    in.close();
                }
            }
        }

        // The cached summaries may come from files just overwritten, so every cache is dropped and
        // the folder is scanned again on next use.
        clearCaches();
        // These flags are set only after every file is written, so an IOException part way leaves
        // them unset and the copy runs again next time.
        AppPreferences.setTemplatesInitialised(context, true);
        AppPreferences.setCurrentAppVersionCode(context, BuildConfig.VERSION_CODE);
    }

    /**
     * Reads the customer definition from its file and hands its server URL, analytics key and
     * test-app flag to the preferences. A definition without a server URL or key leaves the
     * stored one in place. Its default access PIN becomes the PIN when none is set yet.
     */
    public synchronized void loadCustomerDefinition() throws FileNotFoundException, TransformException {
        File file = new File(getDefinitionsDir(), CUSTOMER_DEFINITION_LABEL + DEFINITION_EXTENSION);
        InputStream in = new FileInputStream(file);
        CustomerDefinition customer;
        try {
            customer = createSerializer().read(CustomerDefinition.class, in);
        } catch (Exception e) {
            throw new TransformException("Unable to read the customer definition", e);
        } finally {
            closeQuietly(in);
        }

        customerDefinition = customer;
        // Cached lists may have come from the previous customer definition's lists, so they are
        // looked up again.
        optionLists.clear();

        if (customer.hasServerConnection()) {
            AppPreferences.setServerHostUrl(context, customer.getHostUrl());
        }
        if (!TextUtils.isEmpty(customer.getFlurryKey())) {
            AppPreferences.setFlurryKey(context, customer.getFlurryKey());
        }
        AppPreferences.setTestApp(context, customer.isTestApp());
        // The default PIN applies only while no PIN is stored (length 0), so a user's own PIN is
        // never replaced.
        if (AppPreferences.getAccessPinLength(context) == 0 && !TextUtils.isEmpty(customer.getDefaultAccessPIN())) {
            AppPreferences.setCurrentAccessPin(context, customer.getDefaultAccessPIN());
        }
    }

    public synchronized CustomerDefinition getCustomerDefinition() throws FileNotFoundException, TransformException {
        if (customerDefinition == null) {
            loadCustomerDefinition();
        }
        return customerDefinition;
    }

    /**
     * Reads a customer definition from text, so that a downloaded one is checked before it
     * replaces the saved copy.
     */
    public CustomerDefinition parseCustomerDefinition(String xml) throws SerializationException {
        try {
            return createSerializer().read(CustomerDefinition.class, xml);
        } catch (Exception e) {
            throw new SerializationException("Unable to read the customer definition", e);
        }
    }

    public synchronized void saveCustomerDefinition(String xml) throws IOException {
        writeFile(new File(getDefinitionsDir(), CUSTOMER_DEFINITION_LABEL + DEFINITION_EXTENSION), xml.getBytes("UTF-8"));
    }

    /**
     * Reads the summary of every definition file in the definitions folder, when reload is set or
     * nothing has been read yet. A file that cannot be read is logged and left out.
     */
    public synchronized void loadSummaries(boolean reload) {
        if (summaries != null && !reload) {
            return;
        }

        Map<String, FormSummaryDefinition> loaded = new HashMap<String, FormSummaryDefinition>();
        File[] files = getDefinitionsDir().listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                // The customer definition shares the folder but is not a form, and files with
                // other endings are ignored.
                if (name.equals(CUSTOMER_DEFINITION_LABEL + DEFINITION_EXTENSION)
                        || !(name.endsWith(DEFINITION_EXTENSION) || name.endsWith(DEPRECATED_EXTENSION))) {
                    continue;
                }
                try {
                    FormSummaryDefinition summary = readSummary(file);
                    FormSummaryDefinition previous = loaded.get(summary.getFormLabel());
                    // A current file of a label wins over a deprecated one.
                    if (previous == null || previous.isDeprecated()) {
                        loaded.put(summary.getFormLabel(), summary);
                    }
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Unable to read form definition " + name, e);
                    AnalyticsLogger.logError(context, AnalyticsLogger.AnalyticsEvent.FORM_DEFINITION_READ_FAILURE,
                            "Unable to read form definition " + name, e);
                }
            }
        }

        summaries = loaded;
        // Built definitions and lists were made from the previous summaries, so they are dropped
        // with them.
        appDefinitions.clear();
        pdfDefinitions.clear();
        optionLists.clear();
    }

    /**
     * The summaries of the definitions that are not deprecated, by title; refresh reads the
     * definitions folder again first.
     */
    public synchronized List<FormSummaryDefinition> getSummaryDefinitions(boolean refresh) {
        loadSummaries(refresh);
        List<FormSummaryDefinition> result = new ArrayList<FormSummaryDefinition>();
        for (FormSummaryDefinition summary : summaries.values()) {
            if (!summary.isDeprecated()) {
                result.add(summary);
            }
        }
        // The order is FormSummaryDefinition's own natural ordering.
        Collections.sort(result);
        return result;
    }

    /**
     * The summary of the definition with this label, deprecated or not; null if there is none.
     */
    public synchronized FormSummaryDefinition getDefinition(String formLabel) {
        loadSummaries(false);
        return summaries.get(formLabel);
    }

    /**
     * Same as getDefinition.
     */
    public FormSummaryDefinition findDefinition(String formLabel) {
        return getDefinition(formLabel);
    }

    public synchronized boolean hasCloneableForm() {
        loadSummaries(false);
        for (FormSummaryDefinition summary : summaries.values()) {
            if (summary.isCloneable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when some definition offers an export of a group of forms.
     */
    public synchronized boolean isExportEnabled() {
        loadSummaries(false);
        for (FormSummaryDefinition summary : summaries.values()) {
            if (summary.hasGroupExport()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The built app definition of the form with this label: read from its file, initialised,
     * its field map built, validated, and its listing fields made required for drafts. An unknown
     * label gives FileNotFoundException.
     */
    public synchronized AppFormDefinition getAppDefinition(String formLabel)
            throws FileNotFoundException, FormDefinitionException {
        // While getPdfDefinition is building, the cache is bypassed both ways, so the app
        // definition handed over is always freshly read (see the comment below).
        AppFormDefinition definition = buildingPdfDefinition ? null : appDefinitions.get(formLabel);
        if (definition == null) {
            FormSummaryDefinition summary = getSummaryOrThrow(formLabel);
            definition = readDefinition(AppFormDefinition.class, summary);
            try {
                // Any failure in these steps is wrapped, and nothing is cached, so the next call
                // reads the file again.
                definition.initialise(context, summary);
                definition.buildFieldComponentMaps();
                definition.validateDefinition();
                definition.makeListingFieldsRequiredForDrafts();
            } catch (Exception e) {
                throw new FormDefinitionException("Unable to build form definition " + formLabel, e);
            }
            // The PDF body takes over the rows of the app definition it is given and points them
            // at itself, so while a PDF definition is built it gets a copy of its own.
            if (!buildingPdfDefinition) {
                appDefinitions.put(formLabel, definition);
            }
        }
        return definition;
    }

    public synchronized PdfFormDefinition getPdfDefinition(String formLabel)
            throws FileNotFoundException, FormDefinitionException {
        PdfFormDefinition definition = pdfDefinitions.get(formLabel);
        if (definition == null) {
            FormSummaryDefinition summary = getSummaryOrThrow(formLabel);
            definition = readDefinition(PdfFormDefinition.class, summary);
            // Set before initialise so the app definition the PDF build asks for is not taken from
            // or put into the cache. It is cleared in finally so a failed build does not leave
            // caching off.
            buildingPdfDefinition = true;
            try {
                definition.initialise(context, summary);
                definition.buildFieldComponentMaps();
            } catch (Exception e) {
                throw new FormDefinitionException("Unable to build PDF definition " + formLabel, e);
            } finally {
                buildingPdfDefinition = false;
            }
            // Only a fully built definition is cached.
            pdfDefinitions.put(formLabel, definition);
        }
        return definition;
    }

    /**
     * Same as getPdfDefinition.
     */
    public PdfFormDefinition getPdfFormDefinition(String formLabel)
            throws FileNotFoundException, FormDefinitionException {
        return getPdfDefinition(formLabel);
    }

    /**
     * The named option list, looked for in the form's definition, then in the customer
     * definition, then in the database; null if none has it or no name is given.
     */
    public OptionList getOptionList(Context context, String formLabel, String listName) {
        if (listName == null) {
            return null;
        }
        // Lists are cached per form. A null formLabel gives the key "null/" plus the name and
        // finds no form summary, so only the customer definition and the database are searched.
        String key = formLabel + "/" + listName;
        OptionList optionList;
        synchronized (this) {
            optionList = optionLists.get(key);
            if (optionList != null) {
                return optionList;
            }

            FormSummaryDefinition summary = getDefinition(formLabel);
            if (summary != null) {
                optionList = findOptionList(summary.getOptionLists(), listName);
            }

            if (optionList == null) {
                try {
                    optionList = findOptionList(getCustomerDefinition().getOptionLists(), listName);
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Unable to read customer definition", e);
                }
            }
        }

        // Read outside the lock: the option cleaner calls clearCachedOption inside a database
        // transaction.
        if (optionList == null) {
            try {
                optionList = new OptionListDao(context).get(listName);
            } catch (SQLException e) {
                Log.e(LogTags.TAG, "Unable to read option list " + listName, e);
            }
        }

        // A list found nowhere is not cached, so each later call searches again.
        if (optionList != null) {
            synchronized (this) {
                optionLists.put(key, optionList);
            }
        }
        return optionList;
    }

    /**
     * Adds the option to the form's list if that list has been looked up already; a list looked
     * up later reads the option from the database.
     */
    public synchronized void addOptionToList(String formLabel, String listName, OptionListItem optionListItem) {
        // Same key form as getOptionList.
        OptionList optionList = optionLists.get(formLabel + "/" + listName);
        if (optionList != null) {
            optionList.addOptionIfNotExists(optionListItem);
        }
    }

    /**
     * Takes the option with this value out of every list looked up so far.
     */
    public synchronized void clearCachedOption(String value) {
        // This reaches the cached lists of every form, not just one.
        for (OptionList optionList : optionLists.values()) {
            optionList.clearOptionWithValue(value);
        }
    }

    /**
     * Forgets the lists looked up so far, and the built definitions whose fields hold them, so
     * that they are looked up again.
     */
    public synchronized void clearOptionListCache() {
        // Built definitions are dropped too, so that their fields get the lists from a fresh
        // lookup.
        optionLists.clear();
        appDefinitions.clear();
        pdfDefinitions.clear();
    }

    /**
     * Fetches the server's list of definitions and starts a DownloadFormDefinitionService for each
     * one that is missing here or has a higher version code than the local copy. The listener is
     * told how many downloads were started, or that the list could not be fetched.
     */
    public void syncDefinitions(final SyncListener listener) {
        FormDefinitionsRequest request = new FormDefinitionsRequest(context);
        // Connection pooling is chosen per build through a resource flag.
        boolean poolConnection = context.getResources().getBoolean(R.bool.api_connection_pooling);

        new RemoteRequestHandler<FormDefinitionsResponse>().processRequest(context, request,
                new RemoteResponseListener<FormDefinitionsResponse>() {

                    @Override
                    public void responseSuccess(FormDefinitionsResponse response) {
                        List<String> labels = new ArrayList<String>();
                        if (response != null) {
                            for (FormDefinitionsListItem item : response) {
                                if (isStale(item)) {
                                    labels.add(item.getFormLabel());
                                }
                            }
                        }

                        // The listener hears the count before any service starts. The flag is true
                        // only when at least one download is started.
                        listener.onSuccess(labels.size(), labels.size() > 0);

                        // One service per stale label, and the customer definition is one of them
                        // when stale.
                        for (String label : labels) {
                            Intent intent = new Intent(context, DownloadFormDefinitionService.class);
                            intent.putExtra(IntentKeys.EXTRA_FORM_DEFINITION_LABEL, label);
                            context.startService(intent);
                        }
                    }

                    @Override
                    public void responseFailure(RemoteRequestFailureParams failureParams) {
                        AnalyticsLogger.logError(context, AnalyticsLogger.AnalyticsEvent.FORM_DEFINITION_LIST_DOWNLOAD_FAILURE,
                                "Failed to download the form definition list", null);
                        listener.onFailure();
                    }
                }, new JSONSerialiser(), true, poolConnection);
    }

    private boolean isStale(FormDefinitionsListItem item) {
        Integer localVersion = null;
        // The customer definition is listed under its own label and versioned in its own file.
        if (CUSTOMER_DEFINITION_LABEL.equals(item.getFormLabel())) {
            try {
                localVersion = getCustomerDefinition().getVersionCode();
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Unable to read customer definition", e);
            }
        } else {
            FormSummaryDefinition summary = getDefinition(item.getFormLabel());
            if (summary != null) {
                localVersion = summary.getVersionCode();
            }
        }
        // Missing or unreadable local copies count as stale. A server entry without a version code
        // never replaces an existing copy. For example, local 3 and server 4 downloads, while
        // server 3 or null does not.
        return localVersion == null || (item.getVersionCode() != null && item.getVersionCode() > localVersion);
    }

    /**
     * Saves a form definition as the file of its form label, replacing the earlier version, and
     * puts its summary in place of the old one.
     */
    public synchronized void saveSyncedDefinition(String xml) throws MatcherException, IOException {
        FormSummaryDefinition summary;
        try {
            // Parsed before anything is written, so text that is not a definition leaves the
            // folder untouched.
            summary = createSerializer().read(FormSummaryDefinition.class, xml);
        } catch (Exception e) {
            throw new MatcherException("Unable to read form definition", e);
        }

        File definitionsDir = getDefinitionsDir();
        File file = new File(definitionsDir, summary.getFormLabel() + DEFINITION_EXTENSION);
        // The file must land directly in the definitions folder. A label such as "../x" or "a/b"
        // resolves to another parent and is refused before writing.
        if (!definitionsDir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
            throw new IOException("Invalid form label " + summary.getFormLabel());
        }
        writeFile(file, xml.getBytes("UTF-8"));
        // Later reads of this form go to the file just written.
        summary.setDefinitionFilePath(file.getAbsolutePath());

        // Ensures summaries is non-null before the put. If nothing was loaded yet, the scan
        // already finds the new file.
        loadSummaries(false);
        // This replaces any entry for the label, a deprecated one included.
        summaries.put(summary.getFormLabel(), summary);
        appDefinitions.remove(summary.getFormLabel());
        pdfDefinitions.remove(summary.getFormLabel());
        // The form's own lists may have changed, and cached lists are keyed by form, so all are
        // dropped.
        optionLists.clear();
    }

    /**
     * Saves the definition the Uri points at as a synced one would be, then broadcasts
     * ACTION_DEFINITION_IMPORT with the outcome (and ACTION_FORM_DEFINITIONS_UPDATED on success).
     */
    public void importDefinitionFromUri(Uri uri, Context context) {
        boolean success = false;
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                // Any failure to open, read, decode or save lands in the catch, and success stays
                // false.
                saveSyncedDefinition(new String(readBytes(in), "UTF-8"));
            } finally {
                in.close();
            }
            success = true;
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Unable to import form definition " + uri, e);
        }

        // The import broadcast is always sent, with the outcome as an extra.
        Intent intent = new Intent(IntentKeys.ACTION_DEFINITION_IMPORT);
        intent.putExtra(IntentKeys.EXTRA_DEFINITION_IMPORT_SUCCESS, success);
        context.sendBroadcast(intent);
        if (success) {
            context.sendBroadcast(new Intent(IntentKeys.ACTION_FORM_DEFINITIONS_UPDATED));
        }
    }

    /**
     * Creates numberOfChildForms DRAFT forms of the child definition, each holding the parent's
     * fields that are marked to be cloned. The parent is read from the database unless it is a
     * loaded FormInstance. Forms made before a failed insert stay in place.
     */
    public void createChildForms(Context context, FormListInstance parent, AppFormDefinition childFormDefinition,
                                 int numberOfChildForms) throws SQLException {
        // A plain FormListInstance holds no fields, so the full instance is read by id.
        FormInstance parentInstance = parent instanceof FormInstance
                ? (FormInstance) parent : new FormInstanceDao(context).get(parent.getId());
        FormDefinition parentFormDefinition = parentInstance.getDefinition();
        FormManager formManager = new FormManager(context);

        List<FormField> fieldsToCopyToChildForm = parentInstance.getFieldToCopyToChildForm();

        // Zero or a negative count creates no forms.
        for (int i = 0; i < numberOfChildForms; i++) {
            FormInstance formInstance = new FormInstance(context, childFormDefinition);
            formInstance.setInspectionStatus(FormListInstance.InspectionStatus.DRAFT);
            // copy the marked fields that the parent form definition contains
            for (FormField formField : fieldsToCopyToChildForm) {
                // Lookup by field name only, with no tab or section.
                FormComponent formComponent = parentFormDefinition.getFormComponentForField(null, null, formField.getFieldName());
                // Only fields that the parent's own definition knows are copied.
                if (formComponent != null) {
                    formInstance.addField(formField);
                }
            }

            formManager.createForm(formInstance);
        }
    }

    private File getDefinitionsDir() {
        return StorageDirs.getDirectory(context, StorageDirs.Directory.EXTERNAL_FORM_DEFINITIONS, null);
    }

    private Serializer createSerializer() {
        // A new Persister for every read.
        return new Persister(new BooleanMatcher());
    }

    private FormSummaryDefinition readSummary(File file) throws Exception {
        InputStream in = new FileInputStream(file);
        try {
            FormSummaryDefinition summary = createSerializer().read(FormSummaryDefinition.class, in);
            summary.setDefinitionFilePath(file.getAbsolutePath());
            return summary;
        } finally {
            closeQuietly(in);
        }
    }

    private FormSummaryDefinition getSummaryOrThrow(String formLabel) throws FileNotFoundException {
        FormSummaryDefinition summary = getDefinition(formLabel);
        if (summary == null) {
            throw new FileNotFoundException("No form definition with label " + formLabel);
        }
        return summary;
    }

    private <T> T readDefinition(Class<T> type, FormSummaryDefinition summary)
            throws FileNotFoundException, FormDefinitionException {
        // The file may have gone since the summaries were read, which gives FileNotFoundException.
        InputStream in = new FileInputStream(summary.getDefinitionFilePath());
        try {
            return createSerializer().read(type, in);
        } catch (Exception e) {
            throw new FormDefinitionException("Unable to read form definition " + summary.getFormLabel(), e);
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * The first list with a matching name wins, and a null list gives null.
     */
    private static OptionList findOptionList(List<OptionList> lists, String listName) {
        if (lists != null) {
            for (OptionList optionList : lists) {
                if (optionList.getName().equals(listName)) {
                    return optionList;
                }
            }
        }
        return null;
    }

    private void clearCaches() {
        // Null summaries and a null customer definition force a rescan and a reload on next use.
        summaries = null;
        customerDefinition = null;
        appDefinitions.clear();
        pdfDefinitions.clear();
        optionLists.clear();
    }

    /**
     * Reads to end of stream and leaves closing to the caller.
     */
    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Replaces any existing file of that name in full.
     */
    private static void writeFile(File file, byte[] bytes) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /**
     * A failed close is only logged, so it never hides the result or exception of the read.
     */
    private static void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
            Log.w(LogTags.TAG, "Unable to close definition file", e);
        }
    }
}
