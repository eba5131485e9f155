/*
 * Sends one multipart/form-data POST. The constructor opens the connection and its request stream,
 * each addFormField or addFilePart call writes a part straight onto that stream, and finish writes
 * the closing boundary, reads the reply and disconnects. Text goes through the PrintWriter in the
 * given charset, while file bytes go to the raw OutputStream beneath it, so the writer must be
 * flushed before raw bytes follow. finish must come last and only once, as it closes the writer.
 */
package velvetor.yemoney.mClassess;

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
 * A multipart/form-data POST over HttpURLConnection: form fields and files are written as they
 * are added, and finish() reads the reply lines.
 */
public class MultipartUtility {
    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private final String charset;
    private HttpURLConnection httpConn;
    private OutputStream outputStream;
    private PrintWriter writer;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // Time-based boundary, fixed for this request and used by every part and by the closing
        // line in finish.
        boundary = "===" + System.currentTimeMillis() + "===";
        URL url = new URL(requestURL);
        httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setUseCaches(false);
        httpConn.setConnectTimeout(20000);
        httpConn.setReadTimeout(60000);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Opening the output stream commits the request settings above, so all of them must be set
        // before this line.
        outputStream = httpConn.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        writer.flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        // The type is guessed from the file name's extension, for example img0.png gives
        // image/png; a name with no known extension falls back to application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(fileName);
        if (type == null) {
            type = "application/octet-stream";
        }
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        writer.append("Content-Type: ").append(type).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // The headers must reach the stream before the raw file bytes written to outputStream
        // below, or they would land after them.
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
        inputStream.close();

        // Ends the part's content before the next boundary line.
        writer.append(LINE_FEED);
        writer.flush();
    }

    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<String>();
        // The closing delimiter adds "--" after the boundary; closing the writer also closes the
        // request stream, so nothing can be added after this.
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        writer.close();

        // getResponseCode sends the request and waits for the reply; any status other than 200
        // disconnects and throws, so no reply lines are read.
        int status = httpConn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            httpConn.disconnect();
            throw new IOException("Server returned non-OK status: " + status);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
        String line;
        // readLine strips line endings, so each list entry is one line without its terminator.
        while ((line = reader.readLine()) != null) {
            response.add(line);
        }
        reader.close();
        httpConn.disconnect();
        return response;
    }
}
