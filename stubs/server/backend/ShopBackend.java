/*
 * Stand-in for the shop's backend server, which can't be had here. It answers every URL of the
 * app's assets/common.properties on localhost, from its own small seller list and its own settings
 * (stubs/server/backend.properties): login, heartbeat, seller info with a head image, password
 * reset, version check with its download, and a plain page for each web screen. Requests are
 * signed as the app's HttpHelperWrapper signs them; every URL answers GET and POST.
 *
 * Start it from the project's root: java stubs/server/backend/ShopBackend.java
 */
package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;

public class ShopBackend {
    private static final String SETTINGS_FILE = "stubs/server/backend.properties";
    private static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title>"
            + "<script>function back(){history.back();}</script></head><body><h1>%s</h1></body></html>";

    /** Its settings: port, sellerSecret, version_code, version_name and download_file. */
    public static final Properties settings = new Properties();
    private static ServerSocket server;
    private static Thread acceptor;

    /** Login name to {id, password, name, phone, rec_name, rec_phone}. */
    private final Map<String, String[]> sellers = new HashMap<>();
    /** Session cookie value to login name. */
    private final Map<String, String> sessions = new HashMap<>();

    private ShopBackend() {
        sellers.put("shop01", new String[]{"1", "123456", "城东小店", "13800000001", "王经理", "13900000001"});
        sellers.put("shop02", new String[]{"2", "654321", "城西小店", "13800000002", "李经理", "13900000002"});
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Shop backend stand-in on http://localhost:" + settings.getProperty("port") + "/");
    }

    /** Starts a server with a fresh seller list, its settings read again from the file. */
    public static synchronized void start() throws IOException {
        stop();
        settings.clear();
        try (InputStream in = new FileInputStream(SETTINGS_FILE)) {
            settings.load(in);
        }
        ShopBackend backend = new ShopBackend();
        ServerSocket listening = new ServerSocket(Integer.parseInt(settings.getProperty("port")), 50, InetAddress.getByName("localhost"));
        Thread accept = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    new Thread(() -> backend.serve(socket)).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        accept.start();
        server = listening;
        acceptor = accept;
    }

    /** Closes the server; the port is free once its accepting thread has ended. */
    public static synchronized void stop() throws IOException {
        if (server != null) {
            server.close();
            server = null;
            try {
                acceptor.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Answers one HTTP/1.1 request on the socket, then closes it. */
    private void serve(Socket socket) {
        try (Socket connection = socket) {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            String path = URI.create(line(in).split(" ")[1]).getPath();
            Map<String, String> headers = new HashMap<>();
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            OutputStream out = connection.getOutputStream();
            try {
                handle(out, path, params(new String(body, StandardCharsets.UTF_8)), cookie(headers.get("cookie"), "SESSION"));
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(out, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8), null);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private synchronized void handle(OutputStream out, String path, Map<String, String> params, String session) throws IOException {
        switch (path) {
            case "/order/new":
                page(out, "新订单");
                return;
            case "/order/old":
                page(out, "已处理订单");
                return;
            case "/manage":
                page(out, "店铺管理");
                return;
            case "/head_img":
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 16; x++) {
                    for (int y = 0; y < 16; y++) {
                        image.setRGB(x, y, Color.ORANGE.getRGB());
                    }
                }
                ImageIO.write(image, "png", png);
                send(out, 200, "image/png", png.toByteArray(), null);
                return;
            case "/version":
                json(out, "{\"result\":1,\"version_code\":" + settings.getProperty("version_code")
                        + ",\"version_name\":\"" + settings.getProperty("version_name")
                        + "\",\"download_url\":\"" + base() + "download/seller.apk\"}", null);
                return;
            case "/download/seller.apk":
                Path file = Paths.get(settings.getProperty("download_file"));
                if (Files.isRegularFile(file)) {
                    send(out, 200, "application/vnd.android.package-archive", Files.readAllBytes(file), null);
                } else {
                    send(out, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8), null);
                }
                return;
            default:
        }
        if (!path.startsWith("/seller/")) {
            send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        if (!signed(params)) {
            json(out, fail(101), null);
            return;
        }
        switch (path) {
            case "/seller/login": {
                String name = params.get("loginName");
                String[] seller = sellers.get(name);
                if (seller == null) {
                    json(out, fail(1002), null);
                } else if (!seller[1].equals(params.get("loginPwd"))) {
                    json(out, fail(301), null);
                } else {
                    String newSession = UUID.randomUUID().toString();
                    sessions.put(newSession, name);
                    json(out, "{\"result\":1,\"seller\":" + sellerJson(seller) + "}", "SESSION=" + newSession + "; Path=/");
                }
                break;
            }
            case "/seller/heart":
                json(out, "{\"result\":1,\"time\":" + System.currentTimeMillis() + "}", null);
                break;
            case "/seller/info": {
                String[] seller = sellers.get(params.get("username"));
                json(out, seller == null ? fail(1002) : "{\"result\":1,\"seller\":" + sellerJson(seller) + "}", null);
                break;
            }
            case "/seller/resetPwd": {
                String[] seller = sellers.get(sessions.get(session));
                if (seller == null) {
                    json(out, fail(0), null);
                } else if (!seller[1].equals(params.get("pwd0"))) {
                    json(out, fail(301), null);
                } else {
                    seller[1] = params.get("pwd1");
                    json(out, "{\"result\":1}", null);
                }
                break;
            }
            default:
                send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private static String base() {
        return "http://localhost:" + settings.getProperty("port") + "/";
    }

    private static String fail(int errorCode) {
        return "{\"result\":0,\"error_code\":" + errorCode + "}";
    }

    private static String sellerJson(String[] seller) {
        return String.format("{\"id\":%s,\"name\":\"%s\",\"phone\":\"%s\",\"head_img\":\"%shead_img?id=%s\","
                + "\"rec_name\":\"%s\",\"rec_phone\":\"%s\"}", seller[0], seller[2], seller[3], base(), seller[0], seller[4], seller[5]);
    }

    /** The sign is the MD5 of the secret, each other parameter's name and value by name, and the secret. */
    private static boolean signed(Map<String, String> params) {
        String secret = settings.getProperty("sellerSecret");
        StringBuilder toSign = new StringBuilder(secret);
        for (Map.Entry<String, String> param : new TreeMap<>(params).entrySet()) {
            if (!param.getKey().equals("sign")) {
                toSign.append(param.getKey()).append(param.getValue());
            }
        }
        toSign.append(secret);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(toSign.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString().equals(params.get("sign"));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> params(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String cookie(String header, String name) {
        if (header != null) {
            for (String one : header.split(";")) {
                String[] pair = one.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static void page(OutputStream out, String title) throws IOException {
        send(out, 200, "text/html;charset=utf-8", String.format(PAGE, title, title).getBytes(StandardCharsets.UTF_8), null);
    }

    private static void json(OutputStream out, String json, String setCookie) throws IOException {
        send(out, 200, "application/json;charset=utf-8", json.getBytes(StandardCharsets.UTF_8), setCookie);
    }

    private static void send(OutputStream out, int code, String type, byte[] body, String setCookie) throws IOException {
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n"
                + (setCookie == null ? "" : "Set-Cookie: " + setCookie + "\r\n") + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }
}
