// Stand-in for the video server (not the real server): see README.md.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the video server, on 127.0.0.1 only: serves the page (a JNLP for the applet
 * host), the jar, config.properties and action.do (live and archive streams, and the actions).
 * The archive keeps, for each camera and each folder type t (1..4), a file of FILE_FRAMES frames,
 * a second apart, at every hour + 10 (t - 1) minutes of today and the six days before, drawn
 * from the camera as recorded at that time.
 */
public class VideoServer {
    public static final String VERSION = "4.6.2.0";
    static final int FILE_FRAMES = 20;
    static final long SECOND = 1000, DAY = 24 * 3600 * SECOND;
    /** The English texts of every key the monitor translates. */
    static final String MESSAGES = "name=Connected*Error=Error*err.ver=Wrong client version*err.date=Wrong date*lastrec=No more records"
            + "*err.noarc=No archive for this time*err.arc=Archive error*arc.deny=Archive denied*detachnnoarc=Camera detached, no archive"
            + "*err.101=Connection error*err.102=Wrong password*err.103=Archive error*err.104=Timeout*err.105=Connection refused*err.106=Bad address"
            + "*deny=Denied*disable=Camera disabled*detach=Camera detached"
            + "*telem=PTZ control*arc=Archive*live=Live video*zoomout=Zoom out*zoomin=Zoom in*left=Left*right=Right*up=Up*down=Down*menu=Menu"
            + "*door=Door contact*prev=Previous frame*play=Play (hold: non-stop)*stop=Stop*pause=Backward*next=Next frame"
            + "*m.cam=Camera*m.act=Actions*m.act.rec=Start recording*m.act.rec.off=Stop recording*m.act.arm=Arm*m.act.arm.off=Disarm"
            + "*m.act.get=Arm all*m.act.drop=Disarm all*m.cz.bsk=Whole camera*m.cz=Zone"
            + "*m.arch.1=Continuous*m.arch.2=Motion*m.arch.3=Alarm*m.arch.4=Manual*pwd.title=Password*pwd.enter=Enter the password";

    final HttpServer http;
    public final List<Camera> cameras = new ArrayList<Camera>();
    final File jar;
    /** The password every request must carry, or null. */
    public volatile String password;
    /** The query of every action.do request, oldest first. */
    public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<String>();
    private int sessions;
    private final Thread motion;

    public VideoServer(int port, File jar) throws IOException {
        this.jar = jar;
        cameras.add(new Camera(1, "Gate", Camera.JPEG, true, "T1"));
        cameras.add(new Camera(2, "Yard", Camera.RAW, false, null));
        cameras.add(new Camera(3, "Hall", Camera.MOTION, true, null));
        cameras.add(new Camera(4, "Store", Camera.WAVELET, true, null));
        cameras.add(new Camera(5, "Office", Camera.RAW, true, null));
        cameras.add(new Camera(6, "Stairs", Camera.WAVELET, false, null));
        cameras.get(0).zones.put("1", false);
        cameras.get(0).zones.put("2", false);
        cameras.get(0).inputs.put("door", false);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        // the gate camera sees motion for five seconds in every twenty
        motion = new Thread(() -> {
            for (int second = 1; !Thread.interrupted(); second++) {
                if (second % 20 == 0) cameras.get(0).send("cam", "1", "md_start");
                if (second % 20 == 5) cameras.get(0).send("cam", "1", "md_stop");
                pause(1000);
            }
        }, "motion");
        motion.setDaemon(true);
        motion.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public Camera camera(int id) {
        for (Camera camera : cameras) if (camera.id == id) return camera;
        return null;
    }

    public void stop() {
        for (Camera camera : cameras) for (Stream stream : camera.streams.toArray(new Stream[0])) stream.closed = true;
        motion.interrupt();
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        VideoServer server = new VideoServer(Integer.parseInt(args[0]), new File(args[1]));
        if (args.length > 2) server.password = args[2];
        System.out.println("stand-in video server on http://127.0.0.1:" + server.port() + "/monitor.jnlp");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        try {
            if (path.equals("/monitor.jnlp")) reply(exchange, "application/x-java-jnlp-file", jnlp().getBytes("UTF-8"));
            else if (path.equals("/monitor.jar")) reply(exchange, "application/java-archive", Files.readAllBytes(jar.toPath()));
            else if (path.equals("/config.properties")) reply(exchange, "text/plain", config(query).getBytes("UTF-8"));
            else if (path.equals("/action.do")) {
                requests.add(raw);
                action(exchange, query);
            }
            else reply(exchange, "text/plain", new byte[0]);
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }

    public String jnlp() {
        String base = "http://127.0.0.1:" + port() + "/";
        String[] params = {"version", VERSION, "messages", MESSAGES, "layout.available", "true", "layout.default", "1",
                "top.visible", "true", "fs.fps", "true", "fs.size", "true", "cam.default.id", "1"};
        StringBuilder page = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jnlp spec=\"1.0+\" codebase=\"" + base
                + "\" href=\"monitor.jnlp\">\n  <information><title>Monitor</title><vendor>stand-in video server</vendor></information>\n"
                + "  <resources><j2se version=\"1.6+\"/><jar href=\"monitor.jar\" main=\"true\"/></resources>\n"
                + "  <applet-desc name=\"Monitor\" main-class=\"app.monitor.Monitor\" width=\"800\" height=\"600\">\n");
        for (int i = 0; i < params.length; i += 2) page.append("    <param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\"/>\n");
        return page.append("  </applet-desc>\n</jnlp>\n").toString();
    }

    private boolean locked(Map<String, String> query) {
        return password != null && !password.equals(query.get("password"));
    }

    String config(Map<String, String> query) {
        StringBuilder text = new StringBuilder("cam.count=" + cameras.size() + "\n");
        for (Camera camera : cameras) {
            text.append("cam." + camera.id + ".name=" + camera.name + "\n");
            if (camera.telemetry != null) text.append("cam." + camera.id + ".telemetry.id=" + camera.telemetry + "\n");
        }
        text.append("archive.available=true\ncontrol.available=true\n");
        if (locked(query)) text.append("password.invalid=true\n");
        return text.toString();
    }

    private void action(HttpExchange exchange, Map<String, String> query) throws IOException {
        Camera camera = camera(Integer.parseInt(query.getOrDefault("cam.id", "0")));
        if (camera == null) {
            reply(exchange, "text/plain", new byte[0]);
            return;
        }
        if (query.containsKey("target")) {
            if (!locked(query)) act(camera, query.get("target"), query.get("targetid"), query.get("command"));
            reply(exchange, "text/plain", "OK\n".getBytes());
            return;
        }
        exchange.sendResponseHeaders(200, 0);
        OutputStream body = exchange.getResponseBody();
        Stream stream = new Stream(camera, body);
        stream.header("S" + (++sessions), "OK", 100);
        if (locked(query)) {
            stream.message("cam", "" + camera.id, "password_error");
            return;
        }
        String command = query.getOrDefault("command", "");
        camera.streams.add(stream);
        try {
            if (command.isEmpty()) live(camera, stream);
            else archive(camera, stream, command, query);
        } finally {
            camera.streams.remove(stream);
        }
    }

    private void live(Camera camera, Stream stream) {
        if (!camera.attached) {
            stream.message("cam", "" + camera.id, "detach");
            return;
        }
        for (Map.Entry<String, Boolean> zone : camera.zones.entrySet())
            stream.message("cam_zone", zone.getKey(), "setup", "name", "", "armed_always", "0", "armed", zone.getValue() ? "1" : "0", "alarmed", "0");
        for (Map.Entry<String, Boolean> input : camera.inputs.entrySet()) {
            stream.message("gray", input.getKey(), "init");
            stream.message("gray", input.getKey(), input.getValue() ? "arm" : "disarm");
        }
        if (camera.recording) stream.message("cam", "" + camera.id, "rec");
        if (camera.armed) stream.message("cam", "" + camera.id, "arm");
        while (!stream.closed) {
            stream.live(System.currentTimeMillis());
            pause(camera.period);
        }
    }

    /** Changes the camera as the action asks, and tells its open streams. */
    public void act(Camera camera, String target, String targetId, String command) {
        boolean arm = "ARM".equals(command);
        if ("PTZ".equals(target)) {
            for (Camera each : cameras)
                if (targetId.equals(each.telemetry)) {
                    if ("UP".equals(command)) each.panY--;
                    if ("DOWN".equals(command)) each.panY++;
                    if ("LEFT".equals(command)) each.panX--;
                    if ("RIGHT".equals(command)) each.panX++;
                    if ("ZOOM_IN".equals(command)) each.zoom++;
                    if ("ZOOM_OUT".equals(command)) each.zoom--;
                }
        } else if ("CAM".equals(target) && command.startsWith("REC")) {
            camera.recording = "REC".equals(command);
            camera.send("cam", "" + camera.id, camera.recording ? "rec" : "rec_stop");
        } else if ("CAM".equals(target)) {
            camera.armed = arm;
            camera.send("cam", "" + camera.id, arm ? "arm" : "disarm");
        } else if ("CAM_ZONE".equals(target) && camera.zones.containsKey(targetId)) {
            camera.zones.put(targetId, arm);
            camera.send("cam_zone", targetId, arm ? "arm" : "disarm");
        } else if ("GRAY".equals(target) && camera.inputs.containsKey(targetId)) {
            camera.inputs.put(targetId, arm);
            camera.send("gray", targetId, arm ? "arm" : "disarm");
        }
    }

    /** Start times of the archive's files of one folder type, oldest first. */
    static List<Long> files(int folder) {
        List<Long> starts = new ArrayList<Long>();
        long today = startOfDay(System.currentTimeMillis());
        for (long day = today - 6 * DAY; day <= today; day += DAY)
            for (int hour = 0; hour < 24; hour++) {
                long start = day + hour * 3600 * SECOND + (folder - 1) * 600 * SECOND;
                if (start + FILE_FRAMES * SECOND <= System.currentTimeMillis()) starts.add(start);
            }
        return starts;
    }

    static long startOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static String fileName(int folder, long start) {
        return folder + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(start);
    }

    private void archive(Camera camera, Stream stream, String command, Map<String, String> query) {
        String name = query.get("file.name");
        int folder = Integer.parseInt(query.getOrDefault("folder_type", name != null && name.indexOf('_') > 0 ? name.substring(0, name.indexOf('_')) : "1"));
        List<Long> files = files(folder);
        int file = -1, frame = 0;
        long known = -1;
        try {
            if (name != null) file = files.indexOf(new SimpleDateFormat("yyyyMMddHHmmss").parse(name.substring(name.indexOf('_') + 1)).getTime());
            if (command.equals("arc.enter")) {
                long date = new SimpleDateFormat("dd.MM.yy HH:mm:ss").parse(query.get("date")).getTime();
                // the last file of that day that starts by the date, else its first
                for (int i = 0; i < files.size(); i++)
                    if (startOfDay(files.get(i)) == startOfDay(date) && (file == -1 || files.get(i) <= date)) file = i;
                if (file == -1) {
                    stream.message("cam", "" + camera.id, "arch_error");
                    return;
                }
                frame = (int) Math.max(0, Math.min(FILE_FRAMES - 1, (date - files.get(file)) / SECOND));
                query.put("intervals", "true");
            }
        } catch (ParseException e) {
            stream.message("cam", "" + camera.id, "arch_error");
            return;
        }
        String id = query.get("frame.id");
        if (command.equals("arc.next")) {
            if (id != null && Integer.parseInt(id) < FILE_FRAMES) {
                frame = Integer.parseInt(id);
                known = frame - 1;
            } else file++;
        } else if (command.equals("arc.prev")) {
            if (id != null) {
                frame = Integer.parseInt(id);
                known = frame + 1;
            } else {
                file--;
                if ("true".equals(query.get("onefrm"))) frame = FILE_FRAMES - 1;
            }
        } else if (command.startsWith("arc.play") && id != null) frame = Integer.parseInt(id);
        if (file < 0 || file >= files.size()) return;
        if ("true".equals(query.get("intervals"))) {
            StringBuilder intervals = new StringBuilder();
            for (long start : files)
                if (startOfDay(start) == startOfDay(files.get(file)))
                    intervals.append(intervals.length() == 0 ? "" : ";").append(new SimpleDateFormat("HH:mm:ss").format(start));
            stream.message("cam", "" + camera.id, "set_intervalsrec", "intervals", intervals.toString());
        }
        boolean play = command.startsWith("arc.play");
        do {
            long start = files.get(file);
            // only a motion camera's frame depends on the picture the monitor shows
            byte[] before = known < 0 || camera.kind != Camera.MOTION ? null : camera.samples(camera.draw(start + known * SECOND, false));
            for (; frame < FILE_FRAMES && !stream.closed; frame++) {
                BufferedImage picture = camera.draw(start + frame * SECOND, false);
                byte[] samples = camera.samples(picture);
                stream.frame(picture, samples, start + frame * SECOND, fileName(folder, start), FILE_FRAMES, frame, before, known > frame);
                if (!play) return;
                before = samples;
                known = frame;
                pause(100);
            }
            frame = 0;
            known = -1;
        } while (command.equals("arc.playnonstop") && ++file < files.size() && !stream.closed);
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
