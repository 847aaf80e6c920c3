/*
 * Stand-in for the vendor's sync servlet (http://sync.example/servlet/sync), which can't be had here.
 * A small HTTP server on loopback that answers /servlet/sync as SyncThread reads it: a 5-byte header
 * (-2; the whole length with the header, a big-endian short; the checksum b0^b1^b2; the licence
 * status) and then the 155-byte records of its results file, from the byte offset of the request
 * header "ps" to the end. Its licence status refuses (2) in every run; only a test's own call gives
 * it another.
 *
 * Run: java stubs/SyncServletStub.java RESULTS_FILE PORT
 * then the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SyncServletStub {
    private final HttpServer server;

    public SyncServletStub(final File results, int port, final byte status) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/servlet/sync", exchange -> answer(exchange, results, status));
        server.start();
    }

    private static void answer(HttpExchange exchange, File results, byte status) throws IOException {
        byte[] records = Files.readAllBytes(results.toPath());
        int offset = Integer.parseInt(exchange.getRequestHeaders().getFirst("ps"));
        int length = 5 + records.length - offset;
        byte[] answer = new byte[length];
        answer[0] = -2;
        answer[1] = (byte) (length >> 8);
        answer[2] = (byte) length;
        answer[3] = (byte) (answer[0] ^ answer[1] ^ answer[2]);
        answer[4] = status;
        System.arraycopy(records, offset, answer, 5, records.length - offset);
        exchange.sendResponseHeaders(200, length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new SyncServletStub(new File(args[0]), Integer.parseInt(args[1]), (byte) 2);
    }
}
