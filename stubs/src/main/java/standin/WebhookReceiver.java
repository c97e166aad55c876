// Stand-in for Discord's webhook endpoint (Discord can't be reached here): listens on 127.0.0.1
// at the given port, prints each POST body and answers 204 No Content.
//
//   java -cp bukkit-standin.jar standin.WebhookReceiver <port>
package standin;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public final class WebhookReceiver {

    private WebhookReceiver() {}

    public static void main(String[] args) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        http.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (exchange.getRequestMethod().equals("POST")) {
                    System.out.println(exchange.getRequestURI() + " " + body);
                }
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
        System.out.println("Webhook receiver on http://127.0.0.1:" + args[0] + "/");
    }
}
