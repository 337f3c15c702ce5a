/*
 * Writes a list of form instances to export files in the temporary reports directory and hands the
 * resulting file URIs to a callback; the output is either one shared summary file or one file per
 * instance. Generation runs in the inner ReportTask, which loads the app form definition by name
 * into a shared field, calls the prepare hook, then generateFiles, which streams each instance
 * through the injected InstanceBuilder. Subclasses customise the output through prepare and
 * writeSummaryHeader, and both run after the form definition is loaded. The task runs either on an
 * AsyncTask background thread or synchronously on the caller's thread.
 */
package com.beardedhen.formhatcher.export;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager.FormDefinitionException;
import com.beardedhen.formhatcher.file.StorageDirs;
import com.beardedhen.formhatcher.form.ExportDefinition;
import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.form.FormSummaryDefinition;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An task that renders a FormInstance using the formDefinition provided.
 */
public class ExportTask
{
    /**
     * Loaded from the form manager at the start of each generate run; prepare, the summary file
     * name and the per-instance restore all read it.
     */
    protected FormDefinition formDefinition;

    protected Context context;
    private boolean singleFile;
    private ExportDefinition definition;
    private String formName;
    protected List<FormInstance> instances;
    private File outputDir;
    protected InstanceBuilder instanceBuilder;

    public ExportTask(
            Context context,
            boolean singleFile,
            ExportDefinition definition,
            String formName,
            List<FormInstance> instances, InstanceBuilder instanceBuilder)
    {
        this.context = context;
        this.singleFile = singleFile;
        this.definition = definition;
        this.formName = formName;
        this.instances = instances;
        // Resolved once at construction, so every file this task creates goes into the same
        // directory.
        outputDir = StorageDirs.getDirectory(context, StorageDirs.Directory.TEMP_REPORTS, null);
        this.instanceBuilder = instanceBuilder;
    }

    /**
     * Starts the task, notifying the ExportCallback
     *
     * @param callback - An ExportCallback implementation to be informed of success or failure events
     */
    public void execute(ExportCallback callback)
    {
        start(callback, true);
    }

    /**
     * When async is false, generation and the callback both happen on the calling thread before
     * this returns; when true, they are split between a background thread and AsyncTask's
     * post-execute step.
     */
    public void start(ExportCallback callback, boolean async)
    {
        ReportTask task = new ReportTask(callback);
        if (async)
        {
            task.execute((Void) null);
        }
        else
        {
            task.generate();
            task.notifyCallback();
        }
    }

    protected void prepare() throws Exception
    {
        // implement in subclasses
    }

    protected void writeSummaryHeader(OutputStream stream) throws IOException
    {
        // implement in subclasses
    }

    /**
     * Loops through each instance to generate an exported file.
     *
     * @param callback An ExportCallback implementation that supplies the formDefinition to use
     */
    protected List<Uri> generateFiles(ExportCallback callback) throws Exception
    {
        // Stays null when instances is null, and that null is what onSuccess receives.
        List<Uri> uris = null;

        if (instances != null)
        {
            uris = new ArrayList<Uri>();
            FileOutputStream stream = null;
            try
            {
                // An optional override: when the callback supplies a definition it replaces each
                // instance's definition during build, and the loaded app definition is put back
                // afterwards.
                FormDefinition formDef = callback.getFormDefinition();

                if (singleFile)
                {
                    // In single-file mode one summary file is opened before the loop and its
                    // header is written once, then every instance is appended to the same stream.
                    File summaryFile = getSummaryFile(formDefinition.getFormSummaryDefinition());
                    stream = new FileOutputStream(summaryFile, false);
                    uris.add(Uri.fromFile(summaryFile));
                    writeSummaryHeader(stream);
                }

                for (FormInstance instance : instances)
                {
                    try
                    {
                        // Per-file mode opens a new file for each instance; its URI is recorded
                        // before building, so it stays in the list even when building that
                        // instance fails.
                        if (!singleFile)
                        {
                            File file = getInstanceFile(instance);
                            stream = new FileOutputStream(file, false);
                            uris.add(Uri.fromFile(file));
                        }

                        if (formDef != null)
                        {
                            instance.setDefinition(formDef);
                        }
                        instanceBuilder.build(context, instance, stream);
                    }
                    catch (Exception e)
                    {
                        // Errors for one instance are logged and swallowed, so the remaining
                        // instances still export.
                        Log.e("SurveyApp", "PDF generation for export error: ", e);
                    }
                    finally
                    {
                        if (!singleFile && stream != null)
                        {
                            // Cleared after closing, so a failure in getInstanceFile never closes
                            // the previous instance's stream again.
                            stream.close();
                            stream = null;
                        }
                        instance.setDefinition(formDefinition); // put it back
                    }
                }
            }
            catch (Exception e)
            {
                Log.e("SurveyApp", "PDF generation for export error: ", e);
                throw e;
            }
            finally
            {
                // The shared summary stream is closed only here, after every instance has been
                // written.
                if (singleFile)
                {
                    stream.close();
                }
            }

            // Attachments gathered by the builder across all instances are appended after the
            // export files themselves.
            List<Uri> attachments = instanceBuilder.getFileAttachments();
            if (attachments != null && uris != null)
            {
                uris.addAll(attachments);
            }
        }
        return uris;
    }

    private File getInstanceFile(FormInstance instance) throws IOException
    {
        return createFile(definition.getExportFilename(context, instance));
    }

    private File getSummaryFile(FormSummaryDefinition summary) throws IOException
    {
        return createFile(definition.getExportFilename(context, summary));
    }

    private File createFile(String filename) throws IOException
    {
        File file = new File(outputDir, filename);
        // Any existing file with the same name is replaced, so repeated exports overwrite it
        // rather than fail.
        if (file.exists()) { file.delete(); }
        file.createNewFile();
        return file;
    }

    /**
     * Generates the export files in the background
     */
    private class ReportTask extends AsyncTask<Void, Void, Void>
    {
        private Exception error;
        private ExportCallback callback;
        private List<Uri> files;

        // constructor
        public ReportTask(ExportCallback callback)
        {
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            generate();
            return null;
        }

        public void generate()
        {
            try
            {
                // Must happen before prepare and generateFiles, since both use formDefinition.
                formDefinition = InputHoundApplication.getFormManager().getAppDefinition(formName);
                prepare();
                files = generateFiles(callback);
            }
            catch (Exception e)
            {
                // Any failure here, including one rethrown from generateFiles, is stored so that
                // notifyCallback reports onError instead of onSuccess.
                this.error = e;
                Log.e("SurveyApp", "Failed to create report", e);
            }
        }

        public void notifyCallback()
        {
            if (callback != null)
            {
                if (error == null)
                {
                    callback.onSuccess(files);
                }
                else
                {
                    callback.onError(error);
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // Runs on the main thread after doInBackground and delivers the result there in async
            // mode.
            notifyCallback();
        }
    }

    /**
     * Provides an interface for communicating success / failure
     */
    public interface ExportCallback
    {
        public FormDefinition getFormDefinition() throws FileNotFoundException, FormDefinitionException;
        public void onSuccess(List<Uri> files);
        public void onError(Exception e);
    }
}
