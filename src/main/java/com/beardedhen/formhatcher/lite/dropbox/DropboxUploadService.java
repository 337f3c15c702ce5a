/*
 * Uploads every file in the Dropbox upload storage directory to the root of the linked Dropbox
 * account, handling one intent at a time on the IntentService worker thread. Each run first checks
 * for a network connection and for a linked session restored from the saved tokens, and does
 * nothing if either is missing. A file is deleted only after its upload succeeds, so a failed file
 * stays in the directory for a later run. Each failure is logged and shown as a toast.
 */
package com.beardedhen.formhatcher.lite.dropbox;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.beardedhen.common.network.NetworkChecker;
import com.beardedhen.formhatcher.file.StorageDirs;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DropboxUploadService extends IntentService {

    public DropboxUploadService() {
        // The IntentService uses this string to name its worker thread.
        super("com.example.formhatcher.DROPBOX_UPLOAD_SERVICE");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (NetworkChecker.isOnline(this)) {
            AndroidAuthSession session = DropboxSessions.createSession(this);
            if (session.isLinked()) {
                DropboxAPI<AndroidAuthSession> mApi = new DropboxAPI<AndroidAuthSession>(session);
                File directory = StorageDirs.getDirectory(this, StorageDirs.Directory.DROPBOX_UPLOAD_FILES, null);
                // listFiles returns null when the directory is missing or unreadable, and then
                // nothing is uploaded.
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // The last path segment becomes the remote name, so
                        // ".../upload/report.csv" is sent to "/report.csv".
                        String[] parsed = file.getAbsolutePath().split("/");
                        String fileName = parsed[parsed.length - 1];
                        String result = uploadFile(mApi, file, fileName);
                        if (result != null) {
                            Log.e("FormsOnMobile", "Error uploading: " + result);
                            // The worker thread's looper ends with the service, so the toast is
                            // shown from the main thread.
                            final String message = "Error uploading: " + result;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(DropboxUploadService.this, message, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null on success and a user-facing message on failure. The catches run from specific
     * Dropbox exceptions to DropboxException and then to any Exception, so their order decides
     * which message is returned.
     */
    private String uploadFile(DropboxAPI<AndroidAuthSession> client, File file, String dropboxPath) {
        String errorMessage = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            String path = "/" + dropboxPath;
            long length = file.length();

            // The two nulls are passed for the parent revision and the progress listener.
            client.putFile(path, fis, length, null, null);

            // Deletion happens only after putFile returns without throwing; a file still on disk
            // is uploaded again on the next run.
            file.delete();

        } catch (DropboxUnlinkedException e) {
            errorMessage = "This app wasn't authenticated properly.";
        } catch (DropboxFileSizeException e) {
            errorMessage = "This file is too big to upload";
        } catch (DropboxPartialFileException e) {
            errorMessage = "Upload canceled";
        } catch (DropboxServerException e) {
            if (e.error == DropboxServerException._401_UNAUTHORIZED) {
            } else if (e.error == DropboxServerException._403_FORBIDDEN) {
            } else if (e.error == DropboxServerException._404_NOT_FOUND) {
            } else if (e.error == DropboxServerException._507_INSUFFICIENT_STORAGE) {
            } else {
            }
            // Server errors report the server's user-facing message, falling back to its raw error
            // text when that message is null.
            errorMessage = e.body.userError;
            if (errorMessage == null) {
                errorMessage = e.body.error;
            }
        } catch (DropboxIOException e) {
            errorMessage = "Network error.  Try again.";
        } catch (DropboxParseException e) {
            errorMessage = "Dropbox error.  Try again.";
        } catch (DropboxException e) {
            errorMessage = "Unknown error.  Try again.";
        } catch (FileNotFoundException e) {
            errorMessage = "File note found. " + e.getMessage();
        } catch (Exception e) {
            errorMessage = "Unknown exception. " + e.getMessage();
        } finally {
            // The stream is closed on every path, and a failure on close is only logged, so the
            // upload result still stands.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e("FormsOnMobile", "Error closing upload stream", e);
                }
            }
        }
        return errorMessage;
    }
}
