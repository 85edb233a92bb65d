package com.vk.quiz.helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * This utility class provides an abstraction layer for sending multipart HTTP
 * requests to a web server.
 */
public class MultipartUploader {
    private final String boundary;
    private static final String LINE_FEED = "\r\n";
    private HttpURLConnection connection;
    private String charset;
    private OutputStream outputStream;
    private PrintWriter writer;
    private UploadListener listener;

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    /**
     * This constructor initializes a new HTTP request with content type
     * is set to multipart/form-data
     * @param requestURL
     * @param charset
     * @throws IOException
     */
    public MultipartUploader(String requestURL, String charset)
            throws IOException {
        this.charset = charset;

        // creates a unique boundary based on time stamp
        boundary = "===" + System.currentTimeMillis() + "===";

        URL url = new URL(requestURL);
        connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        // Sends the body in 1024-byte chunks, so no content length is needed in advance and the
        // body is not buffered whole.
        connection.setChunkedStreamingMode(1024);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("User-Agent", "CodeJava Agent");
        connection.setRequestProperty("Test", "Bonjour");
        outputStream = connection.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),
                false);
    }

    /**
     * Adds a file to the request
     * @param fieldName name attribute in <input type="file" name="..." />
     * @param uploadFile a File to be uploaded
     * @throws IOException
     */
    public void addFilePart(String fieldName, File uploadFile)
            throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append(
                "Content-Disposition: form-data; name=\"" + fieldName
                        + "\"; filename=\"" + fileName + "\"")
                .append(LINE_FEED);
        String fileConnectionType = URLConnection.guessContentTypeFromName(fileName);
        writer.append("Content-Type: " + fileConnectionType).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);

        writer.append(LINE_FEED);
        // The part headers must reach outputStream before the file bytes written straight to it.
        // The writer does not auto-flush.
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[1024];
            int bytesRead = -1;
            long totalSize = uploadFile.length();
            long written = 0;
            int lastProgress = 0;
            // An empty file ends the loop at once, so totalSize of 0 is never divided by.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                outputStream.flush();
                written += bytesRead;

                // Reports only after a gain of at least 10 points, so a 1 MB file in 1 KB reads
                // reports roughly 10, 20, … 100.
                int currentPercent = (int) ((100L * written) / totalSize);
                if (currentPercent - lastProgress >= 10 && listener != null) {
                    listener.onProgress(currentPercent);
                    lastProgress = currentPercent;
                }
            }
            outputStream.flush();
        } finally {
            inputStream.close();
        }

        writer.append(LINE_FEED);
        writer.flush();
        if (listener != null) {
            // Fires after each file part, not once per request.
            listener.onFinished();
        }
    }

    /**
     * Completes the request and receives response from the server.
     * @return a list of Strings as response in case the server returned
     * status OK, otherwise null.
     */
    public List<String> finish() {
        try {
            List<String> response = new ArrayList<String>();

            // The closing "--boundary--" ends the body. Closing the writer also closes the output
            // stream.
            writer.append(LINE_FEED).flush();
            writer.append("--" + boundary + "--").append(LINE_FEED);
            writer.close();

            // checks server's status code first
            int status = connection.getResponseCode();

            // Any status except 200, including other 2xx codes, ends in onError and a null result.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned non-OK status: " + status);
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
            reader.close();

            return response;
        } catch (Exception e) {
            if (listener != null) {
                listener.onError();
            }
            e.printStackTrace();
        } finally {
            connection.disconnect();
        }
        return null;
    }

    public interface UploadListener {
        void onFinished();
        void onProgress(int percent);
        void onError();
    }
}
