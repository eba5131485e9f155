package stubserver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A request body read as form data: multipart/form-data (what the app's MultipartUtility sends:
 * text fields and file parts) or application/x-www-form-urlencoded (handy for curl).
 */
final class FormData {
    /** One file part: its form name, the file name the client gave and the bytes. */
    static final class FilePart {
        final String name;
        final String fileName;
        final byte[] data;

        FilePart(String name, String fileName, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.data = data;
        }
    }

    final Map<String, String> fields = new LinkedHashMap<>();
    final List<FilePart> files = new ArrayList<>();

    static FormData parse(byte[] body, String contentType) {
        FormData form = new FormData();
        String type = contentType == null ? "" : contentType;
        if (type.toLowerCase().startsWith("multipart/")) {
            String boundary = param(type, "boundary");
            if (boundary != null) {
                form.parseMultipart(body, boundary);
            }
        } else {
            form.parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String param(String header, String name) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String v = p.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private void parseUrlEncoded(String text) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                fields.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                fields.put(k, v);
            }
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            // "--" right after a delimiter closes the body
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start = skipLineEnd(body, start);
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int end = next;
            // the line break before the next delimiter belongs to the delimiter
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && body[end - 1] == '\n') {
                end -= 1;
            }
            readPart(body, start, end);
            pos = next;
        }
    }

    private void readPart(byte[] body, int start, int end) {
        int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        int dataStart;
        if (headerEnd >= 0 && headerEnd < end) {
            dataStart = headerEnd + 4;
        } else {
            headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd >= end) {
                return;
            }
            dataStart = headerEnd + 2;
        }
        String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        String name = null;
        String fileName = null;
        for (String line : headers.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Disposition")) {
                String value = line.substring(colon + 1);
                name = param(value, "name");
                fileName = param(value, "filename");
            }
        }
        if (name == null) {
            return;
        }
        byte[] data = new byte[Math.max(0, end - dataStart)];
        System.arraycopy(body, dataStart, data, 0, data.length);
        if (fileName != null) {
            files.add(new FilePart(name, fileName, data));
        } else {
            fields.put(name, new String(data, StandardCharsets.UTF_8));
        }
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') {
            i++;
        }
        if (i < b.length && b[i] == '\n') {
            i++;
        }
        return i;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
