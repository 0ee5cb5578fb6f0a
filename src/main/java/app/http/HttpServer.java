/*
 * Runs a small HTTP/1.0 server on a loopback socket. A daemon thread accepts connections and hands
 * each one, wrapped in a Session, to a new daemon TaskThread. When run, a Session parses the
 * request line and headers, calls the subclass's handleRequest, and writes the returned Response's
 * status, headers and body before closing the stream. Handlers report errors by throwing
 * ResponseException, which becomes a text/plain reply with its status. ByteRange carries a parsed
 * Range header, and Response.setRangeHeaders turns one into Content-Length and Content-Range.
 */
package app.http;

import android.util.Log;

import app.core.DebugFlags;

import app.task.TaskThread;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Subclasses implement only handleRequest; binding and the accept thread both start inside the
 * constructor.
 */
public abstract class HttpServer {

    /**
     * Bound in the constructor; closing it in stop() is what unblocks the pending accept().
     */
    private final ServerSocket serverSocket;

    private final Thread serverThread;

    /**
     * Read back after binding, so when port 0 is requested this holds the port the system picked.
     */
    private final int listeningPort;

    /**
     * Set only by stop(), before the socket is closed, so the accept loop can tell a shutdown from
     * a real socket error.
     */
    private boolean stopped = false;

    /**
     * Day and month names come from Locale.US so the header does not change with the device
     * language; the zone is fixed to GMT below to match the literal suffix.
     */
    private final static SimpleDateFormat dateFormat =
            new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Plain (non-TLS) server on the loopback host with a system-chosen port.
     */
    protected HttpServer(final Class parent, final String name) throws IOException {
        this(parent, name, false);
    }

    /**
     * Binds to loopbackHost() on port 0, so the system assigns a free port; read it back with
     * getListeningPort().
     */
    protected HttpServer(
            final Class parent, final String name, boolean secure) throws IOException {
        this(parent, name, InetAddress.getByName(loopbackHost()), 0, secure);
    }

    /**
     * The loopback host the server binds to and its URLs name: the setting (system property)
     * nextapp.fx.loopback, else 127.0.0.1.
     */
    public static String loopbackHost() {
        return System.getProperty("nextapp.fx.loopback", "127.0.0.1");
    }

    private HttpServer(
            final Class parent, final String name,
            final InetAddress address, int port, boolean secure) throws IOException {
        // The secure flag selects the default TLS factory instead of the plain one.
        ServerSocketFactory socketFactory = secure
                ? SSLServerSocketFactory.getDefault()
                : ServerSocketFactory.getDefault();
        // A null address falls back to a plain ServerSocket on the given port; the public
        // constructors never pass null, because getByName either returns an address or throws.
        if (address == null) {
            serverSocket = new ServerSocket(port);
        } else {
            serverSocket = socketFactory.createServerSocket();
            serverSocket.bind(new InetSocketAddress(address, port));
        }
        listeningPort = serverSocket.getLocalPort();

        // A daemon thread does not keep the process alive; it starts only after the socket is
        // bound and listeningPort is set.
        serverThread = new Thread(() -> acceptConnections(parent, name));
        serverThread.setDaemon(true);
        serverThread.start();
    }

    /**
     * Loops until stop(); each accepted socket becomes a Session that is handed, with parent and
     * name, to its own daemon TaskThread.
     */
    private void acceptConnections(Class parent, String name) {
        try {
            while(!stopped) {
                Socket socket = serverSocket.accept();

                Session session = new Session(socket);
                Thread task = new TaskThread(parent, name, session);
                task.setDaemon(true);
                task.start();
                Log.d("nextapp.fx", "started task, shutdown: " + stopped);
            }
        } catch(SocketException ex) {
            // stop() closes the socket, which makes accept() throw; with the flag set, that is a
            // normal exit and is not logged.
            if (stopped) return;
            Log.d("nextapp.fx", "Socket error.", ex);
        } catch(IOException ex) {
            // Any other I/O error also ends the loop, after which no further connections are
            // accepted, even though stop() was not called.
            Log.d("nextapp.fx", "I/O error.", ex);
        }
    }

    public int getListeningPort() {
        return listeningPort;
    }

    /**
     * Called on the session's thread after the request line and headers are parsed. Throw
     * ResponseException to send a plain-text error instead. The returned Response's data stream is
     * closed by the session after sending.
     */
    protected abstract Response handleRequest(Session session) throws ResponseException;

    /**
     * Synchronized and idempotent, so concurrent calls close the socket only once. Sessions
     * already running are not waited for; join covers only the accept thread.
     */
    public synchronized void stop() throws IOException {
        if (stopped) return;
        try {
            // The flag must be set before close so the SocketException that close triggers in
            // accept() is read as a shutdown.
            stopped = true;
            serverSocket.close();
            serverThread.join();
        } catch(InterruptedException ex) {
            // Ignore.
        }
    }

    /**
     * An inner (non-static) class, so it is created from within a server instance, such as a
     * handleRequest override; toResponse() turns status and message into a text/plain reply.
     */
    public class ResponseException extends Exception {
        private final int status;
        private final String message;

        public ResponseException(int status, String message) {
            if (DebugFlags.debug) Log.d("nextapp.fx", "Sending error: " + status + " / " + message);

            this.status = status;
            this.message = message;
        }

        public Response toResponse() {
            return new Response(status, "text/plain", message);
        }
    }

    /**
     * Serves one connection. run() fills method and uri through parseRequestLine, then the
     * headers, all before handleRequest sees this object.
     */
    public class Session implements Runnable {
        /**
         * Keys are lower-cased header names; a repeated header keeps only its last value.
         */
        private final Map<String, String> headers = new HashMap<>();

        private final Socket socket;

        /**
         * Cached result of getRange(); stays null while there is no usable Range header.
         */
        private ByteRange range;

        private String uri;

        private String method;

        private Session(final Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            Response response  = null;
            InputStream input = null;
            try {
                input = socket.getInputStream();
                if (input == null) {
                    return;
                }

                // One read of at most 8192 bytes; only what it returns is parsed as request line
                // and headers. End of stream before any byte ends the session without a reply.
                byte[] buff = new byte[8192];
                if (input.read(buff) == -1) {
                    return;
                }

                ByteArrayInputStream bin = new ByteArrayInputStream(buff);
                BufferedReader in = new BufferedReader(new InputStreamReader(bin));
                String requestLine = in.readLine();
                if (DebugFlags.debug) Log.d("nextapp.fx", "REQUEST:" + requestLine);
                parseRequestLine(requestLine);

                String line;
                while((line = in.readLine()) != null) {
                    // A blank or whitespace-only line ends the header block.
                    if (line.trim().length() <= 0) break;
                    if (DebugFlags.debug) Log.d("nextapp.fx", " HEADER:" + line);

                    // Lines without a colon are skipped; the value is everything after the first
                    // colon, so "Host: a:80" gives name host and value a:80.
                    int p = line.indexOf(":");
                    if (p == -1) continue;
                    String name = line.substring(0, p).trim().toLowerCase();
                    String value = line.substring(p + 1).trim();
                    headers.put(name, value);
                }

                response = handleRequest(this);
                sendResponse(response);
            } catch(SocketException ex) {
                try {
                    socket.close();
                } catch(IOException e) {
                    Log.d("nextapp.fx", "Socket Error.", ex);
                }
            } catch(IOException ex) {
                Log.d("nextapp.fx", "I/O Error, closing socket.", ex);
                try {
                    socket.close();
                } catch(IOException e) {
                    Log.d("nextapp.fx", "Socket Error.", ex);
                }
            } catch(ResponseException ex) {
                try {
                    sendResponse(ex.toResponse());
                } catch(IOException ex2) {
                    Log.d("nextapp.fx", "I/O Error.", ex2);
                }
            } finally {
                // response is set only once handleRequest has returned, so its body stream is
                // closed here whether or not sending succeeded.
                if (response != null && response.data != null) {
                    try {
                        response.data.close();
                    } catch(IOException ex) {
                        Log.d("nextapp.fx", "Error closing response data.", ex);
                    }
                }
                // Closing a socket's input stream also closes the socket, so the connection ends
                // here on every path that obtained a stream.
                if (input != null) {
                    try {
                        input.close();
                    } catch(IOException ex) {
                        Log.d("nextapp.fx", "Error closing input.", ex);
                    }
                }
            }
            if (DebugFlags.debug) Log.d("nextapp.fx", "Session completed normally.");
        }

        /**
         * Only the first two whitespace-separated tokens are used: "GET /a.mp3 HTTP/1.1" gives
         * method GET and uri /a.mp3, and the protocol token is ignored. A missing method or URI is
         * a 400.
         */
        private void parseRequestLine(String requestLine) throws ResponseException {
            StringTokenizer st = new StringTokenizer(requestLine);
            if (!st.hasMoreTokens()) {
                throw new ResponseException(400, "Bad request: method not specified.");
            }
            method = st.nextToken();

            if (!st.hasMoreTokens()) {
                throw new ResponseException(400, "Bad request: URI not specified.");
            }
            uri = st.nextToken();
        }

        /**
         * Writes a status line with no reason phrase, Content-Type if set, a default Date, the
         * response headers in HashMap order, a blank line, then the body in 8192-byte chunks.
         * Closing the output stream in finally also closes the socket, so each connection carries
         * exactly one response.
         */
        private void sendResponse(Response response) throws IOException {
            OutputStream out = socket.getOutputStream();
            try {
                PrintWriter pw = new PrintWriter(out);
                pw.print("HTTP/1.0 " + response.status + "\r\n");

                if (response.mimeType != null)
                    pw.print("Content-Type: " + response.mimeType + "\r\n");

                // The default Date is skipped only when the exact key "Date" is present.
                // The shared formatter is not thread-safe and sessions run on their own threads.
                if (response.headers.get("Date") == null)
                    synchronized (dateFormat) {
                        pw.print("Date: " + dateFormat.format(new Date()) + "\r\n");
                    }

                for (String key : response.headers.keySet()) {
                    String value = response.headers.get(key);
                    pw.print(key + ": " + value + "\r\n");
                }

                pw.print("\r\n");
                // The header text is flushed from the PrintWriter before body bytes go straight to
                // the underlying stream, so headers are written ahead of the body.
                pw.flush();

                if (response.data != null) {
                    byte[] buff = new byte[8192];
                    while (true) {
                        int read = response.data.read(buff);
                        if (read == -1)
                            break;
                        out.write(buff, 0, read);
                    }
                }
            } finally {
                out.close();
            }
        }

        /**
         * Parses "bytes=start-end" and caches a successful result; null results are recomputed on
         * each call. "bytes=100-199" gives 100 and 199, and "bytes=500-" leaves end at -1. A
         * missing header or one without "bytes=" gives null. No dash, or a bound that is not a
         * number, is a 400; for example, "bytes=0-1,5-9" fails on "1,5-9".
         */
        public ByteRange getRange() throws ResponseException {
            if (range == null) {
                long start = 0;
                long end = -1;

                String rangeHeader = headers.get("range");
                if (rangeHeader == null) return null;

                if (!rangeHeader.startsWith("bytes=")) return null;

                // Skips the six characters of "bytes=".
                String pair = rangeHeader.substring(6);

                int dash = pair.indexOf('-');
                if (dash == -1) {
                    throw new ResponseException(400, "Invalid range: " + rangeHeader);
                }

                // A suffix range ("bytes=-N") needs the total length, which is not known here, so
                // the full content is served instead.
                if (dash == 0) return null;

                if (dash > 0) {
                    try {
                        start = Long.parseLong(pair.substring(0, dash));
                    } catch(NumberFormatException ex) {
                        throw new ResponseException(400, "Invalid range: " + rangeHeader);
                    }
                }

                // Parses the end only when something follows the dash; otherwise it stays -1
                // (open-ended).
                if (dash < pair.length() - 1) {
                    try {
                        end = Long.parseLong(pair.substring(dash + 1));
                    } catch(NumberFormatException ex) {
                        throw new ResponseException(400, "Invalid range: " + rangeHeader);
                    }
                }

                range = new ByteRange(start, end);
            }
            return range;
        }

        /**
         * Throws until parseRequestLine has set the uri, that is, before run() has parsed the
         * request.
         */
        public String getUri() {
            if (uri == null) throw new IllegalStateException("Request not processed.");
            return uri;
        }
    }

    /**
     * The body is an InputStream copied to the socket after the headers and closed by the session
     * once sent. Headers live in a HashMap, so re-adding a name replaces its value, and output
     * order is not insertion order.
     */
    public class Response {

        private final int status;

        private final String mimeType;

        private final InputStream data;

        private final Map<String, String> headers = new HashMap<>();

        public Response(int status, String mimeType, InputStream data) {
            this.status = status;
            this.data = data;
            this.mimeType = mimeType;
        }

        /**
         * Text bodies are encoded as UTF-8; no Content-Length is added automatically.
         */
        public Response(int status, String mimeType, String txt) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = new ByteArrayInputStream(txt.getBytes(StandardCharsets.UTF_8));
        }

        public void addHeader(String name, String value) {
            headers.put(name, value);
        }

        public void setContentLength(long length) {
            this.addHeader("Content-Length", String.valueOf(length));
        }

        /**
         * Length is end - start + 1, floored at 0: range 100-199 of a 1000-byte total gives
         * Content-Length 100 and "bytes 100-199/1000". Expects a concrete end, which is written
         * into Content-Range as given.
         */
        public void setRangeHeaders(long total, ByteRange range) {
            this.setContentLength(Math.max(0, range.end - range.start + 1));
            this.addHeader("Content-Range", "bytes " + range.start + "-" + range.end + "/" + total);
        }
    }

    /**
     * Inclusive byte positions; a negative end means the range runs to the end of the content.
     */
    public class ByteRange {

        public final long start;

        public final long end;

        public ByteRange(long start, long end) {
            this.start = start;
            this.end = end;
        }

        /**
         * Debug form: (-1,-1) gives ALL, (500,-1) gives 500-END, (-1,200) gives START-200, and
         * (100,199) gives 100-199.
         */
        public String toString() {
            if (end < 0) {
                if (start < 0) return "ALL";
                return start + "-END";
            }
            return (start < 0 ? "START-" : start + "-") + end;
        }
    }
}
