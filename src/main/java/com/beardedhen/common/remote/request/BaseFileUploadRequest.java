/*
 * Sends one file as the only part of a multipart/form-data body under the form field name
 * fileUpload. setBody first builds the part header, then works out the total body size so the
 * connection can stream with a fixed length, and then writes header, file bytes and closing
 * boundary in that order. getHeaders supplies the matching Content-Type with the same boundary, so
 * the two must stay in step; the HTTP method is left to subclasses.
 */
package com.beardedhen.common.remote.request;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Uploads a single file as a multipart/form-data request body.
 */
@Deprecated
public abstract class BaseFileUploadRequest extends BaseRequest {

    private File file;
    private String mimeType;
    private static final String CRLF = "\r\n";
    /**
     * Marks the start and end of the part in the body; getHeaders announces this same value, so
     * changing it here changes both.
     */
    private static final String BOUNDARY = "abcdefghijk1234";

    /**
     * Constructor.
     * @param hostString the HOST uri (excluding the path)
     * @param file the file to upload
     * @param mimeType a valid HTTP mime type
     */
    public BaseFileUploadRequest(String hostString, File file, String mimeType) {
        super(hostString);
        this.file = file;
        this.mimeType = mimeType;
    }


    @Override
    public void setBody(HttpURLConnection conn) throws Exception {

        StringBuilder requestHeader = new StringBuilder();

        // Add the string field
        requestHeader.append("--" + BOUNDARY + CRLF);
        requestHeader.append("Content-Disposition: form-data; name=\"fileUpload\"; filename=\""
                + file.getName() + "\"" + CRLF);
        requestHeader.append("Content-Type: " + mimeType + CRLF + CRLF);

        // Total is file size plus header bytes plus trailer characters; e.g. a 1000-byte file with
        // a 120-byte header and the 25-character trailer gives 1000 + 120 + 25 = 1145.
        long length = file.length() + requestHeader.toString().getBytes().length + (CRLF + CRLF + "--" + BOUNDARY + "--" + CRLF).length();
        // Must be set before getOutputStream is opened, and the bytes written afterwards must add
        // up to exactly this length or the connection fails the request.
        conn.setFixedLengthStreamingMode((int) length);

        OutputStream os = null;
        try {
            os = new BufferedOutputStream(conn.getOutputStream());

            write(os, requestHeader.toString());

            write(os, file);

            write(os, CRLF + CRLF + "--" + BOUNDARY + "--" + CRLF);


        } finally {
            // Flushing pushes the buffered bytes to the connection before it is closed.
            if (os != null) {
                os.flush();
                os.close();
            }
        }
    }

    public void write(OutputStream os, String text) throws IOException {
        os.write(text.getBytes());
    }

    public void write(OutputStream os, File file) throws FileNotFoundException, IOException {
        InputStream fis = null;
        try {
            fis = new BufferedInputStream(new FileInputStream(file));;

            int len;
            byte[] buffer = new byte[1024 * 10];

            // Copies the file in 10 KB chunks until read returns -1 at end of file.
            while ((len = fis.read(buffer, 0, buffer.length)) > 0) {

                os.write(buffer, 0, len);

            }
        } finally {
            if (fis != null)
                fis.close();
        }
    }

    public List<Header> getHeaders() {
        List<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader("Connection", "Keep-Alive"));
        headers.add(new BasicHeader("Content-Type","multipart/form-data; boundary=" + BOUNDARY ));
        return headers;
    }

    /**
     * Return the file to upload
     */
    public File getFile() {
        return file;
    }
}
