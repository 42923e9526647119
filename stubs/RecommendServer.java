/*
 * Stand-in for the SDK's recommendation server, for running and testing the SDK on this machine.
 * It is not the real server: it answers gameInfo.getRecommend and gameInfo.getRecommendList from
 * the games of stubs/games.tsv, checks each request's sign with the Sign of the project's
 * smspayconfig, and serves placeholder banners, icons (one solid colour each) and small APK files.
 *
 * Run from the project's root: java stubs/RecommendServer.java
 * It listens on the port of smspayconfig's ServerURL.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class RecommendServer {
    static final int PAGE_SIZE = 4;
    static final int BANNER_COUNT = 3;
    static final Color[] COLOURS = {
        new Color(0xD32F2F), new Color(0x1976D2), new Color(0x388E3C), new Color(0xF9A825),
        new Color(0x7B1FA2), new Color(0x00838F), new Color(0x5D4037)};

    static String[][] games;
    static String sign;
    static String cooperatorId;

    public static void main(String[] args) throws Exception {
        String config = new String(Files.readAllBytes(Paths.get("src/main/res/raw/smspayconfig")), StandardCharsets.UTF_8);
        sign = find(config, "\"Sign\"\\s*:\\s*\"([^\"]*)\"");
        cooperatorId = find(config, "\"CooperatorID\"\\s*:\\s*(\\d+)");
        int port = Integer.parseInt(find(config, "\"ServerURL\"\\s*:\\s*\"http://[^:/\"]+:(\\d+)"));

        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/games.tsv"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                rows.add(line.split("\t"));
            }
        }
        games = rows.toArray(new String[0][]);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", RecommendServer::handle);
        server.start();
        System.out.println("RecommendServer listening on http://127.0.0.1:" + port + "/");
    }

    static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            if (path.equals("/")) {
                send(ex, 200, "application/json; charset=utf-8", api(ex.getRequestURI().getRawQuery(), base).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/(banner|icon)/\\d+\\.png")) {
                int index = gameIndex(path.replaceAll("\\D", ""));
                boolean banner = path.startsWith("/banner/");
                if (index < 0) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    send(ex, 200, "image/png", png(banner ? 320 : 48, banner ? 100 : 48, COLOURS[index % COLOURS.length]));
                }
            } else if (path.matches("/apk/[\\w.]+\\.apk")) {
                byte[] apk = new byte[32 * 1024];
                byte[] text = ("placeholder apk " + path).getBytes(StandardCharsets.UTF_8);
                for (int i = 0; i < apk.length; i++) {
                    apk[i] = text[i % text.length];
                }
                send(ex, 200, "application/vnd.android.package-archive", apk);
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        }
    }

    static String api(String query, String base) throws Exception {
        if (query == null) {
            return answer(0, "no parameters", null);
        }
        List<String> params = new ArrayList<>();
        String cmd = null, data = null, given = null;
        for (String param : query.split("&")) {
            String value = URLDecoder.decode(param.substring(param.indexOf('=') + 1), "UTF-8");
            if (param.startsWith("sign=")) {
                given = value;
                continue;
            }
            params.add(param);
            if (param.startsWith("cmd=")) {
                cmd = value;
            } else if (param.startsWith("data=")) {
                data = value;
            }
        }
        // the signed text: the sorted parameters as sent, the data parameter decoded, then the Sign
        String[] sorted = params.toArray(new String[0]);
        Arrays.sort(sorted);
        StringBuilder signed = new StringBuilder();
        for (String param : sorted) {
            signed.append(param.startsWith("data=") ? URLDecoder.decode(param, "UTF-8") : param);
        }
        if (given == null || !given.equals(md5Hex(signed + sign))) {
            return answer(0, "sign error", null);
        }
        if (data == null) {
            return answer(0, "no data", null);
        }
        String payload = new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
        if (!cooperatorId.equals(find(payload, "\"cooperator_id\"\\s*:\\s*(\\d+)"))) {
            return answer(0, "unknown cooperator", null);
        }
        if ("gameInfo.getRecommend".equals(cmd)) {
            String banners = list(base, 0, Math.min(BANNER_COUNT, games.length), "banner");
            String list = list(base, 0, Math.min(PAGE_SIZE, games.length), "icon");
            return answer(1, "ok", "{\"banner\":" + banners + ",\"list\":" + list + "}");
        } else if ("gameInfo.getRecommendList".equals(cmd)) {
            String page = find(payload, "\"page\"\\s*:\\s*(\\d+)");
            if (page == null || Integer.parseInt(page) < 1) {
                return answer(0, "no page", null);
            }
            int from = Math.min((Integer.parseInt(page) - 1) * PAGE_SIZE, games.length);
            return answer(1, "ok", list(base, from, Math.min(from + PAGE_SIZE, games.length), "icon"));
        }
        return answer(0, "unknown cmd", null);
    }

    static String answer(int ret, String message, String data) {
        return "{\"ret\":" + ret + ",\"message\":\"" + message + "\",\"server_time\":" + System.currentTimeMillis() / 1000
                + ",\"data\":" + (data == null ? "false" : data) + "}";
    }

    static String list(String base, int from, int to, String image) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = from; i < to; i++) {
            String[] g = games[i];
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append("{\"game_id\":").append(g[0])
                .append(",\"game_name\":\"").append(g[4])
                .append("\",\"apk_url\":\"").append(base).append("/apk/").append(g[2]).append(".apk")
                .append("\",\"game_type\":").append(g[1])
                .append(",\"game_desc\":\"").append(g[5])
                .append("\",\"").append(image).append("\":\"").append(base).append('/').append(image).append('/').append(g[0]).append(".png")
                .append("\",\"package_name\":\"").append(g[2])
                .append("\",\"gackage_size\":\"").append(g[3]).append("\"}");
        }
        return sb.append(']').toString();
    }

    static int gameIndex(String id) {
        for (int i = 0; i < games.length; i++) {
            if (games[i][0].equals(id)) {
                return i;
            }
        }
        return -1;
    }

    static byte[] png(int width, int height, Color colour) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static String md5Hex(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        ex.close();
    }
}
