/*
 * Abstract state for one viewer. It holds connection settings in static fields shared by all
 * instances, along with per-viewer camera lists, selection, frame details, status, flags and a
 * table of zones keyed by tag. Subclasses supply refreshCameras, which each camera getter runs
 * before returning its array, and command handling. Status codes are STATUS_OK plus small offsets.
 */
package app.monitor;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

abstract class ClientState
{
    public static final int MODE_OFF = 0;
    public static final int MODE_ON = 1;
    public static final int DEFAULT_TIMEOUT = 90;
    public static final int STATUS_OK = 100;
    /**
     * Error codes run from 101 to 106. Callers log them as "err." plus the code, for example
     * "err.102" for a password error.
     */
    public static final int ERR_CONNECTION = STATUS_OK + 1;
    public static final int ERR_PASSWORD = STATUS_OK + 2;
    public static final int ERR_ARCHIVE = STATUS_OK + 3;
    public static final int ERR_TIMEOUT = STATUS_OK + 4;
    public static final int ERR_UNKNOWN = STATUS_OK + 5;
    public static final int ERR_OVERFLOW = STATUS_OK + 6;
    public static final String VERSION = "4.6.2.0";
    /**
     * Static, so every instance shares and changes the same connection values.
     */
    public static String protocol;
    public static String serverAddress;
    public static int port;
    public static String urlPath;
    protected static String password;
    public static boolean showFps = false;
    public static boolean showFrameSize = false;

    boolean focused = false;
    String sessionId = null;
    String statusMessage = "";
    int statusCode = STATUS_OK;
    protected int[] cameraIds = null;
    protected String[] cameraNames = null;
    protected String[] telemetryIds = null;
    String[] intervals = null;

    /**
     * -1 means no default index; getActiveCameraId then returns selectedId.
     */
    int defaultIndex = -1;
    private int selectedId = 0;
    int currentIndex = -1;
    boolean scaled = true;
    boolean ptzMode = false;
    int frameWidth = 0;
    int frameHeight = 0;
    int color = 0;
    int offsetY = 0;
    int folderType = 0;
    String fileName = "";
    int frameLength = 0;
    long previousFrameTime = 0;
    long shownTime;
    long frameTime = 0;
    int frameId = 0;
    int frameCount = 0;
    Date frameDate = new Date();
    MessageState command = new MessageState();
    protected boolean recording = false;
    protected boolean motionActive = false;
    protected boolean armed = false;
    /**
     * Volatile, so a write from one thread is seen by other threads reading these flags.
     */
    protected volatile boolean attached = true;
    protected volatile boolean disabled = false;
    boolean nameVisible = true;
    volatile boolean archiveAvailable = false;
    volatile boolean controlAvailable = false;
    volatile int pendingRequests = 0;
    /**
     * Maps zone tag to StreamOptions. addZone with an existing tag replaces that zone.
     */
    Hashtable zones = new Hashtable();

    public abstract void refreshCameras();

    /**
     * Each getter refreshes first, so the returned array may be a new one if the configuration was
     * reloaded.
     */
    public int[] getCameraIds()
    {
        refreshCameras();
        return cameraIds;
    }

    public String[] getCameraNames()
    {
        refreshCameras();
        return cameraNames;
    }

    public String[] getTelemetryIds()
    {
        refreshCameras();
        return telemetryIds;
    }

    public boolean isDetached()
    {
        return !attached;
    }

    public boolean hasCurrentTelemetry()
    {
        // False when there is no telemetry array. Otherwise currentIndex must be a valid index
        // into it.
        return telemetryIds == null ? false : telemetryIds[currentIndex] != null;
    }

    public void setSelectedId(int id)
    {
        selectedId = id;
    }

    public int getActiveCameraId()
    {
        // With defaultIndex 2 and ids {3, 5, 8} this gives 8. With defaultIndex -1 it gives
        // whatever setSelectedId stored.
        return defaultIndex != -1 ? cameraIds[defaultIndex] : selectedId;
    }

    public abstract boolean isCommandAccepted();

    public abstract boolean handleCommand(String command);

    int zoneCount()
    {
        return zones.size();
    }

    StreamOptions getZone(String tag)
    {
        // Returns null for a tag that was never added.
        return zones.containsKey(tag) ? (StreamOptions) zones.get(tag) : null;
    }

    void clearZones()
    {
        zones.clear();
    }

    void addZone(StreamOptions zone)
    {
        zones.put(zone.tag, zone);
    }

    /**
     * Checks the alarmed flag, which setup fills from "alarmed" and which md_start and md_stop
     * change.
     */
    boolean hasAlarmedZone()
    {
        Enumeration<StreamOptions> e = zones.elements();
        while (e.hasMoreElements())
        {
            StreamOptions ctl = e.nextElement();
            if (ctl.alarmed)
                return true;
        }
        return false;
    }

    boolean checkAlarmedZones()
    {
        // Returns true at the first alarmed zone found; an empty table gives false.
        Enumeration<StreamOptions> e = zones.elements();
        while (e.hasMoreElements())
        {
            StreamOptions ctl = e.nextElement();
            if (ctl.alarmed)
                return true;
        }
        return false;
    }
}
