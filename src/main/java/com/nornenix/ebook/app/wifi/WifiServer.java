/*
 * Serves the upload page and takes uploads over plain HTTP on a ServerSocket bound to PORT on all
 * addresses. start opens the socket and a daemon accept thread, which gives each connection its
 * own daemon thread running handle; stop closes the socket, and that ends the accept loop. handle
 * reads one request line and its headers, answers with a single HTML page and closes the
 * connection. For an upload, receive reads the whole body into memory and finds the first
 * multipart part that has a file name. It writes that part's bytes to a temp file and lets the
 * listener keep it, and the listener's answer becomes the message on the returned page.
 */
package com.nornenix.ebook.app.wifi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The small HTTP server of the Wi-Fi transfer: on every network of the device, at port PORT, it serves an upload
 * page (GET /) and takes a .txt file posted from it as multipart/form-data (POST /upload). Each file is written to
 * the temp folder and handed to the listener.
 */
public class WifiServer {
    private static final int PORT = 12580;
    /** the largest upload taken */
    private static final int MAX_BODY = 64 * 1024 * 1024;
    /**
     * Applied as the read timeout of each client: a read that waits longer than 30 seconds throws,
     * and that connection ends.
     */
    private static final int TIMEOUT_MS = 30000;

    /** Told of each file taken, on the server's thread. */
    public interface FileListener {
        /** @return the name the file is kept under, or null when it could not be kept */
        String onFileReceived(File tempFile, String fileName);
    }

    private final File tempDir;
    private final FileListener listener;
    private ServerSocket serverSocket;

    public WifiServer(File tempDir, FileListener listener) {
        this.tempDir = tempDir;
        this.listener = listener;
    }

    public static int getPort() {
        return PORT;
    }

    public synchronized void start() throws IOException {
        // A second start while running does nothing; after stop the field is null, so a new socket
        // is made.
        if (serverSocket != null) {
            return;
        }
        final ServerSocket socket = new ServerSocket();
        // Set before bind so the port can be bound again right after a stop, while old connections
        // are still closing.
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(PORT));
        serverSocket = socket;
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // accept blocks until a client connects; when stop closes the socket, accept
                // throws, and the loop then sees the socket closed and ends.
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(client);
                            }
                        }, "wifi-transfer-client");
                        // Daemon threads do not keep the process alive.
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "wifi-transfer-server");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Clearing the field lets a later start bind again.
            serverSocket = null;
        }
    }

    private void handle(Socket client) {
        try {
            client.setSoTimeout(TIMEOUT_MS);
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            // A request line such as "POST /upload HTTP/1.1" splits on spaces into method, path
            // and version.
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            String[] parts = requestLine.split(" ");
            Map<String, String> headers = new HashMap<>();
            String line;
            // Headers are read up to the first empty line. Names are trimmed and lowercased, so
            // lookups such as "content-length" match any case, and a repeated header keeps its
            // last value. Lines with no colon, or that start with one, are skipped. The body stays
            // unread in the stream for receive.
            while ((line = readLine(in)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }
            String method = parts.length > 0 ? parts[0] : "";
            String path = parts.length > 1 ? parts[1] : "/";
            // The path is compared as it was sent, so "/?x=1" still gets the page.
            if ("GET".equals(method) && ("/".equals(path) || path.startsWith("/?") || "/index.html".equals(path))) {
                respond(out, 200, uploadPage(null));
            } else if ("POST".equals(method) && path.startsWith("/upload")) {
                // The message from receive is shown above a fresh copy of the upload form.
                respond(out, 200, uploadPage(receive(in, headers)));
            } else {
                respond(out, 404, "<html><body>Not found</body></html>");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The connection is closed whatever happened, which matches the "Connection: close"
            // header sent back.
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Takes the upload and tells what came of it. */
    private String receive(InputStream in, Map<String, String> headers) throws IOException {
        String type = headers.get("content-type");
        int length;
        try {
            // A missing or non-numeric Content-Length makes parseInt throw (null gives
            // NumberFormatException), and that is answered as no file.
            length = Integer.parseInt(headers.get("content-length"));
        } catch (Exception e) {
            return "No file was sent.";
        }
        if (type == null || !type.toLowerCase(Locale.US).startsWith("multipart/form-data") || !type.contains("boundary=")) {
            return "Send the file from the upload form.";
        }
        if (length <= 0 || length > MAX_BODY) {
            return "The file is too large.";
        }
        // Everything after "boundary=" is taken as the boundary, with surrounding quotes removed:
        // boundary="abc" gives abc.
        String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length()).trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] body = new byte[length];
        int read = 0;
        // read may return fewer bytes than asked for, so this loops until the declared length is
        // in; if the stream ends first, the client stopped sending.
        while (read < length) {
            int n = in.read(body, read, length - read);
            if (n == -1) {
                return "The upload was cut off.";
            }
            read += n;
        }
        // Each part starts with "--" plus the boundary; the bytes are taken as ISO-8859-1 so each
        // char maps to exactly one byte.
        byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
        int partStart = indexOf(body, delimiter, 0);
        while (partStart >= 0) {
            // Skips the delimiter and the CRLF after it: with boundary "abc", a part at byte 0 has
            // its headers from byte 7.
            int headerStart = partStart + delimiter.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), headerStart);
            if (headerEnd < 0) {
                break;
            }
            String partHeaders = new String(body, headerStart, headerEnd - headerStart, "UTF-8");
            int dataStart = headerEnd + 4;
            // A part's data ends just before a CRLF followed by the next delimiter, so that CRLF
            // is not written into the file.
            int next = indexOf(body, ("\r\n--" + boundary).getBytes("ISO-8859-1"), dataStart);
            if (next < 0) {
                break;
            }
            String fileName = fileName(partHeaders);
            // Parts with no file name, such as plain form fields, are passed over; the first part
            // that has one decides the answer, and later parts are never looked at.
            if (fileName != null && fileName.length() > 0) {
                // The check ignores case, so "NOTES.TXT" is taken.
                if (!fileName.toLowerCase(Locale.US).endsWith(".txt")) {
                    return "Only .txt files can be sent: " + fileName;
                }
                tempDir.mkdirs();
                // createTempFile picks a new unique name in tempDir, so uploads on parallel
                // connections do not overwrite each other.
                File temp = File.createTempFile("upload", ".tmp", tempDir);
                FileOutputStream fileOut = new FileOutputStream(temp);
                try {
                    // Writes only this part's data range out of the buffered body.
                    fileOut.write(body, dataStart, next - dataStart);
                } finally {
                    fileOut.close();
                }
                // Runs on this connection's thread; a null answer means the listener could not
                // keep the file.
                String kept = listener.onFileReceived(temp, fileName);
                return kept != null ? "Received: " + kept : "The file could not be saved: " + fileName;
            }
            // next points at the CRLF before the following delimiter, so adding 2 lands on its
            // "--".
            partStart = next + 2;
        }
        return "No file was sent.";
    }

    /**
     * Takes the file name from a part's Content-Disposition header, or returns null when no such
     * header has one.
     */
    private static String fileName(String partHeaders) {
        for (String header : partHeaders.split("\r\n")) {
            if (header.toLowerCase(Locale.US).startsWith("content-disposition")) {
                int at = header.indexOf("filename=");
                if (at >= 0) {
                    String value = header.substring(at + "filename=".length()).trim();
                    if (value.startsWith("\"")) {
                        int end = value.indexOf('"', 1);
                        // A quoted value ends at the next quote; with no closing quote, the rest
                        // of the line is taken.
                        value = end > 0 ? value.substring(1, end) : value.substring(1);
                    }
                    // a browser may send a whole path
                    value = value.substring(Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\')) + 1);
                    try {
                        // A "+" becomes "%2B" first because URLDecoder would read it as a space,
                        // so "a+b%20c.txt" decodes to "a+b c.txt"; on a malformed escape the name
                        // is kept undecoded.
                        return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
                    } catch (Exception e) {
                        return value;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Plain byte-by-byte search for pattern starting at from, where a negative from counts as 0;
     * returns -1 when the pattern is absent or longer than what remains.
     */
    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Reads bytes up to a newline, drops every CR and decodes the rest as UTF-8. It returns null
     * only at end of stream with nothing read, so a blank line gives "", which ends the header
     * loop. A line past 8192 bytes throws, and handle catches it.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
            if (line.size() > 8192) {
                throw new IOException("header line too long");
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("UTF-8");
    }

    /**
     * message is escaped before it goes into the page, since it can hold the uploaded file name.
     */
    private static String uploadPage(String message) {
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
                .append("<title>Send books</title></head><body><h2>Send .txt books to the phone</h2>");
        if (message != null) {
            html.append("<p>").append(escape(message)).append("</p>");
        }
        html.append("<form method=\"post\" action=\"/upload\" enctype=\"multipart/form-data\">")
                .append("<input type=\"file\" name=\"file\" accept=\".txt,text/plain\"> ")
                .append("<input type=\"submit\" value=\"Send\"></form></body></html>");
        return html.toString();
    }

    private static String escape(String text) {
        // & is replaced first so that the & of the entities added after it is not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void respond(OutputStream out, int code, String html) throws IOException {
        byte[] body = html.getBytes("UTF-8");
        // Any code other than 200 is sent as 404.
        String status = code == 200 ? "200 OK" : "404 Not Found";
        // Content-Length is the UTF-8 byte count, not the char count, so a body with non-ASCII
        // text is framed correctly.
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }
}
