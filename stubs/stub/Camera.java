// Stand-in for a camera of the video server (not the real server): see README.md.
package stub;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Stand-in for a camera of the video server: its state (PTZ position, recording, armed, zones,
 * gray inputs, attached) and the pictures it draws from that state and a time.
 */
public class Camera {
    public static final int JPEG = 0, RAW = 1, MOTION = 2, WAVELET = 3;

    public final int id;
    public final String name;
    public final int kind;
    public final boolean colour;
    public final String telemetry;
    public final int width;
    public final int height;
    public volatile int panX, panY, zoom;
    public volatile boolean recording, armed, attached = true;
    /** Milliseconds between two live frames. */
    public volatile long period = 250;
    /** Zone and gray input tags, with whether each is armed. */
    public final Map<String, Boolean> zones = new LinkedHashMap<String, Boolean>();
    public final Map<String, Boolean> inputs = new LinkedHashMap<String, Boolean>();
    public final Vector<Stream> streams = new Vector<Stream>();

    Camera(int id, String name, int kind, boolean colour, String telemetry) {
        this.id = id;
        this.name = name;
        this.kind = kind;
        this.colour = colour;
        this.telemetry = telemetry;
        width = 320;
        height = kind == WAVELET && colour ? 256 : 240;
    }

    /** Sends a message to every stream open on this camera. */
    public void send(String source, String tag, String command, String... params) {
        for (Stream stream : streams.toArray(new Stream[0])) stream.message(source, tag, command, params);
    }

    /** Detaches the camera from the server, or attaches it again, and says so. */
    public void attach(boolean attached) {
        this.attached = attached;
        send("cam", "" + id, attached ? "attach" : "detach");
    }

    /** The picture at the given time: live from the camera's state, or as recorded. */
    public BufferedImage draw(long time, boolean live) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int hue = id * 40;
        for (int y = 0; y < height; y += 8) {
            g.setColor(new Color(70 + (hue + y / 4) % 60, 90 + y / 8, 120 - (hue % 50)));
            g.fillRect(0, y, width, 8);
        }
        int scale = 40 + 8 * (live ? zoom : 0);
        int offsetX = live ? panX * 10 : 0, offsetY = live ? panY * 10 : 0;
        g.setColor(new Color(150, 140, 110));
        for (int i = -6; i < 12; i++)
            for (int j = -6; j < 12; j++)
                if ((i + j) % 3 == 0) g.fillRect(i * scale - offsetX, j * scale - offsetY, scale / 2, scale / 2);
        // a hand that goes round once a minute
        double angle = (time % 60000) / 60000.0 * 2 * Math.PI;
        g.setColor(new Color(190, 170, 90));
        g.fillOval(width / 2 - 4 + (int) (60 * Math.sin(angle)), height / 2 - 4 - (int) (60 * Math.cos(angle)), 16, 16);
        g.setFont(new Font("SansSerif", Font.BOLD, 14));
        g.setColor(new Color(200, 200, 170));
        g.drawString(name, 10, 22);
        g.drawString(new SimpleDateFormat("dd.MM.yy HH:mm:ss").format(new Date(time)), 10, 42);
        if (live) {
            g.drawString((recording ? "REC " : "") + (armed ? "ARMED " : "") + (telemetry != null ? "PTZ " + panX + "," + panY + " x" + zoom : ""), 10, 62);
        } else g.drawString("ARCHIVE", 10, 62);
        g.dispose();
        return image;
    }

    /** Unsigned samples: Y, then U and V at half size unless gray. */
    public byte[] samples(BufferedImage image) {
        byte[] out = new byte[width * height * 3 / 2];
        int chroma = width * height, quarter = chroma / 4;
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y), r = rgb >> 16 & 255, gr = rgb >> 8 & 255, b = rgb & 255;
                out[y * width + x] = (byte) Math.round(0.299 * r + 0.587 * gr + 0.114 * b);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int i = (y / 2) * (width / 2) + x / 2;
                    out[chroma + i] = (byte) Math.max(0, Math.min(255, Math.round(128 - 0.168736 * r - 0.331264 * gr + 0.5 * b)));
                    out[chroma + quarter + i] = (byte) Math.max(0, Math.min(255, Math.round(128 + 0.5 * r - 0.418688 * gr - 0.081312 * b)));
                }
            }
        return out;
    }

    public int size() {
        return colour ? width * height * 3 / 2 : width * height;
    }
}
