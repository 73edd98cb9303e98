// Stand-in for an action.do stream of the video server (not the real server): see README.md.
package stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.imageio.ImageIO;

/**
 * Stand-in: one open action.do stream of the video server, written as the monitor's FrameReader
 * reads it: a header, then Frame parts (in the camera's kind) and Msg parts.
 */
public class Stream {
    final Camera camera;
    private final OutputStream out;
    private WaveletEncoder wavelet;
    /** The samples of the last live frame, which a motion difference frame starts from. */
    private byte[] shown;
    volatile boolean closed;

    Stream(Camera camera, OutputStream out) {
        this.camera = camera;
        this.out = out;
    }

    synchronized void header(String session, String message, int status) {
        write(("sessionid=" + session + "\nmessage=" + message + "\nstatus=" + status + "\nrequests=0\n").getBytes());
    }

    synchronized void message(String source, String tag, String command, String... params) {
        StringBuilder text = new StringBuilder("Msg=start\nsource=" + source + "\ntag=" + tag + "\ncommand=" + command + "\n");
        for (int i = 0; i + 1 < params.length; i += 2) text.append(params[i]).append('=').append(params[i + 1]).append('\n');
        write(text.append("Msg=end\n").toString().getBytes());
    }

    /** A live frame: a motion camera sends its difference from the frame before. */
    void live(long time) {
        BufferedImage picture = camera.draw(time, true);
        byte[] samples = camera.samples(picture);
        frame(picture, samples, time, "live", 1, 0, shown, false);
        shown = samples;
    }

    /**
     * A frame. For a motion camera, known is the picture the monitor shows (null for a key frame)
     * and knownLater whether it is the later of the two.
     */
    synchronized void frame(BufferedImage picture, byte[] samples, long time, String file, int count, int id, byte[] known, boolean knownLater) {
        byte[] data;
        int size = camera.size();
        if (camera.kind == Camera.JPEG) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            try {
                ImageIO.write(picture, "jpg", jpeg);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            jpeg.write('J'); jpeg.write('P'); jpeg.write('E'); jpeg.write('G');
            data = jpeg.toByteArray();
        } else if (camera.kind == Camera.RAW) {
            data = new byte[(camera.colour ? 2 : 1) * camera.width * camera.height];
            System.arraycopy(samples, 0, data, 0, size);
        } else if (camera.kind == Camera.MOTION) {
            if (known == null) data = MotionEncoder.key(20, samples, size);
            else data = knownLater ? MotionEncoder.difference(21, samples, known, size) : MotionEncoder.difference(21, known, samples, size);
        } else {
            if (wavelet == null) wavelet = new WaveletEncoder(camera.width, camera.height, camera.height == 240 ? 3 : 4);
            data = wavelet.encode(samples, camera.colour);
        }
        String head = "Frame\nlength=" + data.length + "\ntime=" + time + "\nwidth=" + camera.width + "\nheight=" + camera.height
                + "\nfile=" + file + "\ncolor=" + (camera.colour ? 1 : 0) + "\ncount=" + count + "\nid=" + id
                + "\ndate=" + new SimpleDateFormat("dd.MM.yy HH:mm:ss").format(new Date(time)) + "\nx=0\n";
        write(head.getBytes());
        write(data);
    }

    private void write(byte[] bytes) {
        if (closed) return;
        try {
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            closed = true;
        }
    }
}
