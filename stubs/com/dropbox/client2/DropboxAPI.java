// Stand-in for the Dropbox Android SDK 1.6 (API v1, shut down; never served by a registry):
// com.dropbox.client2.DropboxAPI. putFile stores the file in a local folder that stands in for
// the Dropbox account: the folder the Java system property dropbox.stub.dir names, by default
// "dropbox-stub" under java.io.tmpdir.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DropboxAPI<S extends Session> {

    private final S session;

    public DropboxAPI(S session) {
        this.session = session;
    }

    public S getSession() {
        return session;
    }

    /**
     * Stores length bytes of the stream at path. With no parentRev an existing file is kept and
     * the new one gets a conflict name, e.g. "a (1).csv", as Dropbox does.
     */
    public Entry putFile(String path, InputStream stream, long length, String parentRev,
                         ProgressListener listener) throws DropboxException {
        // The listener is never called here, while the SDK reports upload progress to it.
        if (!session.isLinked()) {
            throw new DropboxUnlinkedException();
        }
        File root = new File(System.getProperty("dropbox.stub.dir",
                new File(System.getProperty("java.io.tmpdir"), "dropbox-stub").getPath()));
        File target = new File(root, path);
        if (parentRev == null) {
            target = freeName(target);
        }
        try {
            target.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                long remaining = length;
                while (remaining > 0) {
                    int read = stream.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    if (read < 0) {
                        throw new IOException("Stream ended " + remaining + " bytes short of " + length);
                    }
                    out.write(buffer, 0, read);
                    remaining -= read;
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            target.delete();
            throw new DropboxIOException(e);
        }
        String storedPath = path.substring(0, path.lastIndexOf('/') + 1) + target.getName();
        return new Entry(storedPath, length);
    }

    private static File freeName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File candidate = file;
        for (int i = 1; candidate.exists(); i++) {
            candidate = new File(file.getParentFile(), base + " (" + i + ")" + extension);
        }
        return candidate;
    }

    /**
     * The metadata of a stored file.
     */
    public static class Entry {
        /**
         * Only path and size are kept; the SDK's Entry also holds rev, modified time and more.
         */
        public final String path;
        public final long bytes;

        Entry(String path, long bytes) {
            this.path = path;
            this.bytes = bytes;
        }
    }
}
