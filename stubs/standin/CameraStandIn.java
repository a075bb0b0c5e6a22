package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the drone's camera, a device that cannot be had here. It binds the given address
 * (default 127.0.0.1) on port 80 (the camera's HTTP commands, files and MJPEG stream) and port 554
 * (the video that the rtspclient stand-in reads: after the request line, raw 640x480 frames of 4
 * bytes a pixel in R, G, B, A order, about 15 a second). It keeps its state in memory and its
 * recordings in the folder it serves, answers from that state and prints each request line.
 * Start: java -cp target/classes standin.CameraStandIn [address] [folder]
 */
public class CameraStandIn {
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;
    private static CameraStandIn running;

    private final File folder;
    private final HttpServer http;
    private final ServerSocket video;
    private volatile boolean recording;
    private volatile int flips;
    private volatile int frameNumber;
    private volatile String ssid = "Glimpse_camera";
    private volatile String password = "12345678";
    private volatile String time = "";
    private final Map<String, String> sticks = new LinkedHashMap<>();

    /** Starts the camera once for this class loader; a later call returns the running one. */
    public static synchronized CameraStandIn start(String address, File folder) throws IOException {
        if (running == null) {
            running = new CameraStandIn(address, folder);
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        File folder = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("camera").toFile();
        start(address, folder);
        System.out.println("Camera stand-in on " + address + ":80 and :554, files in " + folder);
    }

    private CameraStandIn(String address, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        InetAddress host = InetAddress.getByName(address);
        http = HttpServer.create(new InetSocketAddress(host, 80), 16);
        http.setExecutor(Executors.newCachedThreadPool(daemon()));
        http.createContext("/", this::handle);
        http.start();
        video = new ServerSocket(554, 16, host);
        Thread acceptor = daemon().newThread(this::acceptVideo);
        acceptor.start();
    }

    public File folder() {
        return folder;
    }

    public boolean isRecording() {
        return recording;
    }

    public int flips() {
        return flips;
    }

    public String time() {
        return time;
    }

    public synchronized Map<String, String> sticks() {
        return new LinkedHashMap<>(sticks);
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return r -> {
            Thread t = new Thread(r, "camera-stand-in");
            t.setDaemon(true);
            return t;
        };
    }

    private void handle(HttpExchange exchange) throws IOException {
        System.out.println("camera: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/SkyEye/server.command")) {
                reply(exchange, 200, command(q));
            } else if (path.equals("/SkyEye/param.cgi")) {
                reply(exchange, 200, param(q));
            } else if (path.equals("/SkyEye/DeviceName.ncgi")) {
                reply(exchange, 200, "{\"Item\":\"AC\",\"JS\":\"TRUE\",\"RTSP\":\"VGA_H264\",\"Version\":\"1.0.0\"}");
            } else if (path.equals("/SkyEye/GetStorageCapacity.ncgi")) {
                reply(exchange, 200, "{\"available\":" + folder.getUsableSpace() / 1024 + ",\"total\":"
                        + folder.getTotalSpace() / 1024 + ",\"unit\":\"kb\"}");
            } else if (path.equals("/SkyEye/FormatExtStorage.ncgi")) {
                for (File f : files()) {
                    f.delete();
                }
                reply(exchange, 200, value("0"));
            } else if (path.equals("/SkyEye/ctrlServerConfig.ncgi")) {
                time = q.get("Date") + " " + q.get("Hour") + ":" + q.get("Minute") + ":" + q.get("Second");
                reply(exchange, 200, value("0"));
            } else if (path.startsWith("/link/mnt/rec_folder/")) {
                File f = recFile(path);
                if (f.isFile()) {
                    send(exchange, 200, Files.readAllBytes(f.toPath()));
                } else {
                    reply(exchange, 404, "");
                }
            } else if (path.startsWith("/delete/mnt/rec_folder/")) {
                boolean deleted = recFile(path).delete();
                reply(exchange, deleted ? 200 : 404, deleted ? value("0") : "");
            } else if (path.equals("/video.cgi")) {
                mjpeg(exchange);
            } else {
                reply(exchange, 404, "");
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    private String command(Map<String, String> q) throws IOException {
        String command = String.valueOf(q.get("command"));
        switch (command) {
            case "start_record_pipe":
                if (recording) {
                    return value("-22");
                }
                recording = true;
                return value("0");
            case "stop_record":
                if (!recording) {
                    return value("-1");
                }
                recording = false;
                return value("0");
            case "is_recording":
                return value(recording ? "1" : "0");
            case "snapshot":
                File pic = new File(folder, "PIC_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + ".jpg");
                Files.write(pic.toPath(), jpeg(frameNumber++));
                return value("0");
            case "check_storage":
                return value(folder.isDirectory() ? "1" : "0");
            case "set_flip_mirror":
                flips++;
                return value("0");
            case "keydown":
                synchronized (this) {
                    for (Map.Entry<String, String> e : q.entrySet()) {
                        if (e.getKey().startsWith("value_")) {
                            sticks.put(e.getKey(), e.getValue());
                        }
                    }
                }
                return value("0");
            default:
                return value("-1");
        }
    }

    private String param(Map<String, String> q) {
        if ("list".equals(q.get("action")) && "file".equals(q.get("group"))) {
            StringBuilder names = new StringBuilder();
            for (File f : files()) {
                names.append(f.getName()).append('\n');
            }
            return names.toString();
        }
        if ("list".equals(q.get("action")) && "wifi".equals(q.get("group"))) {
            return "{\"AP_SSID\":\"" + ssid + "\",\"AP_AUTH_KEY\":\"" + password + "\"}";
        }
        if ("update".equals(q.get("action")) && "wifi".equals(q.get("group"))) {
            if (q.containsKey("AP_SSID")) {
                ssid = q.get("AP_SSID");
            }
            if (q.containsKey("AP_AUTH_KEY")) {
                password = q.get("AP_AUTH_KEY");
            }
            return value("0");
        }
        return value("-1");
    }

    private File[] files() {
        File[] files = folder.listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private File recFile(String path) {
        return new File(folder, new File(path).getName());
    }

    private void mjpeg(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        while (true) {
            byte[] jpeg = jpeg(frameNumber++);
            out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(jpeg);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            pause();
        }
    }

    private void acceptVideo() {
        while (!video.isClosed()) {
            try {
                Socket client = video.accept();
                daemon().newThread(() -> streamRaw(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void streamRaw(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            StringBuilder line = new StringBuilder();
            for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
                line.append((char) b);
            }
            System.out.println("camera video: " + line.toString().trim());
            OutputStream out = c.getOutputStream();
            while (true) {
                out.write(rawFrame(frameNumber++));
                out.flush();
                pause();
            }
        } catch (IOException e) {
            // the client closed the stream
        }
    }

    /** Frame n: a colour that changes with n, with a white bar that moves across it. */
    private static int colour(int n) {
        Color c = Color.getHSBColor((n % 60) / 60f, 0.8f, 0.9f);
        return c.getRGB();
    }

    private static byte[] rawFrame(int n) {
        int rgb = colour(n);
        int bar = (n * 8) % WIDTH;
        byte[] row = new byte[WIDTH * 4];
        for (int x = 0; x < WIDTH; x++) {
            int p = Math.abs(x - bar) < 8 ? 0xFFFFFF : rgb;
            row[x * 4] = (byte) (p >> 16);
            row[x * 4 + 1] = (byte) (p >> 8);
            row[x * 4 + 2] = (byte) p;
            row[x * 4 + 3] = (byte) 0xFF;
        }
        byte[] frame = new byte[row.length * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            System.arraycopy(row, 0, frame, y * row.length, row.length);
        }
        return frame;
    }

    private static byte[] jpeg(int n) throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(colour(n)));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.WHITE);
        g.fillRect((n * 8) % WIDTH - 8, 0, 16, HEIGHT);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static void pause() {
        try {
            Thread.sleep(66);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String value(String v) {
        return "{\"value\":\"" + v + "\"}";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }
}
