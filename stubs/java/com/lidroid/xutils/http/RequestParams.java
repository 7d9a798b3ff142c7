// Stands in for xUtils 2 (com.lidroid.xutils): headers and body of a request sent by HttpUtils.
package com.lidroid.xutils.http;

import com.lidroid.xutils.util.MimeTypeUtils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RequestParams {

    private static final String CONTENT_TYPE = "Content-Type";

    private final List<NameValuePair> headers = new ArrayList<NameValuePair>();
    private final List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();
    private final Map<String, File> fileParams = new LinkedHashMap<String, File>();
    private HttpEntity bodyEntity;

    public void addHeader(String name, String value) {
        headers.add(new BasicNameValuePair(name, value));
    }

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new BasicNameValuePair(name, value));
    }

    /**
     * Any file part makes the body multipart/form-data.
     */
    public void addBodyParameter(String name, File file) {
        fileParams.put(name, file);
    }

    public void addBodyParameter(List<NameValuePair> nameValuePairs) {
        bodyParams.addAll(nameValuePairs);
    }

    /**
     * Sends this entity as the body instead of the body parameters.
     */
    public void setBodyEntity(HttpEntity bodyEntity) {
        this.bodyEntity = bodyEntity;
    }

    /**
     * Adds the headers to conn and, unless it is a GET, writes the body: the entity if set, else
     * multipart form data if there is a file part, else the url-encoded form. A Content-Type
     * header given here wins over the body's own.
     */
    public void applyTo(HttpURLConnection conn) throws IOException {
        // xUtils 2 sends requests through Apache HttpClient, with RequestParams building an
        // HttpEntity for it; this stub instead writes the headers and body straight onto an
        // HttpURLConnection.
        for (NameValuePair header : headers) {
            conn.addRequestProperty(header.getName(), header.getValue());
        }
        if ("GET".equals(conn.getRequestMethod())
                || (bodyEntity == null && bodyParams.isEmpty() && fileParams.isEmpty())) {
            return;
        }
        String boundary = UUID.randomUUID().toString();
        String contentType;
        if (bodyEntity != null) {
            Header type = bodyEntity.getContentType();
            contentType = type == null ? null : type.getValue();
        } else if (!fileParams.isEmpty()) {
            contentType = "multipart/form-data; boundary=" + boundary;
        } else {
            contentType = "application/x-www-form-urlencoded; charset=UTF-8";
        }
        if (contentType != null && conn.getRequestProperty(CONTENT_TYPE) == null) {
            conn.setRequestProperty(CONTENT_TYPE, contentType);
        }
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        try {
            if (bodyEntity != null) {
                bodyEntity.writeTo(out);
            } else if (!fileParams.isEmpty()) {
                writeMultipart(out, boundary);
            } else {
                out.write(URLEncodedUtils.format(bodyParams, "UTF-8").getBytes("UTF-8"));
            }
        } finally {
            out.close();
        }
    }

    private void writeMultipart(OutputStream out, String boundary) throws IOException {
        for (NameValuePair param : bodyParams) {
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getName()
                    + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + param.getValue() + "\r\n");
        }
        for (Map.Entry<String, File> param : fileParams.entrySet()) {
            File file = param.getValue();
            String mimeType = MimeTypeUtils.getMimeType(file.getName());
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                    + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: "
                    + (mimeType == null ? "application/octet-stream" : mimeType) + "\r\n\r\n");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                in.close();
            }
            write(out, "\r\n");
        }
        write(out, "--" + boundary + "--\r\n");
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }
}
