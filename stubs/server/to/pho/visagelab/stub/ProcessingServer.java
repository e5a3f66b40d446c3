// Stand-in for the processing server and the share service, which can't be had here. A small
// working replacement, JDK only, listening on loopback. It speaks the protocol written at the top
// of utils/OpeApiClient and the share call of ShareActivity, and does the work for real: it keeps
// uploads, retouches and tints images, finds the face box, and serves everything back by URL.
package to.pho.visagelab.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.RescaleOp;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class ProcessingServer {

    /** Images wider or taller than this are refused with error 4. */
    public static final int MAX_SIDE = 4096;
    private static final int THUMB_SIDE = 300;

    private final HttpServer server;
    private final String base;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    public ProcessingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        files.put("samples/woman.jpg", jpeg(portrait(new Color(250, 215, 225), new Color(200, 60, 120))));
        files.put("samples/man.jpg", jpeg(portrait(new Color(210, 225, 245), new Color(50, 90, 170))));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The address to give the app as its "visagelab.server" setting. */
    public String baseUrl() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ProcessingServer server = new ProcessingServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Processing server stand-in at " + server.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod())) {
                String name = path.substring(1);
                byte[] file = files.get(name);
                if (file == null) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, name.endsWith(".html") ? "text/html" : "image/jpeg", file);
                }
            } else if ("/upload".equals(path)) {
                upload(exchange);
            } else if ("/process".equals(path)) {
                process(exchange);
            } else if ("/v1/images".equals(path)) {
                share(exchange);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            error(exchange, 8, String.valueOf(t));
        } finally {
            exchange.close();
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] data = multipart(exchange).get("image");
        BufferedImage image = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
        if (image == null) {
            error(exchange, 2, "the upload is not an image");
        } else if (image.getWidth() > MAX_SIDE || image.getHeight() > MAX_SIDE) {
            error(exchange, 4, "the image is larger than " + MAX_SIDE + " pixels");
        } else {
            answer(exchange, "<image_url>" + store(image) + "</image_url>");
        }
    }

    private void process(HttpExchange exchange) throws IOException {
        Map<String, byte[]> fields = multipart(exchange);
        String imageUrl = text(fields.get("image_url"));
        String retouch = text(fields.get("retouch"));
        String template = text(fields.get("template_name"));
        BufferedImage image = held(imageUrl);
        if (image == null) {
            error(exchange, 3, "no image at " + imageUrl);
            return;
        }
        if (template != null && template.trim().isEmpty()) {
            error(exchange, 5, "empty template name");
            return;
        }
        int[] face = faceBox(image);
        if (face == null) {
            error(exchange, 6, "no face in the image");
            return;
        }
        if (retouch != null) {
            image = retouch(image, retouch, face);
        }
        if (template != null) {
            image = tint(image, template);
        }
        answer(exchange, "<source_url>" + imageUrl + "</source_url><result_url>" + store(image)
                + "</result_url><result_thumb_url>" + store(scaled(image, THUMB_SIDE)) + "</result_thumb_url><face_points>"
                + facePoints(face) + "</face_points>");
    }

    /** The share service: keeps an image it serves, shows it on a page, answers both links as JSON. */
    private void share(HttpExchange exchange) throws IOException {
        BufferedImage image = held(text(multipart(exchange).get("images[src]")));
        if (image == null) {
            send(exchange, 400, "application/json", "{\"error\":\"unknown image\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String large = store(image);
        String page = "p" + ids.incrementAndGet() + ".html";
        files.put(page, ("<html><body><img src=\"" + large + "\"></body></html>").getBytes(StandardCharsets.UTF_8));
        String json = "{\"links\":{\"large\":\"" + large + "\",\"web_page\":\"" + base + "/" + page + "\"}}";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** The image behind one of this server's own URLs, or null. */
    private BufferedImage held(String url) throws IOException {
        if (url == null || !url.startsWith(base + "/")) {
            return null;
        }
        byte[] file = files.get(URI.create(url).getPath().substring(1));
        return file == null ? null : ImageIO.read(new ByteArrayInputStream(file));
    }

    private String store(BufferedImage image) throws IOException {
        String name = "images/" + ids.incrementAndGet() + ".jpg";
        files.put(name, jpeg(image));
        return base + "/" + name;
    }

    /** Each switch, a digit of "skin eye teeth blemish slim sharpen", makes its own visible change. */
    static BufferedImage retouch(BufferedImage image, String switches, int[] face) {
        BufferedImage out = rgb(image);
        if (on(switches, 0)) {
            float n = 1f / 9;
            out = new ConvolveOp(new Kernel(3, 3, new float[] {n, n, n, n, n, n, n, n, n}), ConvolveOp.EDGE_NO_OP, null).filter(out, null);
        }
        if (on(switches, 1)) {
            out = new RescaleOp(1.12f, 0f, null).filter(out, null);
        }
        if (on(switches, 2)) {
            out = new RescaleOp(new float[] {1f, 1f, 1.1f}, new float[] {0f, 0f, 8f}, null).filter(out, null);
        }
        if (on(switches, 3)) {
            out = new RescaleOp(0.9f, 20f, null).filter(out, null);
        }
        if (on(switches, 4)) {
            Graphics2D g = out.createGraphics();
            int edge = Math.max(1, (face[2] - face[0]) / 12);
            g.setColor(new Color(0, 0, 0, 60));
            g.fillRect(face[0], face[1], edge, face[3] - face[1]);
            g.fillRect(face[2] - edge, face[1], edge, face[3] - face[1]);
            g.dispose();
        }
        if (on(switches, 5)) {
            out = new ConvolveOp(new Kernel(3, 3, new float[] {0, -1, 0, -1, 5, -1, 0, -1, 0}), ConvolveOp.EDGE_NO_OP, null).filter(out, null);
        }
        return out;
    }

    private static boolean on(String switches, int index) {
        return switches.length() > index && switches.charAt(index) == '1';
    }

    /** Lays a colour derived from the effect's name over the image. */
    static BufferedImage tint(BufferedImage image, String template) {
        BufferedImage out = rgb(image);
        Graphics2D g = out.createGraphics();
        Color hue = Color.getHSBColor((template.hashCode() & 0xFFFF) / 65536f, 0.8f, 0.9f);
        g.setColor(new Color(hue.getRed(), hue.getGreen(), hue.getBlue(), 100));
        g.fillRect(0, 0, out.getWidth(), out.getHeight());
        g.dispose();
        return out;
    }

    /**
     * The face box {left, top, right, bottom}: the pixels that differ clearly from the top left
     * corner's colour, taken as background. Null when nothing stands out.
     */
    static int[] faceBox(BufferedImage image) {
        int background = image.getRGB(0, 0);
        int left = image.getWidth(), top = image.getHeight(), right = -1, bottom = -1;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (distance(image.getRGB(x, y), background) > 60) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        return right > left && bottom > top ? new int[] {left, top, right, bottom} : null;
    }

    private static int distance(int a, int b) {
        return Math.abs((a >> 16 & 0xFF) - (b >> 16 & 0xFF)) + Math.abs((a >> 8 & 0xFF) - (b >> 8 & 0xFF)) + Math.abs((a & 0xFF) - (b & 0xFF));
    }

    /** Sixteen points on the ellipse in the box, clockwise from its bottom: "(x,y),(x,y),...". */
    static String facePoints(int[] box) {
        StringBuilder points = new StringBuilder();
        double cx = (box[0] + box[2]) / 2.0, cy = (box[1] + box[3]) / 2.0, rx = (box[2] - box[0]) / 2.0, ry = (box[3] - box[1]) / 2.0;
        for (int i = 0; i < 16; i++) {
            double angle = Math.PI / 2 + i * Math.PI / 8;
            if (i > 0) {
                points.append(',');
            }
            points.append('(').append(Math.round(cx + rx * Math.cos(angle))).append(',').append(Math.round(cy + ry * Math.sin(angle))).append(')');
        }
        return points.toString();
    }

    private static BufferedImage portrait(Color background, Color face) {
        BufferedImage image = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(background);
        g.fillRect(0, 0, 480, 640);
        g.setColor(face);
        g.fillOval(140, 160, 200, 280);
        g.dispose();
        return image;
    }

    private static BufferedImage scaled(BufferedImage image, int side) {
        double scale = Math.min(1.0, side / (double) Math.max(image.getWidth(), image.getHeight()));
        BufferedImage out = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)), Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, out.getWidth(), out.getHeight(), null);
        g.dispose();
        return out;
    }

    private static BufferedImage rgb(BufferedImage image) {
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return out;
    }

    private static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(rgb(image), "jpg", out);
        return out.toByteArray();
    }

    private static String text(byte[] field) {
        return field == null ? null : new String(field, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = new HashMap<>();
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        byte[] body = readAll(exchange.getRequestBody());
        byte[] boundary = ("--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                byte[] value = new byte[next - 2 - (headersEnd + 4)];
                System.arraycopy(body, headersEnd + 4, value, 0, value.length);
                parts.put(name, value);
            }
            start = next;
        }
        return parts;
    }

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

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, String elements) throws IOException {
        send(exchange, 200, "text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><image_process_response><status>OK</status>"
                + elements + "</image_process_response>").getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int code, String description) throws IOException {
        send(exchange, 200, "text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><image_process_response><status>Error</status><err_code>"
                + code + "</err_code><description>" + description.replace("&", "&amp;").replace("<", "&lt;")
                + "</description></image_process_response>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
