// Stand-in for the bank's server, which can't be had here. It answers the phone's form requests,
// GET /?form=<n>&v=<value>&v=<value>..., with a rich-text reply computed from the values, and with
// 400 when a value is missing. Run: java stubs/BankServer.java [port], port 8080 by default.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BankServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", BankServer::answer);
        server.start();
        System.out.println("Stand-in bank server on http://localhost:" + port + "/");
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String form = null;
        List<String> values = new ArrayList<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            String value = nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "";
            if (nameValue[0].equals("form")) form = value;
            else if (nameValue[0].equals("v")) values.add(value);
        }
        int status = 200;
        StringBuilder reply = new StringBuilder();
        if (form == null || values.isEmpty()) {
            status = 400;
            reply.append(form == null ? "form" : "v").append(" is missing");
        } else {
            // A reference that follows from the values, then each value as a label field.
            reply.append("Request ").append(form).append(" accepted.|{#Ref ")
                 .append(Math.abs(String.join(",", values).hashCode()) % 100000).append('}');
            for (int i = 0; i < values.size(); i++) {
                reply.append("|{#").append(i + 1).append(": ").append(values.get(i)).append('}');
            }
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.out.println(exchange.getRequestURI() + " -> " + status + " " + reply);
    }
}
