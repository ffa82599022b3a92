import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Stand-in for the activation (billing) server that ActivationCanvas asks over HTTP (ACTIVEURL in active.bin).
 * It is not the real service: it answers every GET with "status=...\r\nhRet=...\r\n", unpaid
 * (hRet=1) unless a test's own call sets {@link #paid}. Run: java stubs/BillingServer.java [port]
 */
public final class BillingServer {
    public static volatile boolean paid;
    public static volatile int requests;

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            requests++;
            byte[] body = (paid ? "status=1200\r\nhRet=0\r\n" : "status=1101\r\nhRet=1\r\n").getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }
}
