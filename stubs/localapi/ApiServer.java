/*
 * Stand-in for the app's remote API service, which cannot be reached from here: a small HTTP
 * server for this machine (JDK httpserver) on a free local port. Each endpoint group lives in its
 * own file (FloatApi, ShituApi, KeyboardApi, StreamApi) and computes its answers from the request.
 * Requests are signed as the app signs them: headers token, time and key = md5(time + salt). An
 * unknown token gets 519 (the app's login case); an AI answer (spend) costs one free use, and an
 * account whose free uses are spent gets 522 (the membership limit). Nothing here makes an
 * account paid.
 * Run alone: mvn -q exec:java -Dexec.mainClass=localapi.ApiServer [-Dexec.args="PORT SALT TOKEN USES"]
 */
package localapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class ApiServer {

    /** Answers one request; it may throw, which answers 500. */
    public interface Handler {
        void handle(Call call) throws Exception;
    }

    private final HttpServer server;
    public final String salt;
    /** Known tokens and the free uses each has left. */
    public final Map<String, Integer> accounts = new ConcurrentHashMap<>();

    private ApiServer(int port, String salt) throws IOException {
        this.salt = salt;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        FloatApi.register(this);
        ShituApi.register(this);
        KeyboardApi.register(this);
        StreamApi.register(this);
        server.start();
    }

    /** Starts a server on the given port (0 picks a free one) that checks keys against salt. */
    public static ApiServer start(int port, String salt) throws IOException {
        return new ApiServer(port, salt);
    }

    /** Adds a known, unpaid account with the given number of free uses. */
    public ApiServer addAccount(String token, int freeUses) {
        accounts.put(token, freeUses);
        return this;
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves path with handler; with signed true the token, key and free uses are checked first. */
    public void route(String path, boolean signed, Handler handler) {
        server.createContext(path, exchange -> {
            Call call = new Call(exchange, this);
            try {
                if (!signed || call.checkSigned(this)) {
                    handler.handle(call);
                }
            } catch (Exception e) {
                call.send(500, "{\"code\":500,\"msg\":\"" + e.getClass().getSimpleName() + "\"}");
            } finally {
                exchange.close();
            }
        });
    }

    public static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One request with its form fields, and the ways to answer it. */
    public static class Call {
        public final HttpExchange exchange;
        public final String body;
        public final Map<String, String> form = new LinkedHashMap<>();
        private final ApiServer api;
        private OutputStream stream;

        Call(HttpExchange exchange, ApiServer api) throws IOException {
            this.exchange = exchange;
            this.api = api;
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                body = out.toString(StandardCharsets.UTF_8);
            }
            String query = exchange.getRequestURI().getRawQuery();
            parse(query);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.contains("x-www-form-urlencoded")) {
                parse(body);
            }
        }

        private void parse(String text) {
            if (text == null || text.isEmpty()) return;
            for (String pair : text.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                String v = i < 0 ? "" : pair.substring(i + 1);
                form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String param(String name) {
            String v = form.get(name);
            return v == null ? "" : v;
        }

        boolean checkSigned(ApiServer api) throws IOException {
            String token = header("token");
            if (token == null || !api.accounts.containsKey(token)) {
                send(519, "{\"code\":519,\"msg\":\"请先登录\"}");
                return false;
            }
            String time = header("time");
            if (time == null || !md5(time + api.salt).equals(header("key"))) {
                send(403, "{\"code\":403,\"msg\":\"签名错误\"}");
                return false;
            }
            return true;
        }

        /** Takes one free use of the signed account, or answers 522 and returns false. */
        public boolean spend() throws IOException {
            int left = api.accounts.get(header("token"));
            if (left <= 0) {
                send(522, "{\"code\":522,\"msg\":\"免费次数已用完\"}");
                return false;
            }
            api.accounts.put(header("token"), left - 1);
            return true;
        }

        /** Free uses left to the signed account. */
        public int left() {
            return api.accounts.get(header("token"));
        }

        /** Sends text piece by piece, a few characters each, as a streamed answer. */
        public void stream(String text, int size) throws Exception {
            int[] cps = text.codePoints().toArray();
            for (int i = 0; i < cps.length; i += size) {
                piece(new String(cps, i, Math.min(size, cps.length - i)));
                Thread.sleep(2);
            }
        }

        /** Sends a whole answer. */
        public void send(int status, String text) throws IOException {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }

        /** Sends one piece of a streamed (chunked) answer; the first piece sends status 200. */
        public void piece(String text) throws IOException {
            if (stream == null) {
                exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
                exchange.sendResponseHeaders(200, 0);
                stream = exchange.getResponseBody();
            }
            stream.write(text.getBytes(StandardCharsets.UTF_8));
            stream.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ApiServer api = start(port, args.length > 1 ? args[1] : "salt");
        if (args.length > 2) api.addAccount(args[2], args.length > 3 ? Integer.parseInt(args[3]) : 10);
        System.out.println("local API at " + api.base());
        Thread.currentThread().join();
    }
}
