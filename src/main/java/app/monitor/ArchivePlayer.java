/*
 * Plays camera video inside an AWT panel, either as a live stream or as recorded archive frames,
 * all fetched over HTTP. User actions such as step, play, jump to a date or pick a camera build a
 * request through requestCommand, which opens a FrameReader on the response. showNextFrame then
 * pulls one frame, decodes it through decodeFrame into the shared pixels array, paces playback and
 * pushes the pixels to imageSource. Continuous play runs on one worker thread whose run loop calls
 * tryReconnect until stopWorker clears the worker field, so the navigation methods stop the worker
 * before they touch the reader. A ClientState, handed to each FrameReader, carries frame size,
 * timing, intervals and permissions between reader, decoder and controls.
 */
package app.monitor;

import cc.control.Control;
import cc.control.ControlBehavior;
import cc.codec.MotionDecoder;
import cc.sysavik.JpegDecoder;
import cc.utils.ErrorLogger;
import cc.utils.RateMeter;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.image.FilteredImageSource;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.awt.image.ReplicateScaleFilter;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

public class ArchivePlayer extends Panel implements Runnable {
    /**
     * Ticked once for every frame that showNextFrame pushes to the image source.
     */
    RateMeter timer = new RateMeter();
    Monitor monitor;
    PropertyTable config = null;
    boolean initialized = false;
    private boolean ready = true;
    /**
     * Fixed slots looked up by index: updateControls drives 2, 3, 4 to 9, 10 to 15, 16 and 17 to
     * 32, and clearFrames empties 17 to 32.
     */
    Control[] controls = new Control[64];
    /**
     * Indexed as [button][visual state], with four images per button; initialize fills rows 2 to
     * 15.
     */
    Image[][] buttonImages = new Image[64][4];
    /**
     * Four rows of four state images each, loaded from the r-prefixed files in initialize.
     */
    Image[][] arrowImages = new Image[4][4];
    ControlBehavior controller = new ButtonController(this);
    DelayedPopup cameraMenu = new DelayedPopup();
    DelayedPopup archiveMenu = null;
    Panel controlPanel = new Panel();
    GridBagLayout gridLayout = new GridBagLayout();
    TextField dateField = new TextField();
    VideoPanel videoCanvas = new VideoPanel(this);
    List frameList = new FixedSizeList(this);
    Panel infoPanel = new Panel();
    TransportPanel buttonBar = new TransportPanel(this);
    DateFormat dayFormat = new SimpleDateFormat("dd.MM.yy");
    DateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
    DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    DateFormat minuteFormat = new SimpleDateFormat("HH:mm:00");
    public boolean running = false;
    /**
     * Compared with the expected raw size in showNextFrame and with state.frameLength in
     * decodeFrame to decide whether a frame must go through decodeNewFrame.
     */
    protected int dataLength = 0;
    /**
     * Decoded planar bytes that the gray and YUV converters read: the full luma plane, then the
     * two quarter-size chroma planes for color frames.
     */
    protected byte[] frameBuffer = null;
    protected byte[] rawData = null;
    /**
     * ARGB output shared by the converters and the PixelGrabber path; imageSource reads it when
     * newPixels is called under pixelLock.
     */
    protected int[] pixels = null;
    /**
     * Only used as the monitor object around imageSource.newPixels, so a frame is not pushed while
     * another thread holds the lock.
     */
    protected final Boolean pixelLock = new Boolean(true);
    protected MemoryImageSource imageSource = null;
    protected Image image = null;
    private FilteredImageSource filteredSource = null;
    private ReplicateScaleFilter scaleFilter = null;
    protected Graphics graphics = null;
    protected Image bufferImage = null;
    /**
     * Volatile so the run loop sees the null written by stopWorker and leaves its while loop.
     */
    protected volatile Thread worker = null;
    /**
     * True while browsing the archive and false for live view; it picks which controls
     * updateControls shows and whether showNextFrame paces frames.
     */
    protected volatile boolean playing = false;
    /**
     * Set by lockPlayer and cleared by setPassword; while true, updateControls disables every
     * control.
     */
    protected volatile boolean stopped = false;
    String lastCommand = "";
    String lastError = "";
    protected ClientState state = new CommandHandler(this);
    protected MotionDecoder motionDecoder = null;
    private JpegDecoder jpegDecoder = null;
    protected FrameReader reader;
    protected URL url = null;
    protected URLConnection connection = null;
    protected String password;
    protected long passwordTime;
    /**
     * Frame id of the previously decoded frame, compared with the current id to choose the
     * direction for bidirectional frame types.
     */
    protected int lastFrameId;
    protected boolean loadingFirst;
    /**
     * The direction the user chose; stepBack and stepForward build different requests from it.
     */
    protected boolean backward = false;
    /**
     * Set by decodeNewFrame from the last reference frame type; it is combined with the frame id
     * order to choose a decode direction.
     */
    protected boolean forward = true;
    protected boolean keyFrameSeen = false;
    protected boolean dropFrame = false;
    protected boolean pendingRedraw = false;
    Label frameLabel = new Label();
    boolean connected = false;
    boolean firstShow = true;
    /**
     * These six fields describe the JpegDecoder now in use; any mismatch with the current frame
     * makes decodeNewFrame build a new decoder.
     */
    public int cachedWidth;
    public int cachedHeight;
    public int cachedMode;
    public int cachedLayer;
    public int cachedQuality;
    public int cachedType;
    MediaTracker tracker = new MediaTracker(this);
    /**
     * When true, run first sends pendingCommand and falls back to the archive if no stream opens.
     */
    boolean autoStart = false;
    String pendingCommand = "";
    
    /**
     * Detaches and drops the controls in slots 17 to 32, which updateControls re-enables only when
     * they are present again.
     */
    public void clearFrames() {
        for(int i = 17; i < 33; i++) {
            if(this.controls[i] != null) this.controls[i].detach();
            this.controls[i] = null;
        }
    }
    
    public ArchivePlayer(Monitor monitor) {
        this.monitor = monitor;
    }
    
    /**
     * Initializes the layout lazily on first use. Streaming only restarts when the version
     * parameter reported by the monitor matches ClientState.VERSION and the default camera index
     * lies inside the camera id list; otherwise the version error key is shown and nothing else
     * happens.
     */
    public void startPlayback() {
        if(!this.initialized) this.initialize();
        if(!ClientState.VERSION.equals(this.monitor.getStringParam("version", null, true, "0.0.0.0"))) this.setError("err.ver");
        else if(this.state.getCameraIds() != null && this.state.defaultIndex < this.state.getCameraIds().length) this.restartStream();
    }
    
    /**
     * Stops the worker before closing the reader, so the worker loop does not read from a stream
     * that is being closed.
     */
    public void disconnect() {
        this.stopWorker();
        this.closeStream();
        this.connected = false;
        this.autoStart = false;
    }
    
    /**
     * Enters archive mode first if needed, then parses the text with the full date-time pattern; a
     * text that does not parse leaves the position unchanged and shows the date error key.
     */
    public void jumpToDate(String command, String date) {
        try {
            if(!this.playing) this.beginPlayback();
            this.jumpToTime(command, this.dateTimeFormat.parse(date));
        } catch (ParseException e) {
            ErrorLogger.log(e);
            this.setError("err.date");
        }
        this.updateControls();
    }
    
    /**
     * Switches from live view to the archive at the current moment and shows one frame.
     */
    public void beginPlayback() {
        this.clearFrames();
        this.state.clearZones();
        this.ready = true;
        this.loadingFirst = true;
        this.stopWorker();
        // A shownTime of zero makes the pacing delay in showNextFrame negative, so the first
        // archive frame is drawn without waiting.
        this.state.shownTime = 0L;

        try {
            this.dateField.setText(this.dayFormat.format(new Date()));
            this.requestCommand("arc.enter", this.dateTimeFormat.format(new Date()));
            this.playing = true;
            this.showNextFrame();
        } catch (EOFException e) {
            ErrorLogger.log(e);
            this.setError(this.state.statusMessage);
            // Within this method only an EOFException clears loadingFirst, so the finally block
            // calls restartStream and returns to live view when the archive cannot be entered.
            this.loadingFirst = false;
        } catch (IOException e) {
            ErrorLogger.log(e);
        } finally {
            // When the entry succeeded, the reader is closed after the single frame, because
            // archive stepping opens a new request for each move.
            if(this.loadingFirst) this.closeStream();
            else this.restartStream();
        }
        this.updateControls();

    }
    
    /**
     * Returns to live view: resets playback state and starts a worker only when the default camera
     * index points inside the camera id list, else the player stays disconnected.
     */
    public void restartStream() {
        this.clearFrames();
        this.state.clearZones();
        this.ready = true;
        this.playing = false;
        this.stopWorker();
        // Clearing the command makes run send a plain live request and lets it fall back to the
        // archive when that request yields no reader.
        this.pendingCommand = "";
        if(this.state.getCameraIds() != null && this.state.defaultIndex < this.state.getCameraIds().length) {
            this.connected = true;
            this.autoStart = true;
            this.startWorker();
        }
        this.updateControls();
    }
    
    /**
     * Moves one step back in the archive. An empty interval list makes this a no-op, as
     * buildLayout leaves the list empty until data arrives.
     */
    public void stepBack() {
        if(this.state.intervals.length == 0) return;
        this.stopWorker();
        this.state.shownTime = 0L;

        try {
            if(this.backward) {
                // In backward mode at frame 0 the previous file is requested; when the first
                // interval in the list is selected, the interval list is requested too, because
                // the move leaves the current interval.
                if(this.state.frameId == 0) {
                    if(this.frameList.getSelectedIndex() == 0) this.requestCommand("arc.prev&intervals=true&file.name=" + this.state.fileName + "&onefrm=true", null);
                    else this.requestCommand("arc.prev&file.name=" + this.state.fileName + "&onefrm=true", null);
                } else this.requestCommand("arc.prev&file.name=" + this.state.fileName + "&frame.id=" + (this.state.frameId - 1), null);
            } else {
                int selected = this.frameList.getSelectedIndex();
                // With nothing selected, the first interval is selected and entered by date
                // instead of stepping.
                if(selected == -1) {
                    this.frameList.select(0);
                    this.jumpToDate("arc.enter", this.dateField.getText() + " " + this.frameList.getSelectedItem());
                } else if(selected == 0) this.requestCommand("arc.prev&intervals=true&file.name=" + this.state.fileName, null);
                else this.requestCommand("arc.prev&file.name=" + this.state.fileName, null);
            }

            this.showNextFrame();
        } catch (EOFException e) {
            this.setError("lastrec");
        } catch (IOException e) {
            ErrorLogger.log("doBack() IOException:" + e.toString());
        } finally {
            // Each step opens its own request, so the reader is always closed after the single
            // frame.
            this.closeStream();
        }

    }
    
    public void setForward() {
        this.stopWorker();
        this.backward = false;
        this.closeStream();
    }
    
    public void setReverse() {
        this.backward = true;
        this.stopWorker();
        this.closeStream();
    }
    
    public void togglePtzMode() {
        if(this.state.controlAvailable) {
            this.state.ptzMode = !this.state.ptzMode;
            this.updateControls();
        }
    }
    
    /**
     * Starts continuous archive playback from the current frame on the worker thread; nonstop
     * chooses a different server command.
     */
    public void playForward(boolean nonstop) {
        if(this.state.intervals.length == 0) return;
        this.stopWorker();
        if(this.playing) {
            this.state.shownTime = 0L;
            // At the last frame of a file, e.g. frameCount 50 and frameId 49, it first steps
            // forward so playback continues in the next file.
            if(this.state.frameCount == this.state.frameId + 1) this.stepForward();
        }

        try {
            this.requestCommand((nonstop ? "arc.playnonstop" : "arc.play") + "&file.name=" + this.state.fileName + "&frame.id=" + this.state.frameId, null);
        } catch (EOFException e) {
            this.setError("lastrec");
        }

        // Playback always runs forward, and clearing autoStart makes run skip the live request and
        // go straight to reading frames.
        this.backward = false;
        this.autoStart = false;
        this.startWorker();
    }
    
    public void stepForward() {
        if(this.state.intervals.length == 0) return;
        this.stopWorker();
        this.state.shownTime = 0L;

        try {
            if(this.backward) {
                // In backward mode the last frame of a file moves to the next file; intervals=true
                // is added when the last interval in the list is selected.
                if(this.state.frameId + 1 == this.state.frameCount) {
                    if(this.frameList.getSelectedIndex() + 1 == this.frameList.getItemCount()) this.requestCommand("arc.next&intervals=true&file.name=" + this.state.fileName, null);
                    else this.requestCommand("arc.next&file.name=" + this.state.fileName, null);
                } else this.requestCommand("arc.next&file.name=" + this.state.fileName + "&frame.id=" + ++this.state.frameId, null);
            } else {
                int selected = this.frameList.getSelectedIndex();
                if(selected == -1) {
                    this.frameList.select(0);
                    this.jumpToDate("arc.enter", this.dateField.getText() + " " + this.frameList.getSelectedItem());
                } else if(selected + 1 == this.frameList.getItemCount()) this.requestCommand("arc.next&intervals=true&file.name=" + this.state.fileName, null);
                else this.requestCommand("arc.next&file.name=" + this.state.fileName, null);
            }

            this.showNextFrame();
        } catch (EOFException e) {
            this.setError("lastrec");
        } catch (IOException e) {
            ErrorLogger.log("doForward() IOException:" + e.toString());
        } finally {
            this.closeStream();
        }

    }
    
    /**
     * Reads and shows one frame from the current reader. A null reader throws EOFException, which
     * callers treat as the end of data. Without a reader error it always pushes the pixels to the
     * image source and records the display time, even when nextFrame returned null.
     */
    private void showNextFrame() throws EOFException, IOException {
        if(this.reader == null) throw new EOFException();
        else {
            this.rawData = this.reader.nextFrame();
            if(this.rawData != null) {
                // prepare receives true when the stored length differs from the raw size, which is
                // (1 + color) times width times height; rebuild only runs when prepare reports a
                // size change.
                boolean resized = this.videoCanvas.prepare(this.dataLength != (1 + this.state.color) * this.state.frameWidth * this.state.frameHeight);
                this.decodeFrame();
                if(resized) VideoPanel.rebuild(this.videoCanvas);
                if(this.state.attached) this.logStatus(this.dateTimeFormat.format(this.state.frameDate));
                if(this.playing) {
                    if(this.state.frameId == 0) this.state.shownTime = 0L;
                    this.frameLabel.setText("" + (this.state.frameId + 1) + "/" + this.state.frameCount);
                    // This condition is always true inside the playing branch, so the first show
                    // clears firstShow on its first pass.
                    if(this.playing || this.firstShow) {
                        this.firstShow = false;
                        this.dateField.setText(this.dayFormat.format(this.state.frameDate));
                        // Intervals are compared as HH:mm:ss strings, so text order matches time
                        // order; with intervals 08:00:00 and 12:00:00, a frame at 10:15:00 selects
                        // index 0.
                        String time = this.timeFormat.format(this.state.frameDate);

                        // select the last interval that starts at or before the frame time
                        for(int i = this.state.intervals.length - 1; i >= 0; --i) {
                            if(time.compareTo(this.state.intervals[i]) >= 0) {
                                this.frameList.select(i);
                                break;
                            }
                        }
                    }

                    try {
                        // Waits until the recorded gap between this frame and the previous one has
                        // passed since the last frame was shown; e.g. shownTime 1000, gap 40 and
                        // now 1010 gives a 30 ms sleep. A zero shownTime gives a negative delay
                        // and no wait.
                        long delay = this.state.shownTime + (this.state.frameTime - this.state.previousFrameTime) - System.currentTimeMillis();
                        if(delay > 0L) Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        ErrorLogger.log("showNextFrame() InterruptedException:" + e.toString());
                    }
                }
            }

            synchronized(this.pixelLock) {
                if(this.imageSource != null) this.imageSource.newPixels();
            }

            this.timer.tick();
            this.state.shownTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Starts a worker only when none exists, so repeated calls never start a second thread; low
     * priority keeps decoding behind the UI.
     */
    protected void startWorker() {
        if(this.worker == null) {
            this.worker = new Thread(this, "U cc");
            this.worker.setPriority(Thread.MIN_PRIORITY);
            this.worker.start();
        }
    }
    
    /**
     * Nulls the field first, which tells the run loop to leave at its next check, then waits up to
     * 500 ms and interrupts a thread that is still alive. It does not join, so the old thread may
     * still be finishing a frame when this returns.
     */
    protected void stopWorker() {
        if(this.worker == null) return;
        Thread thread = this.worker;
        this.worker = null;

        try {
            if(thread.isAlive()) {
                Thread.sleep(500L);
                if(thread.isAlive()) thread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    /**
     * A frame whose length matches dataLength is used as is; any other length goes through the
     * codec. Frames of version 55 skip conversion because decodeNewFrame already filled pixels
     * through the PixelGrabber.
     */
    private void decodeFrame() {
        if(this.state.frameLength != this.dataLength) this.decodeNewFrame();
        else {
            this.frameBuffer = this.rawData;
            this.pendingRedraw = false;
        }

        if(this.readVersion(this.rawData, this.state.frameLength) != 55) {
            if(this.state.color != 0) this.convertYuvFrame();
            else this.convertGrayFrame();
        }

    }
    
    // The last bytes of a frame are "JPEG" (version 55) or "I+v" followed by the codec version digit
    private int readVersion(byte[] data, int length) {
        int version = 0;
        // Returns 0 for a missing buffer, a length under four bytes, or a length beyond the array,
        // so such frames fall to the gray or YUV converter.
        if(data == null || length < 4 || length > data.length) return version;
        if(data[length - 4] == 74 && data[length - 3] == 80 && data[length - 2] == 69 && data[length - 1] == 71) version = 55;
        if(data[length - 4] == 73 && data[length - 3] == 43 && data[length - 2] == 118) version = (data[length - 1] & 255) - 48;
        return version;
    }
    
    /**
     * Decodes a compressed frame into frameBuffer, or directly into pixels for version 55, and
     * updates the direction flags and frameLength-based sizes in state.
     */
    private void decodeNewFrame() {
        int offset = 0;
        this.keyFrameSeen = false;
        this.dropFrame = false;
        this.pendingRedraw = true;
        int version = this.readVersion(this.rawData, this.state.frameLength);
        int quality = 0;
        // Color frames of codec versions 29 to 99 or from 106 up use quality -3, e.g. version 30
        // with color; everything else uses 0.
        if((version > 28 && version < 100 || version >= 106) && this.state.color != 0) quality = -3;

        if(version == 55) {
            // The toolkit decodes the bytes asynchronously; the MediaTracker wait makes sure the
            // image is complete before the grab, and an interrupt skips the grab and leaves the
            // previous pixels.
            Image frame = Toolkit.getDefaultToolkit().createImage(this.rawData);
            this.tracker.addImage(frame, 0);

            try {
                this.tracker.waitForID(0);
                // Copies pixels straight into the ARGB array with the frame width as scan size, so
                // no later conversion is needed.
                PixelGrabber grabber = new PixelGrabber(frame, 0, 0, this.state.frameWidth, this.state.frameHeight, this.pixels, 0, this.state.frameWidth);
                grabber.grabPixels();
            } catch (InterruptedException e) {
            }

            this.tracker.removeImage(frame);
        } else if(version > 98) {
            // Versions above 98 carry their decoder type plus 100, e.g. 104 becomes type 4.
            version -= 100;
            // Types below 3 halve tall frames, e.g. a height of 576 becomes 288; a height of 288
            // or less is kept.
            if(version < 3 && this.state.frameHeight > 288) this.state.frameHeight = this.state.frameHeight >> 1;
            // Mode 0 is chosen only for types 3, 5, 6 and 9 and above; types below 3 and types 4,
            // 7 and 8 use mode 1.
            int mode = version >= 3 && version != 4 && version != 7 && version != 8 ? 0 : 1;
            if(this.jpegDecoder == null || this.cachedWidth != this.state.frameWidth || this.cachedHeight != this.state.frameHeight || this.cachedMode != mode || this.cachedQuality != quality || this.cachedType != version) {
                this.cachedWidth = this.state.frameWidth;
                this.cachedHeight = this.state.frameHeight;
                this.cachedMode = mode;
                this.cachedQuality = quality;
                this.cachedType = version;
                // The last argument is 3 for a height of 240 and 4 for any other height.
                this.jpegDecoder = new JpegDecoder(this.cachedWidth, this.cachedHeight, mode, quality, version, this.state.frameHeight == 240 ? 3 : 4);
            }

            // the decoder returns the frame size packed as width in bits 11..20 and height in bits 22..31
            switch(version) {
                case 2: {
                    int packed = this.jpegDecoder.decode(this.rawData, this.frameBuffer, offset);
                    this.state.frameWidth = packed >>> 11 & 1023;
                    this.state.frameHeight = packed >>> 22 & 1023;
                    break;
                }
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9: {
                    int packed = this.jpegDecoder.decode(this.rawData, this.frameBuffer, offset);
                    this.state.frameWidth = packed >>> 11 & 1023;
                    this.state.frameHeight = packed >>> 22 & 1023;
                    break;
                }
                default:
                    break;
            }

        } else {
            // The motion decoder is created once and reused for all later frames. Each call
            // decodes the payload without the four trailer bytes, and the boolean tells it whether
            // the frame is grayscale.
            if(this.motionDecoder == null) this.motionDecoder = new MotionDecoder(1);
            switch(version) {
                // Versions 9, 19 and 29 set the direction to backward and raise dropFrame;
                // versions 10, 20 and 30 set it to forward and mark a key frame. Later
                // bidirectional frames rely on these flags.
                case 9:
                    this.motionDecoder.decode(this.frameBuffer, this.rawData, this.state.frameLength - 4, this.state.frameWidth, this.state.frameHeight, this.state.color == 0, 0);
                    this.forward = false;
                    this.dropFrame = true;
                    break;
                case 10:
                    this.motionDecoder.decode(this.frameBuffer, this.rawData, this.state.frameLength - 4, this.state.frameWidth, this.state.frameHeight, this.state.color == 0, 0);
                    this.forward = true;
                    this.keyFrameSeen = true;
                    break;
                case 11:
                    // The sign combines travel order and reference direction: rising or equal ids
                    // with a forward reference decode with +1, and falling ids flip it; e.g.
                    // lastFrameId 5, frameId 4 and forward true give -1.
                    if(this.lastFrameId <= this.state.frameId) {
                        if(this.forward) this.motionDecoder.decode(this.frameBuffer, this.rawData, this.state.frameLength - 4, this.state.frameWidth, this.state.frameHeight, this.state.color == 0, 1);
                        else this.motionDecoder.decode(this.frameBuffer, this.rawData, this.state.frameLength - 4, this.state.frameWidth, this.state.frameHeight, this.state.color == 0, -1);
                    } else if(this.forward) this.motionDecoder.decode(this.frameBuffer, this.rawData, this.state.frameLength - 4, this.state.frameWidth, this.state.frameHeight, this.state.color == 0, -1);
                    else this.motionDecoder.decode(this.frameBuffer, this.rawData, this.state.frameLength - 4, this.state.frameWidth, this.state.frameHeight, this.state.color == 0, 1);
                    break;
                case 12:
                    this.motionDecoder.decodeBool(this.frameBuffer, this.rawData, this.state.frameLength - 4, this.state.frameWidth, this.state.frameHeight, this.state.color == 0, true);
                    // These frame types clear pendingRedraw, which decodeNewFrame otherwise raises
                    // for every decoded frame.
                    this.pendingRedraw = false;
                    break;
                case 19:
                    this.motionDecoder.decodeWide(this.frameBuffer, this.rawData, this.state.frameLength - 4, this.state.frameWidth, this.state.frameHeight, this.state.color == 0, 0, 0, 0);
                    this.forward = false;
                    this.dropFrame = true;
                    break;
                case 20:
                    this.motionDecoder.decodeWide(this.frameBuffer, this.rawData, this.state.frameLength - 4, this.state.frameWidth, this.state.frameHeight, this.state.color == 0, 0, 0, 0);
                    this.forward = true;
                    this.keyFrameSeen = true;
                    break;
                case 21:
                    if(this.lastFrameId <= this.state.frameId) {
                        if(this.forward) this.motionDecoder.decodeWide(this.frameBuffer, this.rawData, this.state.frameLength - 4, this.state.frameWidth, this.state.frameHeight, this.state.color == 0, 1, 0, 0);
                        else this.motionDecoder.decodeWide(this.frameBuffer, this.rawData, this.state.frameLength - 4, this.state.frameWidth, this.state.frameHeight, this.state.color == 0, -1, 0, 0);
                    } else if(this.forward) this.motionDecoder.decodeWide(this.frameBuffer, this.rawData, this.state.frameLength - 4, this.state.frameWidth, this.state.frameHeight, this.state.color == 0, -1, 0, 0);
                    else this.motionDecoder.decodeWide(this.frameBuffer, this.rawData, this.state.frameLength - 4, this.state.frameWidth, this.state.frameHeight, this.state.color == 0, 1, 0, 0);
                    break;
                case 22:
                    this.motionDecoder.decodeFlagged(this.frameBuffer, this.rawData, this.state.frameLength - 4, this.state.frameWidth, this.state.frameHeight, this.state.color == 0, true, 0);
                    this.pendingRedraw = false;
                    break;
                case 29:
                    this.motionDecoder.decodeWide(this.frameBuffer, this.rawData, this.state.frameLength - 4, this.state.frameWidth, this.state.frameHeight, this.state.color == 0, 0, 0, 1);
                    this.forward = false;
                    this.dropFrame = true;
                    break;
                case 30:
                    this.motionDecoder.decodeWide(this.frameBuffer, this.rawData, this.state.frameLength - 4, this.state.frameWidth, this.state.frameHeight, this.state.color == 0, 0, 0, 1);
                    this.forward = true;
                    this.keyFrameSeen = true;
                    break;
                case 31:
                    if(this.lastFrameId <= this.state.frameId) {
                        if(this.forward) this.motionDecoder.decodeWide(this.frameBuffer, this.rawData, this.state.frameLength - 4, this.state.frameWidth, this.state.frameHeight, this.state.color == 0, 1, 0, 1);
                        else this.motionDecoder.decodeWide(this.frameBuffer, this.rawData, this.state.frameLength - 4, this.state.frameWidth, this.state.frameHeight, this.state.color == 0, -1, 0, 1);
                    } else if(this.forward) this.motionDecoder.decodeWide(this.frameBuffer, this.rawData, this.state.frameLength - 4, this.state.frameWidth, this.state.frameHeight, this.state.color == 0, -1, 0, 1);
                    else this.motionDecoder.decodeWide(this.frameBuffer, this.rawData, this.state.frameLength - 4, this.state.frameWidth, this.state.frameHeight, this.state.color == 0, 1, 0, 1);
                    break;
                case 32:
                    this.motionDecoder.decodeFlagged(this.frameBuffer, this.rawData, this.state.frameLength - 4, this.state.frameWidth, this.state.frameHeight, this.state.color == 0, true, 1);
                    this.pendingRedraw = false;
                    break;
                default:
                    ErrorLogger.log("ver = " + version);
                    break;
            }
        }

        // Recorded after every decode, including failed or unknown versions, so the next frame's
        // direction compares against this id.
        this.lastFrameId = this.state.frameId;
    }
    
    /**
     * Maps each signed luma byte through the gray table; adding 128 turns the range -128..127 into
     * the index range 0..255. Sizes that don't fit either array leave the pixels unchanged.
     */
    private void convertGrayFrame() {
        int count = this.state.frameWidth * this.state.frameHeight;
        if(this.pixels == null || this.frameBuffer == null || count < 0 || count > this.pixels.length || count > this.frameBuffer.length) return;

        for(int i = 0; i < count; ++i) this.pixels[i] = ErrorLogger.grayTable[128 + this.frameBuffer[i]];

    }
    
    // Converts a YUV 4:2:0 frame (Y plane, then U and V quarter planes) into ARGB pixels, two rows at a time
    private void convertYuvFrame() {
        int lumaIndex = 0;
        // Chroma planes begin after the full luma plane; e.g. 352x288 gives 101376 luma bytes and
        // 25344 bytes for each chroma plane.
        int uIndex = this.state.frameWidth * this.state.frameHeight;
        int vIndex = uIndex + this.state.frameWidth * this.state.frameHeight / 4;
        int halfHeight = this.state.frameHeight / 2;
        int halfWidth = this.state.frameWidth / 2;
        // Needs at least width times height times 1.5 bytes in frameBuffer and a pixel array as
        // large as the luma plane, otherwise the frame is skipped.
        if(this.pixels == null || this.frameBuffer == null || uIndex < 0 || uIndex > this.pixels.length || (long)uIndex + 2L * (uIndex / 4) > this.frameBuffer.length) return;

        // Each chroma sample colours a 2x2 block: for width 4 the first pass writes pixels 0, 1, 4
        // and 5, the next writes 2, 3, 6 and 7, then lumaIndex moves on to 8, the start of row 2.
        for(int row = 0; row < halfHeight; ++row) {
            for(int column = 0; column < halfWidth; ++column) {
                int v = 128 + this.frameBuffer[vIndex];
                int u = 128 + this.frameBuffer[uIndex];
                int index = lumaIndex;
                int luma = ErrorLogger.lumaTable[128 + this.frameBuffer[lumaIndex]];
                // The top byte is set to 0xFF for full opacity, and each colour channel is clamped
                // to 0..255 before it is shifted into place.
                this.pixels[index] = -16777216 | ErrorLogger.clamp(luma + ErrorLogger.vToRed[v], 0, 255) << 16 | ErrorLogger.clamp(luma - ErrorLogger.uToGreen[u] - ErrorLogger.vToGreen[v], 0, 255) << 8 | ErrorLogger.clamp(luma + ErrorLogger.uToBlue[u], 0, 255);
                ++index;
                luma = ErrorLogger.lumaTable[128 + this.frameBuffer[index]];
                this.pixels[index] = -16777216 | ErrorLogger.clamp(luma + ErrorLogger.vToRed[v], 0, 255) << 16 | ErrorLogger.clamp(luma - ErrorLogger.uToGreen[u] - ErrorLogger.vToGreen[v], 0, 255) << 8 | ErrorLogger.clamp(luma + ErrorLogger.uToBlue[u], 0, 255);
                index = lumaIndex + this.state.frameWidth;
                luma = ErrorLogger.lumaTable[128 + this.frameBuffer[index]];
                this.pixels[index] = -16777216 | ErrorLogger.clamp(luma + ErrorLogger.vToRed[v], 0, 255) << 16 | ErrorLogger.clamp(luma - ErrorLogger.uToGreen[u] - ErrorLogger.vToGreen[v], 0, 255) << 8 | ErrorLogger.clamp(luma + ErrorLogger.uToBlue[u], 0, 255);
                ++index;
                luma = ErrorLogger.lumaTable[128 + this.frameBuffer[index]];
                this.pixels[index] = -16777216 | ErrorLogger.clamp(luma + ErrorLogger.vToRed[v], 0, 255) << 16 | ErrorLogger.clamp(luma - ErrorLogger.uToGreen[u] - ErrorLogger.vToGreen[v], 0, 255) << 8 | ErrorLogger.clamp(luma + ErrorLogger.uToBlue[u], 0, 255);
                lumaIndex += 2;
                ++uIndex;
                ++vIndex;
            }

            // Skips the second row of the pair, which the inner loop already wrote through the
            // frameWidth offset.
            lumaIndex += this.state.frameWidth;
        }

        try {
            FileOutputStream stream = new FileOutputStream("d:\\jf.frm");
            stream.write(this.frameBuffer, 0, this.dataLength);
            stream.flush();
            stream.close();
        } catch (Exception e) {
        }

    }
    
    /**
     * Notes and errors only reach the monitor while this player has focus; otherwise they are kept
     * silently.
     */
    private void logStatus(String text) {
        if(this.state.focused) this.monitor.setNote(this.monitor.translate(text));
    }
    
    /**
     * The key is kept in lastError whether or not it is shown, and it is translated only when
     * displayed.
     */
    private void setError(String key) {
        this.lastError = key;
        if(this.state.focused) this.monitor.setStatus(this.monitor.translate(this.lastError));
    }
    
    /**
     * Builds the action.do address for the current camera and opens it as the new reader. Only
     * EOFException reaches the caller. A malformed address sets status 106, and other I/O failures
     * are only logged, which can leave the reader null so that the next showNextFrame reports end
     * of data.
     */
    private void requestCommand(String command, String date) throws EOFException {
        this.setError("name");
        this.state.attached = true;
        this.state.disabled = false;
        this.videoCanvas.reset();

        try {
            StringBuffer buffer = new StringBuffer();
            buffer.append(ClientState.protocol).append("://").append(this.monitor.getCodeBase().getHost());
            buffer.append(":").append(ClientState.port);
            buffer.append(ClientState.urlPath);
            buffer.append("action.do?").append("version=").append(ClientState.VERSION);
            if(this.state.sessionId != null) buffer.append("&sessionid=").append(this.state.sessionId);
            buffer.append("&cam.id=");
            // The current camera index must be valid here, since it is used without a range check.
            buffer.append(this.state.getCameraIds()[this.state.currentIndex]);
            if(command != null) buffer.append("&command=").append(command);
            if(date != null) buffer.append("&date=").append(date);
            if(this.state.folderType != 0) buffer.append("&folder_type=").append(this.state.folderType);
            // The password must stay the last parameter, because hidePassword masks everything
            // after it.
            if(this.password != null) buffer.append("&password=").append(this.password);

            // encode spaces
            String address;
            int space;
            // Only spaces are escaped, each replaced in turn, e.g. "a b" becomes "a%20b"; other
            // characters are passed through unchanged.
            for(address = buffer.toString(); (space = address.indexOf(' ')) != -1; address = (new StringBuffer()).append(address.substring(0, space)).append("%20").append(address.substring(space + 1)).toString()) {
            }

            this.url = new URL(address);
            this.openStream();
        } catch (MalformedURLException e) {
            ErrorLogger.log(e);
            this.state.statusCode = 106;
        } catch (EOFException e) {
            ErrorLogger.log(e);
            throw e;
        } catch (IOException e) {
            ErrorLogger.log(e);
            ErrorLogger.log("java.io.IOException:" + e.toString());
        }
    }
    
    private void openStream() throws EOFException {
        // Any archive command, detected by "=arc." in the address, is refused without a connection
        // when the archive is not available for this camera.
        if(this.url.toString().indexOf("=arc.") > -1 && !this.state.archiveAvailable) {
            this.setError("arc.deny");
            throw new EOFException();
        }

        try {
            // Any previous reader is closed first, so a player never holds two open streams.
            this.closeStream();
            System.out.println(hidePassword(this.url.toExternalForm()));
            this.connection = this.url.openConnection();
            this.connection.setRequestProperty("Connection", "close");
            this.connection.setRequestProperty("User-Agent", "javaapplet");
            this.connection.setDoInput(true);
            this.connection.setUseCaches(false);
            this.connection.setAllowUserInteraction(false);
            // The reader is handed the shared state; it is closed again at once when the state is
            // detached or the reader reports it stopped, leaving the reader null.
            this.reader = new FrameReader(this.connection.getInputStream(), this.state);
            if(!this.state.attached || this.reader.stopped) this.closeStream();
        } catch (MalformedURLException e) {
            ErrorLogger.log(e);
            this.state.statusCode = 106;
        } catch (ConnectException e) {
            ErrorLogger.log(e);
            this.state.statusCode = 105;
        } catch (EOFException e) {
            ErrorLogger.log(e);
            throw e;
        } catch (IOException e) {
            ErrorLogger.log(e);
            e.printStackTrace();
        }
    }
    
    // Cuts off the password parameter, which is always the last one in the request address
    private static String hidePassword(String address) {
        int index = address.indexOf("&password=");
        // Everything after the marker is dropped, e.g. "...&cam.id=3&password=x" prints as
        // "...&cam.id=3&password=***".
        return index == -1 ? address : address.substring(0, index) + "&password=***";
    }
    
    /**
     * Sends a fire-and-forget control request such as PTZ, ARM or REC for the current camera; it
     * connects, then closes the response without reading it. The address goes directly under the
     * host root instead of ClientState.urlPath, and failures only log or set status 105.
     */
    public void sendAction(String target, String targetId, String command) {
        try {
            URL address = new URL(new StringBuffer().append(ClientState.protocol).append("://").append(this.monitor.getCodeBase().getHost()).append(":").append(ClientState.port).append("/action.do?").append("version=").append(ClientState.VERSION).append(this.state.sessionId == null ? "" : new StringBuffer().append("&sessionid=").append(this.state.sessionId).toString()).append("&cam.id=").append(this.state.getCameraIds()[this.state.currentIndex]).append("&target=").append(target).append("&targetid=").append(targetId).append("&command=").append(command).append(this.password != null ? new StringBuffer().append("&password=").append(this.password).toString():"").toString());
            System.out.println("MSG: " + hidePassword(address.toExternalForm()));
            URLConnection actionConnection = address.openConnection();
            actionConnection.setRequestProperty("Connection", "close");
            actionConnection.setRequestProperty("User-Agent", "javaapplet");
            actionConnection.connect();
            actionConnection.getInputStream().close();
        } catch (MalformedURLException e) {
            ErrorLogger.log(e);
        } catch (ConnectException e) {
            ErrorLogger.log(e);
            this.state.statusCode = 105;
        } catch (IOException e) {
            ErrorLogger.log(e);
        }

    }
    
    private void loadImage(Image[][] images, int row, int column, String name) {
        // getHeight with this panel as observer starts the asynchronous image load, so the images
        // are ready when the controls first draw.
        images[row][column] = this.monitor.getImage(this.getClass().getResource(name));
        images[row][column].getHeight(this);
    }
    
    /**
     * Rebuilds the video canvas only once it reports ready, so resize events during construction
     * are ignored.
     */
    void onComponentResized(ComponentEvent event) {
        if(VideoPanel.isReady(this.videoCanvas)) {
            VideoPanel.rebuild(this.videoCanvas);
            this.validate();
        }

    }
    
    private void buildLayout() throws Exception {
        FocusHandler focusHandler = new FocusHandler(this);
        this.videoCanvas.addFocusListener(focusHandler);
        this.dateField.addFocusListener(new FocusHandler2(this));
        this.dateField.addKeyListener(new KeyHandler(this));
        this.dateField.setBackground(Color.white);
        this.dateField.setForeground(Monitor.foregroundColor);
        this.dateField.setFont(Monitor.defaultFont);
        this.dateField.addFocusListener(focusHandler);
        this.controlPanel.setLayout(new GridBagLayout());
        this.controlPanel.setBackground(Monitor.backgroundColor);
        this.controlPanel.setForeground(Monitor.foregroundColor);
        this.controlPanel.setFont(Monitor.defaultFont);
        this.controlPanel.setVisible(true);
        this.setLayout(this.gridLayout);
        this.setBackground(Monitor.backgroundColor);
        this.setForeground(Monitor.foregroundColor);
        this.setFont(Monitor.defaultFont);
        this.videoCanvas.setBackground(Monitor.backgroundColor);
        this.videoCanvas.setVisible(true);
        this.videoCanvas.addComponentListener(new ResizeHandler(this));
        this.buttonBar.setVisible(true);
        this.infoPanel.setLayout(new GridBagLayout());
        this.infoPanel.setLocale(Locale.getDefault());
        this.infoPanel.setVisible(true);
        this.frameLabel.setAlignment(Label.CENTER);
        this.frameLabel.setText("0/0");
        this.frameLabel.setBackground(Monitor.backgroundColor);
        this.frameLabel.setForeground(Monitor.foregroundColor);
        this.frameLabel.setFont(Monitor.defaultFont);
        this.frameLabel.addFocusListener(focusHandler);
        this.frameList.setBackground(Monitor.backgroundColor);
        this.frameList.setForeground(Monitor.foregroundColor);
        this.frameList.setFont(Monitor.defaultFont);
        this.frameList.addItemListener(new ItemRelay(this));
        this.frameList.addFocusListener(focusHandler);
        this.buttonBar.addFocusListener(focusHandler);
        this.cameraMenu.setLabel("");
        this.cameraMenu.setActionCommand("");
        this.controlPanel.add(this.frameList, ErrorLogger.constraints(2, 1, 1, 1, 0.0D, 0.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        this.controlPanel.add(this.dateField, ErrorLogger.constraints(2, 0, 1, 1, 0.0D, 0.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        this.controlPanel.add(this.buttonBar, ErrorLogger.constraints(0, 2, 2, 1, 1.0D, 0.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        this.controlPanel.add(this.videoCanvas, ErrorLogger.constraints(0, 0, 2, 2, 1.0D, 1.0D, 14, 1, new Insets(0, 0, 0, 0), 0, 0));
        this.controlPanel.add(this.infoPanel, ErrorLogger.constraints(2, 2, 1, 1, 0.0D, 0.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        this.infoPanel.add(this.frameLabel, ErrorLogger.constraints(0, 0, 1, 1, 1.0D, 1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        this.add(this.controlPanel, ErrorLogger.constraints(0, 0, 1, 1, 1.0D, 1.0D, 14, 1, new Insets(0, 0, 0, 0), 0, 0));
        // An empty interval list makes stepBack, stepForward and playForward return at once until
        // interval data arrives.
        this.state.intervals = new String[0];
    }
    
    /**
     * Rebuilds the popup from scratch each time, so repeated calls don't duplicate entries.
     */
    public void buildArchiveMenu(PopupMenu menu) {
        menu.removeAll();
        menu.add(this.monitor.translate("m.arch.1"));
        menu.add(this.monitor.translate("m.arch.2"));
        menu.add(this.monitor.translate("m.arch.3"));
        menu.add(this.monitor.translate("m.arch.4"));
        menu.addActionListener(new ModeActionListener(this));
    }
    
    /**
     * The camera submenu lists every camera name. The action submenu appears only for a connected,
     * live, controllable camera with status OK: it lists zone commands and zone names when zones
     * exist, otherwise a single arm toggle.
     */
    public void buildCameraMenu(PopupMenu menu) {
        menu.removeAll();
        Menu cameraMenu = new Menu(this.monitor.translate("m.cam"));
        
        for(int i = 0; i < this.state.getCameraNames().length; ++i)
        	cameraMenu.add(this.state.getCameraNames()[i]);
        cameraMenu.addActionListener(new ChannelSelectListener(this));
        menu.add(cameraMenu);
        if(this.state.controlAvailable && !this.playing && this.state.attached && this.state.statusCode == ClientState.STATUS_OK) {
            menu.addSeparator();
            Menu actionMenu = new Menu(this.monitor.translate("m.act"));
            actionMenu.add(this.monitor.translate(this.state.recording ? "m.act.rec.off":"m.act.rec"));
            if(this.state.zoneCount() != 0) {
                actionMenu.addSeparator();
                actionMenu.add(this.monitor.translate("m.act.get"));
                actionMenu.add(this.monitor.translate("m.act.drop"));
                actionMenu.addSeparator();
                actionMenu.add(this.monitor.translate("m.cz.bsk"));
                Enumeration zones = this.state.zones.elements();

                while(zones.hasMoreElements()) actionMenu.add(((StreamOptions)zones.nextElement()).name);
            } else actionMenu.add(this.monitor.translate(this.state.armed ? "m.act.arm.off":"m.act.arm"));

            actionMenu.addActionListener(new ToolbarActionListener(this));
            menu.add(actionMenu);
        }

    }
    
    /**
     * Builds the layout, loads every button image and marks the player initialized; startPlayback
     * calls it once before first use. Layout failures are printed and loading continues.
     */
    public void initialize() {
        try {
            this.buildLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.add(this.cameraMenu);
        this.state.refreshCameras();
        this.playing = false;
        this.buttonBar.backgroundImage = this.monitor.loadImage("bbg.gif");
        this.buttonBar.bufferImage = this.monitor.loadImage("buttons.gif");
        this.loadImage(this.buttonImages, 2, 0, "20.gif");
        this.loadImage(this.buttonImages, 2, 1, "21.gif");
        this.loadImage(this.buttonImages, 2, 2, "22.gif");
        // Button 2 uses its third image for both of its last two states.
        this.loadImage(this.buttonImages, 2, 3, "22.gif");

        int i;
        for(i = 0; i <= 1; ++i) {
            this.loadImage(this.buttonImages, 3, i, "30.gif");
            this.loadImage(this.buttonImages, 10, i, "100.gif");
        }

        for(i = 2; i <= 3; ++i) {
            this.loadImage(this.buttonImages, 3, i, "32.gif");
            this.loadImage(this.buttonImages, 10, i, "102.gif");
        }

        // Buttons 4 to 9 use files named by button and state, e.g. button 5 in state 2 loads
        // 52.gif.
        for(i = 4; i <= 9; ++i) {
            this.loadImage(this.buttonImages, i, 0, "" + i + "0.gif");
            this.loadImage(this.buttonImages, i, 1, "" + i + "1.gif");
            this.loadImage(this.buttonImages, i, 2, "" + i + "2.gif");
            this.loadImage(this.buttonImages, i, 3, "" + i + "3.gif");
        }

        // Each arrow row shares one image for states 0 and 1 and another for states 2 and 3.
        for(i = 0; i <= 3; ++i) {
            this.loadImage(this.arrowImages, i, 0, "r" + i + "0.gif");
            this.loadImage(this.arrowImages, i, 1, "r" + i + "0.gif");
            this.loadImage(this.arrowImages, i, 2, "r" + i + "1.gif");
            this.loadImage(this.arrowImages, i, 3, "r" + i + "1.gif");
        }

        // transport buttons are cut from one strip of 31x18 cells
        for(i = 11; i <= 15; ++i) {
            // Button i is cut from column i-11, e.g. button 15 starts at x = 124; states 0 and 1
            // use the top row, state 2 starts at y = 18 and state 3 at y = 36.
            this.buttonImages[i][0] = this.monitor.cropImage(this.buttonBar.bufferImage, (i - 11) * 31, 0, 31, 18);
            this.buttonImages[i][1] = this.monitor.cropImage(this.buttonBar.bufferImage, (i - 11) * 31, 0, 31, 18);
            this.buttonImages[i][2] = this.monitor.cropImage(this.buttonBar.bufferImage, (i - 11) * 31, 18, 31, 18);
            this.buttonImages[i][3] = this.monitor.cropImage(this.buttonBar.bufferImage, (i - 11) * 31, 36, 31, 18);
        }

        this.videoCanvas.statusIcons[0] = this.monitor.loadImage("csdt.gif");
        this.videoCanvas.statusIcons[1] = this.monitor.loadImage("csds.gif");
        this.updateControls();
        this.initialized = true;
    }
    
    /**
     * Recomputes the visibility and enabled state of every control from playing, connected,
     * stopped and attached. It first disables all slots, then re-enables only the groups the
     * current mode allows.
     */
    protected void updateControls() {
        // 1 when the default camera index lies within the camera id list, else 0; a null id list
        // also counts as no camera.
        int hasCamera = this.state.getCameraIds() == null || this.state.defaultIndex >= this.state.getCameraIds().length?0:1;
        boolean visible = this.playing && this.connected && hasCamera != 0;
        this.dateField.setVisible(visible);
        this.frameList.setVisible(visible);
        this.buttonBar.setVisible(visible);
        this.infoPanel.setVisible(visible);
        boolean enabled = !this.stopped && this.connected && hasCamera != 0;
        this.dateField.setEnabled(enabled);
        this.frameList.setEnabled(enabled);
        this.buttonBar.setEnabled(enabled);
        this.infoPanel.setEnabled(enabled);

        int i;
        for(i = 0; i < this.controls.length; ++i) {
            if(this.controls[i] != null) this.controls[i].setEnabled(false);
        }

        if(!this.stopped && this.connected && hasCamera != 0) {
            if(!this.state.attached) {
                // A detached player marks every present control active but leaves all of them
                // disabled.
                for(i = 0; i < this.controls.length; ++i) {
                    if(this.controls[i] != null) this.controls[i].setState(Control.STATE_ACTIVE);
                }
            } else {
                if(this.playing) {
                    // Archive mode enables only the transport buttons in slots 10 to 15.
                    for(i = 10; i <= 15; ++i) {
                        if(this.controls[i] != null) {
                            this.controls[i].setEnabled(true);
                            this.controls[i].setState(Control.STATE_IDLE);
                        }
                    }
                } else {
                    if(this.state.controlAvailable && this.state.hasCurrentTelemetry()) {
                        // Slots 2, 3 and 4 to 9 are used without null checks, so these controls
                        // must exist whenever their condition holds.
                        this.controls[2].setEnabled(true);
                        this.controls[2].setState(Control.STATE_IDLE);
                        if(this.state.ptzMode) {
                            for(i = 4; i <= 9; ++i) {
                                this.controls[i].setEnabled(true);
                                this.controls[i].setState(Control.STATE_IDLE);
                            }
                        }
                    }

                    if(this.state.archiveAvailable && this.state.focused) {
                        this.controls[3].setEnabled(true);
                        this.controls[3].setState(Control.STATE_IDLE);
                    }

                    if(this.state.controlAvailable) {
                        for(i = 17; i < 33; ++i) {
                            if(this.controls[i] != null) {
                                this.controls[i].setState(Control.STATE_IDLE);
                                this.controls[i].setEnabled(true);
                            }
                        }
                    }
                }
            }

            // Slot 16 is enabled in both live and archive mode whenever the player is connected.
            if(this.controls[16] != null && this.connected) {
                this.controls[16].setState(Control.STATE_IDLE);
                this.controls[16].setEnabled(true);
            }

            this.controlPanel.validate();
        } else this.controlPanel.validate();

    }
    
    /**
     * Shows one frame and reports whether the worker loop should go on. At end of stream archive
     * playback stops, returning false, while live view reopens the stream. It makes at most three
     * attempts and gives up on the fourth.
     */
    private boolean tryReconnect() {
        try {
            this.showNextFrame();
        } catch (EOFException e) {
            if(this.playing) return false;
            byte attempts = 0;

            boolean retry;
            do {
                try {
                    ++attempts;
                    if(attempts == 4) {
                        ErrorLogger.log("to many reconnects: " + (attempts - 1));
                        return false;
                    }

                    ErrorLogger.log("reconnecting " + attempts + " times");
                    this.videoCanvas.reset();
                    this.openStream();
                    // An attempt counts as successful only when openStream produced a reader; a
                    // thrown EOFException, a subclass of IOException, also retries.
                    retry = this.reader == null;
                } catch (IOException e1) {
                    ErrorLogger.log(e1.toString());
                    retry = true;
                }
            } while(retry);

            return true;
        } catch (IOException e) {
            ErrorLogger.log(e.toString());
        }

        // Other I/O errors are logged and the loop continues with the same reader.
        return true;
    }
    
    /**
     * Worker body. With autoStart it first sends the pending command and, when no reader opens,
     * may fall back to the archive and end. It then shows frames until stopWorker replaces the
     * worker field or tryReconnect returns false.
     */
    public void run() {
        try {
            if(this.autoStart) {
                try {
                    this.requestCommand(this.pendingCommand, null);
                } catch (EOFException e) {
                    ErrorLogger.log(e);
                    this.closeStream();
                }

                if(this.reader == null) {
                    // The status code becomes part of the error key, e.g. code 105 shows the key
                    // err.105.
                    if(this.state.statusCode != ClientState.STATUS_OK) this.setError("err." + this.state.statusCode);

                    // no live stream: fall back to the archive
                    if(this.pendingCommand.equalsIgnoreCase("") && !this.playing && !this.state.disabled && this.state.statusCode == ClientState.STATUS_OK) {
                        if(this.state.archiveAvailable) {
                            this.state.shownTime = 0L;

                            try {
                                this.loadingFirst = true;
                                this.requestCommand("arc.enter", this.dateTimeFormat.format(new Date()));
                                this.playing = true;
                            } catch (EOFException e) {
                                ErrorLogger.log(e);
                                this.closeStream();
                            }

                            if(!this.tryReconnect()) {
                                this.playing = false;
                                this.state.attached = false;
                                this.setError("detachnnoarc");
                            }
                        } else this.setError("arc.deny");
                    }

                    this.dateField.setEnabled(this.playing);
                    this.updateControls();
                    this.videoCanvas.repaint();
                    return;
                }
            }

            this.dateField.setEnabled(this.playing);
            this.updateControls();
            this.videoCanvas.repaint();
            Thread current = Thread.currentThread();
            // The first frame is shown before the loop check, so a worker stopped immediately
            // still draws one frame.
            this.tryReconnect();

            while(this.worker == current && this.tryReconnect()) {
            }

            // a stopped worker leaves the worker and the reader to whoever stopped it
            if(this.worker == current) {
                this.worker = null;
                this.closeStream();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    /**
     * The reader field is nulled in the finally block, so even a failing close leaves no reader
     * behind and later calls see end of data.
     */
    protected void closeStream() {
        try {
            if(this.reader != null) {
                this.reader.close();
                this.reader = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            this.reader = null;
        }

    }
    
    /**
     * Blocks every control until the monitor delivers a password through setPassword.
     */
    public void lockPlayer() {
        this.stopped = true;
        this.monitor.requestPassword(this);
    }
    
    /**
     * Stores the password, added to all later requests, then unlocks, reloads the camera list and
     * restarts the live stream.
     */
    public void setPassword(String newPassword, long time) {
        this.password = newPassword;
        this.passwordTime = time;
        this.stopped = false;
        this.state.refreshCameras();
        this.restartStream();
        this.videoCanvas.repaint();
    }
    
    /**
     * Opens the archive at the given moment and shows that frame. A zero shownTime makes it draw
     * at once, and a missing archive shows the no-archive key.
     */
    public void jumpToTime(String command, Date date) {
        this.stopWorker();

        try {
            this.requestCommand(command, this.dateTimeFormat.format(date));
            this.state.shownTime = 0L;
            this.showNextFrame();
        } catch (EOFException e) {
            this.setError("err.noarc");
        } catch (IOException e) {
            ErrorLogger.log(e);
        }

    }
    
    /**
     * Ignores out-of-range indexes and the camera already shown; a real switch leaves PTZ mode and
     * restarts the stream on the new camera.
     */
    public void selectCamera(int index) {
        this.ready = true;
        if(index < this.state.getCameraIds().length && index >= 0 && this.state.currentIndex != index) {
            this.state.ptzMode = false;
            this.stopWorker();
            this.state.nameVisible = true;
            this.state.currentIndex = index;
            this.restartStream();
        }
    }
    
    /**
     * Sorts in place in ascending order with a bubble sort that stops after the first pass without
     * a swap; an empty array is left as it is.
     */
    void sortInts(int[] values) {
        int last = values.length;

        while(--last >= 0) {
            boolean swapped = false;

            for(int i = 0; i < last; ++i) {
                if(values[i] > values[i + 1]) {
                	int swap = values[i];
                    values[i] = values[i + 1];
                    values[i + 1] = swap;
                    swapped = true;
                }
            }

            if(!swapped) break;
        }

    }
    
    public void sendArmCommand() {
        // Requests the opposite of the current armed state for the current camera.
        this.sendArmTarget(!this.state.armed, "CAM", Integer.toString(this.state.getCameraIds()[this.state.currentIndex]));
    }
    
    private void sendArmState(boolean arm) {
        this.sendArmTarget(arm, "CAM", Integer.toString(this.state.getCameraIds()[this.state.currentIndex]));
    }
    
    private void sendZoneArm(boolean arm, String zoneId) {
        this.sendArmTarget(arm, "CAM_ZONE", zoneId);
    }
    
    /**
     * Every arm or disarm request is dropped when control is not available.
     */
    private void sendArmTarget(boolean arm, String target, String targetId) {
        if(this.state.controlAvailable) this.sendAction(target, targetId, arm?"ARM":"DISARM");
    }
    
    private void sendPtz(String direction) {
        // PTZ commands are sent only in PTZ mode, with control available and a telemetry id for
        // the current camera.
        if(this.state.hasCurrentTelemetry() && this.state.ptzMode && this.state.controlAvailable && this.state.getTelemetryIds()[this.state.currentIndex] != null) this.sendAction("PTZ", this.state.getTelemetryIds()[this.state.currentIndex], direction);
    }
    
    public void ptzUp() {
        this.sendPtz("UP");
    }
    
    public void ptzDown() {
        this.sendPtz("DOWN");
    }
    
    public void ptzLeft() {
        this.sendPtz("LEFT");
    }
    
    public void ptzRight() {
        this.sendPtz("RIGHT");
    }
    
    public void zoomIn() {
        this.sendPtz("ZOOM_IN");
    }
    
    public void zoomOut() {
        this.sendPtz("ZOOM_OUT");
    }
    
    public void toggleRecording() {
        if(this.state.controlAvailable) {
            // The command is chosen from the recording flag held in state, and the flag is not
            // changed here.
            if(this.state.recording) {
                this.lastCommand = "rec_stop";
                this.sendAction("CAM", "", "REC_STOP");
            } else {
                this.lastCommand = "rec";
                this.sendAction("CAM", "", "REC");
            }

        }
    }
    
    /**
     * In archive mode it returns to live view; otherwise it enters the archive only while
     * nameVisible is set.
     */
    public void togglePlayback() {
        if(this.state.archiveAvailable && this.playing) this.restartStream();
        else if(this.state.nameVisible && !this.playing) this.beginPlayback();
    }
    
    void onItemSelected(ItemEvent event) {
        try {
            // Enters the archive at the selected interval's start time on the day shown in the
            // date field.
            this.jumpToTime("arc.enter", this.dateTimeFormat.parse(this.dateField.getText() + " " + this.frameList.getSelectedItem()));
        } catch (ParseException e) {
            ErrorLogger.log(e);
            this.setError("err.date");
        }

    }
    
    void onEnterKey(KeyEvent event) {
        // Enter jumps to the last second of the typed day, so the archive opens at the latest
        // recording of that day.
        if(event.getKeyChar() == '\n') this.jumpToDate("arc.enter", this.dateField.getText() + " 23:59:59");

    }
    
    void onDateFocusLost(FocusEvent event) {
        // Leaving the field replaces an unsubmitted edit with the date of the current frame.
        if(this.state.frameDate != null) this.dateField.setText(this.dayFormat.format(this.state.frameDate));

    }

    /**
     * These static accessors give outside helpers access to private state and methods.
     */
    static void setReady(ArchivePlayer player, boolean value) {
        player.ready = value;
    }
    
    static boolean isReady(ArchivePlayer player) {
        return player.ready;
    }
    
    static void logErrorStatic(ArchivePlayer player, String key) {
        player.setError(key);
    }
    
    static void logStatusStatic(ArchivePlayer player, String text) {
        player.logStatus(text);
    }
    
    static void sendArmTargetStatic(ArchivePlayer player, boolean arm, String target, String targetId) {
        player.sendArmTarget(arm, target, targetId);
    }
    
    static void sendArmStateStatic(ArchivePlayer player, boolean arm) {
        player.sendArmState(arm);
    }
    
    static void sendZoneArmStatic(ArchivePlayer player, boolean arm, String zoneId) {
        player.sendZoneArm(arm, zoneId);
    }
    
    static ReplicateScaleFilter getScaleFilter(ArchivePlayer player) {
        return player.scaleFilter;
    }
    
    static void setScaleFilter(ArchivePlayer player, ReplicateScaleFilter filter) {
        player.scaleFilter = filter;
    }
    
    static FilteredImageSource getFilteredSource(ArchivePlayer player) {
        return player.filteredSource;
    }
    
    static void setFilteredSource(ArchivePlayer player, FilteredImageSource source) {
        player.filteredSource = source;
    }
}
