/*
 * Assembles a multipart/form-data POST body from parts added through addPart, such as a file or an
 * in-memory JSON or XML string. setBody makes two passes over the same part list: the first sums
 * header, disposition, content-type and content lengths to fix the streaming length, and the
 * second writes those pieces in the same order. Each part's getters must therefore return the same
 * values both times. Parts are inner classes, so they are created through an instance of a
 * subclass and share its boundary and header templates.
 */
package com.beardedhen.common.remote.request;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public abstract class BaseMultipartRequest extends BaseRequest {

    /** The parts to the multipart request */
    private List<Part> parts = new ArrayList<Part>();

    /** Static declarations. */
    private static final String CRLF = "\r\n";
    private static final String BOUNDARY = "abcdefghijk1234";

    /**
     * Each part, including the first, starts with a CRLF and then the boundary line, so the body
     * opens with an empty line before the first boundary.
     */
    private static final String PART_HEADER = CRLF + "--"
            + BOUNDARY + CRLF;

    private static final String PART_CONTENT_TYPE = "Content-type: ";

    private static final String PART_CONTENT_DISPOSITION_FILE = "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"" + CRLF;

    private static final String PART_CONTENT_DISPOSITION_STRING = "Content-Disposition: form-data; name=\"%s\"" + CRLF;

    /**
     * Ends the last part's content with two line breaks, then the closing boundary marked by the
     * trailing dashes.
     */
    private static final String FOOTER = CRLF + CRLF + "--"
            + BOUNDARY + "--" + CRLF;

    /**
     * Constructor for multipart request.
     */
    public BaseMultipartRequest(String hostString) {
        super(hostString);
    }


    @Override
    public void setBody(HttpURLConnection conn) throws Exception {

        int length = 0;

        for(Part part : parts) {
            // Per part, adds the boundary header, the disposition and content-type lines as
            // encoded bytes, and the content length; e.g. a JsonPart holding {} adds 21 + both
            // header lines + 2.
            length += PART_HEADER.length() + part.getContentDisposition().getBytes().length + part.getContentType().getBytes().length + part.getContentLength();
        }

        length += FOOTER.length();

        // Has to be called before getOutputStream; if the bytes written below differ from this
        // total, the connection fails the request.
        conn.setFixedLengthStreamingMode(length);

        OutputStream os = null;
        try {
            os = new BufferedOutputStream(conn.getOutputStream());

            for(Part part : parts) {

                write(os, PART_HEADER);

                write(os, part.getContentDisposition());

                write(os, part.getContentType());

                // Content follows right after the blank line that getContentType ends with.
                part.writeContent(os);

            }

            write(os, FOOTER);

        } finally {
            if (os != null) {
                os.flush();
                os.close();
            }
        }

    }

    public void write(OutputStream os, String text) throws IOException {
        os.write(text.getBytes());
    }


    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    public List<Header> getHeaders() {
        List<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader("Connection", "Keep-Alive"));
        headers.add(new BasicHeader("Content-Type","multipart/form-data; boundary=" + BOUNDARY ));
        return headers;
    }

    /**
     * In-memory JSON part; its disposition line carries only a name, with no filename.
     */
    public class JsonPart extends StringPart {

        public JsonPart(String json, String contentDispositionTag) {
            super(json, "application/json", contentDispositionTag);
        }

    }

    public class XmlPart extends StringPart {


        public XmlPart(String xml, String contentDispositionTag) {
            super(xml, "application/xml", contentDispositionTag);
        }
    }

    public class FilePart extends Part {

        private File file;

        public FilePart(File file, String contentType, String contentDispositionTag) {
            super(contentType, contentDispositionTag);
            this.file = file;
        }

        @Override
        public long getContentLength() {
            return file.length();
        }

        @Override
        public void writeContent(OutputStream os) throws Exception {

            InputStream fis = null;

            try {
                fis = new BufferedInputStream(new FileInputStream(file));

                int len;
                byte[] buffer = new byte[1024 * 10];

                while ((len = fis.read(buffer, 0, buffer.length)) > 0) {

                    os.write(buffer, 0, len);

                }

            } finally {
                if (fis != null)
                    fis.close();
            }
        }

        @Override
        public String getContentDisposition() {
            // The filename attribute comes from the file's own name, not from the tag.
            return String.format(PART_CONTENT_DISPOSITION_FILE, contentDispositionTag, file.getName());
        }
    }

    public abstract class StringPart extends Part {

        private String content;

        public StringPart(String content, String contentType, String contentDispositionTag) {
            super(contentType, contentDispositionTag);
            this.content = content;
        }

        @Override
        public long getContentLength() {
            // Counts bytes in the default-charset encoding, the same encoding writeContent uses,
            // so the declared length matches what is written.
            return content.getBytes().length;
        }

        @Override
        public void writeContent(OutputStream os) throws Exception {
            os.write(content.getBytes());
        }

        @Override
        public String getContentDisposition() {
            return String.format(PART_CONTENT_DISPOSITION_STRING, contentDispositionTag);
        }


    }

    public abstract class Part {

        protected String contentType;
        protected String contentDispositionTag;

        public Part(String contentType, String contentDispositionTag) {
            this.contentType = contentType;
            this.contentDispositionTag = contentDispositionTag;
        }

        public String getContentType() {
            // Ends with two CRLFs: one closes the header line and one is the blank line that
            // separates headers from content.
            return PART_CONTENT_TYPE + contentType + CRLF + CRLF;
        }

        public abstract long getContentLength();

        public abstract void writeContent(OutputStream os) throws Exception;

        public abstract String getContentDisposition();
    }

    /**
     * Parts appear in the body in the order they are added, and they must be added before setBody
     * runs.
     */
    public void addPart(Part part) {
        parts.add(part);
    }
}
