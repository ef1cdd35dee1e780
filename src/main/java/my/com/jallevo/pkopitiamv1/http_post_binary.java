/*
 * Sends a form to a URL as a multipart body that it writes itself on a streaming
 * HttpURLConnection, and returns the reply as text. post_data keeps no state between calls. It
 * writes one part per map entry in the map's iteration order, streams the file entry from disk and
 * sends the rest as UTF-8 text, then adds the closing boundary. Only after the body is complete
 * does it open the reply stream and read it whole.
 */
package my.com.jallevo.pkopitiamv1;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Posts a form as multipart/form-data and returns the body of the reply. The entry "file" holds
 * the path of a local file, whose bytes go as the file part; every other entry is a text field.
 */
public class http_post_binary {

    /**
     * Blocks on disk and network I/O, so it belongs on a worker thread. Any IOException from
     * opening the file, writing the body or reading the reply reaches the caller, after the
     * finally block has released the connection.
     */
    public static String post_data(URL url, Map<String, String> data) throws IOException {
        // The boundary ends with the clock in milliseconds. It marks where each part ends, so it
        // must not appear inside any part's bytes.
        String boundary = "----pkopitiam" + System.currentTimeMillis();

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoOutput(true);
        // A chunk length of 0 asks for the default chunk size, so the body streams out as it is
        // written and needs no Content-Length.
        urlConnection.setChunkedStreamingMode(0);
        urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        try {
        DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            out.writeBytes("--" + boundary + "\r\n");
            if (entry.getKey().equals("file")) {
                File file = new File(entry.getValue());
                out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n");
                out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
                FileInputStream file_in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at end of file, and n > 0 stops there. Each pass copies only
                    // the n bytes actually read, so a short last block is not padded.
                    for (int n = file_in.read(buffer); n > 0; n = file_in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    file_in.close();
                }
            } else {
                // writeBytes keeps only the low byte of each char, so keys and file names go out
                // as single bytes. Only the value on the next line is encoded as UTF-8, and a null
                // value becomes the text null.
                out.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n");
                out.write(String.valueOf(entry.getValue()).getBytes("UTF-8"));
            }
            // Every part body, file or text, ends with CRLF before the next boundary line starts.
            out.writeBytes("\r\n");
        }
        // The closing delimiter is the boundary followed by two dashes. Closing out then ends the
        // chunked body.
        out.writeBytes("--" + boundary + "--\r\n");
        out.close();

        // The reply is only requested once the body is finished. An HTTP error status makes
        // getInputStream throw IOException.
        InputStream in = urlConnection.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            reply.write(buffer, 0, n);
        }
        in.close();
        return reply.toString("UTF-8");
        } finally {
            urlConnection.disconnect();
        }
    }
}
