/*
 * Applet hosting a grid of archive players, a shared toolbar and a password dialog. init reads
 * applet parameters into the static ClientState connection fields and fetches the server
 * configuration. It then starts the password thread, builds the toolbar above the channel panel
 * and applies the default layout. Each layout code maps to a channel count and a column count.
 * applyLayout and selectChannel stop players beyond that count, re-add the first slots to
 * channelPanel, and start or retarget those players. Parameters come from applet tags or a
 * PropertyTable, falling back to defaults.
 */
package app.monitor;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;
import cc.utils.ErrorLogger;

public class Monitor extends Applet {
	public static Font defaultFont = new Font("SansSerif", Font.PLAIN,11);
	public static Color backgroundColor = new Color(136, 152, 183);
	public static Color foregroundColor = Color.black;

	/**
	 * Layout codes 0 to 3 give 1, 4, 6 and 9 channels (mapLayoutCount) and 1, 2, 0 and 3 columns
	 * (mapLayoutColumns); 0 columns selects the one-large-five-small arrangement.
	 */
	public static final int LAYOUT_0=0;
	public static final int LAYOUT_1=1;
	public static final int LAYOUT_2=2;
	public static final int LAYOUT_3=3;

	private Thread updateThread = null;
	private String statusText = "";
	private String noteText = "";
	private boolean loaded = false;
	private Pwd passwordDialog = null;

	/**
	 * Set by Pwd.run when it shows the dialog and cleared by Pwd.submit, each time followed by
	 * controlBar.updateButtons.
	 */
	public boolean passwordVerified = false;
	/**
	 * Cached server configuration; loadConfig fills it once and fetches again only when forced.
	 */
	private PropertyTable config = null;
	/**
	 * When true, getParameter2 reads JVM system properties instead of applet parameters.
	 */
	private boolean appletParamsOnly = false;

	GridBagLayout mainLayout = new GridBagLayout();
	GridLayout channelGridLayout = new GridLayout(1, 1, 2, 2);
	/**
	 * Message table loaded from the "messages" applet parameter; translate looks keys up here.
	 */
	PropertyTable serverParams = new PropertyTable();

	ToolbarPanel controlBar;
	GridLayout unusedLayout = new GridLayout();
	Panel channelPanel = new Panel();

	/**
	 * One player per display slot; slot order decides position in the layout and which players
	 * stay running.
	 */
	Vector channels = new Vector(9);
	/**
	 * Images from loadImage keyed by resource name, so a successfully loaded resource is read and
	 * decoded once.
	 */
	Hashtable imageCache = new Hashtable();

	/**
	 * A null requester is ignored here, whereas stop calls enqueue with null directly to wake the
	 * password thread.
	 */
	synchronized void requestPassword(ArchivePlayer requester) {
		if (requester != null) passwordDialog.enqueue(requester);
	}

	/**
	 * Returns the translated text for a key, or the key itself when the messages table lacks it.
	 */
	public String translate(final String value) {
		return serverParams.containsKey(value) ? serverParams.getValue(value) : value;
	}

	public PropertyTable getConfig() {
		return loadConfig(false);
	}

	public synchronized PropertyTable loadConfig(final boolean force) {
		if (config != null && !force) return config;
		// Clearing the cache is what makes the null check below fetch again on a forced reload.
		if (force) config = null;
		if (config == null) {
			URLConnection connection;
			try {
				connection = new URL(new StringBuffer(ClientState.protocol).append("://").append(ClientState.serverAddress).append(':').append(ClientState.port).append(ClientState.urlPath).append("config.properties").append("?version=").append(ClientState.VERSION).append("&password=").append(ClientState.password == null ? "" : ClientState.password).toString()).openConnection();
				connection.setDoInput(true);
				// Disables cached responses so a forced reload after a new password reaches the
				// server.
				connection.setUseCaches(false);
				connection.setRequestProperty("User-Agent", "javaapplet");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				final InputStream stream = connection.getInputStream();
				try {
					config = new PropertyTable();
					config.load(stream);
				} finally {
					stream.close();
				}
			} catch (Exception exception) {
				config = new PropertyTable();
				exception.printStackTrace();
			}
		}

		return config;
	}

	/**
	 * Returns the named value or the default, reading system properties when appletParamsOnly is
	 * set and applet parameters otherwise.
	 */
	public String getParameter2(final String name, final String defaultValue) {
        return appletParamsOnly ? System.getProperty(name, defaultValue) : (getParameter(name) != null ? getParameter(name) : defaultValue);
	}

	/**
	 * Strips the query and file name from a URL path but keeps the trailing slash:
	 * "/cam/index.html?x=1" loses "?x=1", then cuts after the last '/' to give "/cam/"; a path
	 * already ending in '/' is returned as is.
	 */
	private static String getBasePath(URL url) {
        String file = url.getFile();
        String result = null;
        if (file != null) {
           int index = file.lastIndexOf('?');
           if (index != -1)
              result = file.substring(0, index);
           else result = file;
        }

        if (!(result.endsWith("/"))) {
            result = result.substring(0, result.lastIndexOf('/') + 1);
        }

        return result;
     }

	/**
	 * Disconnects and hides each connected player, empties the slot vector, ends the password
	 * thread and removes all components.
	 */
	public void stop() {
		for (int i=0;i<channels.size();i++) 
			if (channels.elementAt(i) != null && ((ArchivePlayer)channels.elementAt(i)).connected) {
				((ArchivePlayer)channels.elementAt(i)).disconnect();
				((ArchivePlayer)channels.elementAt(i)).setVisible(false);
			}

		channels.removeAllElements();
		// Clearing running and then enqueueing null (which only notifies) wakes the password
		// thread from its wait so its loop sees running false and exits.
		passwordDialog.running = false;
		passwordDialog.enqueue((ArchivePlayer) null);
		removeAll();
		System.gc();
	}

	/**
	 * Order matters: the messages table loads first so translate works when Pwd and the toolbar
	 * build their labels, and the ClientState fields are set before getConfig builds its URL. Any
	 * exception is printed and leaves the applet partly built.
	 */
	public void init() {
		try {
			try {
				serverParams.load(new StringReader(getStringParam("messages", null, true, "")));
			} catch (IOException e1) {
				setStatus("Error");
			}
			System.out.println("WebServer client (java version) build 4.6.2.0");
			System.out.println("Copyright " + '®' + " 2003-2005");
			// With url.protocol.from set to "url" (the default) the code base's protocol is used;
			// otherwise url.protocol, defaulting to http.
			ClientState.protocol = "url".equalsIgnoreCase(getStringParam("url.protocol.from", null, true, "url")) ? getCodeBase().getProtocol() : getStringParam("url.protocol", null, true, "http");
			ClientState.serverAddress = getCodeBase().getHost();
			// The port parameter is used only when port.from is "html"; otherwise the code base
			// port applies, with -1 (no port in the URL) mapped to 80.
			ClientState.port = "html".equalsIgnoreCase(getStringParam("port.from", config, true, "url")) ? getIntParam("port", config, true, 80) : (getCodeBase().getPort() == -1) ? 80 : getCodeBase().getPort();
			// With url.path.from set to "url" the code base directory comes from getBasePath;
			// otherwise url.path, defaulting to "/".
			ClientState.urlPath = "url".equalsIgnoreCase(getStringParam("url.path.from", null, true, "url")) ? getBasePath(getCodeBase()) : getStringParam("url.path", null, true, "/");
			ClientState.showFps = getBooleanParam("fs.fps", null, true, false);
			ClientState.showFrameSize = getBooleanParam("fs.size",null, true, false);
			getConfig();
			passwordDialog = new Pwd(Monitor.this, Monitor.backgroundColor, Monitor.foregroundColor, Monitor.defaultFont);
			passwordDialog.setVisible(false);
			// The password loop gets its own low-priority thread, started before any player exists
			// so requests can queue from the first connection.
			updateThread = new Thread(passwordDialog, "U pwd");
			updateThread.setPriority(Thread.MIN_PRIORITY);
			updateThread.start();

			controlBar = new ToolbarPanel(Monitor.this, Monitor.this, getBooleanParam("layout.available", null, true, false));
			controlBar.setBackground(Color.red);
			setLayout(mainLayout);
			channelPanel.setLayout(channelGridLayout);
			setBackground(Color.white);
			channelPanel.setBackground(Color.black);
			add(controlBar, ErrorLogger.constraints(0, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
			add(channelPanel, ErrorLogger.constraints(0, 1, 1, 1, 1.0D, 1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
			controlBar.setLayout(new GridBagLayout());

			controlBar.setVisible(getBooleanParam("top.visible", null, true, true));
			
			// Nine empty slots, the largest layout; layoutChannels creates players in them on
			// demand.
			for (int i=0;i<9;i++) channels.addElement(null);

			// Out-of-range layout.default values are clamped to 0..3, e.g. 7 becomes 3 (nine
			// channels).
			int layout = getIntParam("layout.default", null, true, LAYOUT_0);

			if (layout > LAYOUT_3) layout=LAYOUT_3;
			if (layout < LAYOUT_0) layout=LAYOUT_0;

			applyLayout(layout);
		} catch (Exception ex) { 
			ex.printStackTrace();
		}
	}

	/**
	 * Only connected players are disconnected and hidden; null slots and unconnected players are
	 * skipped.
	 */
	void hideChannel(final ArchivePlayer player) {
		if (player != null && player.connected) {
			player.disconnect();
			player.setVisible(false);
		}
	}

	/**
	 * The index passed is the layout's channel count, so this stops every player outside the
	 * layout.
	 */
	void stopChannelsFrom(final int index) {
		for (int i=index;i< channels.size();i++) hideChannel((ArchivePlayer)channels.elementAt(i));
		System.gc();
	}

	/**
	 * Rebuilds channelPanel from the first max slots, creating missing players. When indexes is
	 * true each slot's defaultIndex becomes its position, so slot i shows camera i. columns > 0
	 * gives a columns-by-columns grid; 0 gives the six-view arrangement, which reads slots 0 to 5.
	 * Afterwards unconnected players start at their default camera and connected ones switch to
	 * it.
	 */
	void layoutChannels(final int max, final int columns, final boolean indexes) {
		int i;
		channelPanel.setVisible(false);
		channelPanel.removeAll();

		int index = 0;
		for (i = 0;i < max;i++) {
			ArchivePlayer player = (ArchivePlayer)channels.elementAt(i);

			if (player == null) {
				channels.setElementAt(player = new ArchivePlayer(Monitor.this), i);
			}

			if (player != null) {
				player.setVisible(true);
				if (indexes) player.state.defaultIndex=index++;
				channelPanel.add(player);
			}
		}

		if (columns > 0) {
			channelPanel.setLayout(channelGridLayout);
			channelGridLayout.setColumns(columns);
			// Rows equal columns, so the 4-channel layout gets a 2x2 grid and the 9-channel layout
			// a 3x3 grid.
			channelGridLayout.setRows(columns);
			// Adding a component already in the panel moves it instead of duplicating it, so this
			// pass re-adds the same players in slot order.
			for (i=0;i<max;i++) if (channels.elementAt(i) != null) channelPanel.add((ArchivePlayer) channels.elementAt(i));
		} else {
			// one large view with five small views around its right and bottom edges
			channelPanel.setLayout(new GridBagLayout());
			channelPanel.add((ArchivePlayer) channels.elementAt(0), ErrorLogger.constraints(0, 0, 2, 2, .66d, .66d, 10, 1, new Insets(0, 0, 1, 1), 0, 0));
			channelPanel.add((ArchivePlayer) channels.elementAt(1), ErrorLogger.constraints(2, 0, 1, 1, .34d, .34d, 10, 1, new Insets(0, 1, 1, 0), 0, 0));
			channelPanel.add((ArchivePlayer) channels.elementAt(2), ErrorLogger.constraints(2, 1, 1, 1, .34d, .34d, 10, 1, new Insets(1, 1, 1, 0), 0, 0));
			channelPanel.add((ArchivePlayer) channels.elementAt(3), ErrorLogger.constraints(2, 2, 1, 1, .34d, .34d, 10, 1, new Insets(1, 1, 0, 0), 0, 0));
			channelPanel.add((ArchivePlayer) channels.elementAt(4), ErrorLogger.constraints(1, 2, 1, 1, .34d, .34d, 10, 1, new Insets(1, 1, 0, 1), 0, 0));
			channelPanel.add((ArchivePlayer) channels.elementAt(5), ErrorLogger.constraints(0, 2, 1, 1, .34d, .34d, 10, 1, new Insets(1, 0, 0, 1), 0, 0));
		}

		channelPanel.setVisible(true);

		for (i = 0;i < max;i++) {
			ArchivePlayer player = (ArchivePlayer)channels.elementAt(i);
			if (player != null) {
				try {
					if (!player.connected) {
						if (player.state.currentIndex != player.state.defaultIndex) {
							player.state.currentIndex = player.state.defaultIndex;
						}
						player.startPlayback();
					} else if (player.state.currentIndex != player.state.defaultIndex) {
						player.selectCamera(player.state.defaultIndex);
					}
				} catch (Exception ex) { ex.printStackTrace(); }
			}
		}
	}

	/**
	 * Shows camera code in player's view. If another slot already shows that camera, the two
	 * players trade slots and the layout is rebuilt without resetting default indexes. For
	 * example, with four slots showing cameras 0 to 3, choosing camera 2 in slot 0 swaps slots 0
	 * and 2. If player itself already shows the camera nothing happens; if no slot shows it,
	 * player just switches camera.
	 */
	synchronized void selectChannel(final int code, final ArchivePlayer player) {
		int layoutChannels = mapLayoutCount(controlBar.activeButton);
		for (int i=0;i<channels.size();i++) {
			if (channels.elementAt(i) != null) {				
				ArchivePlayer currentPlayer = (ArchivePlayer) channels.elementAt(i);
				if (currentPlayer.state.currentIndex == code) {
					if (currentPlayer != player) {
						int index = channels.indexOf(player);
						channels.setElementAt(player, i);
						channels.setElementAt(currentPlayer, index);
						// The count comes from the toolbar's active button; a player swapped
						// beyond that count is stopped.
						stopChannelsFrom(layoutChannels);
						layoutChannels(layoutChannels, mapLayoutColumns(controlBar.activeButton), false);
						validate();
						repaint();
						System.runFinalization();
						System.gc();
						System.gc();
						System.gc();
						System.gc();
						System.gc();
					}
					return;
				}
			}
		}
		player.selectCamera(code);
	}

	/**
	 * LAYOUT_2 and unknown codes give 0 columns, which layoutChannels treats as the six-view
	 * arrangement.
	 */
	int mapLayoutColumns(final int val) {
		switch (val) {
			case LAYOUT_0: return 1;
			case LAYOUT_1: return 2;
			case LAYOUT_3: return 3;
		}

		return 0;
	}

	int mapLayoutCount(final int val) {
		switch (val) {
			case LAYOUT_0: return 1;
			case LAYOUT_1: return 4;
			case LAYOUT_2: return 6;
			case LAYOUT_3: return 9;
		}

		return 0;
	}

	/**
	 * Records the code as the toolbar's active button, which selectChannel reads back, then stops
	 * players outside the new count and rebuilds the panel with default camera indexes reset.
	 */
	void applyLayout(final int val) {
		controlBar.activeButton=val;
		int layoutChannels = mapLayoutCount(val);
		int layoutColumns = mapLayoutColumns(val);

		stopChannelsFrom(layoutChannels);
		layoutChannels(layoutChannels, layoutColumns, true);
		validate();
		repaint();
		System.runFinalization();
		System.gc();
	}

	/**
	 * Both setters store text and repaint the toolbar; the static getters at the end expose the
	 * stored text.
	 */
	public void setStatus(final String status) {
		statusText = status;
		controlBar.repaint();
	}

	public void setNote(final String note) {
		noteText = note;
		controlBar.repaint();
	}

	/**
	 * Only a case-insensitive "true" yields true; any other present value yields false, and an
	 * absent one the default. The applet flag picks the applet tag over the table.
	 */
	public boolean getBooleanParam(final String name, final PropertyTable table, final boolean applet, final boolean defaultValue) {
		boolean value = defaultValue;
		if (applet) {
			String tmpValue = getParameter(name);
			if (tmpValue != null) value = "true".equalsIgnoreCase(tmpValue);
		} else {
			String tmpValue = table.getValue(name);
			if (tmpValue != null) value = "true".equalsIgnoreCase(tmpValue);
		}

		return value;
	}

	/**
	 * A non-numeric value is logged and the default kept, e.g. port="8o" leaves 80.
	 */
	public int getIntParam(final String name, final PropertyTable table, final boolean applet, final int defaultValue) {
		int result = defaultValue;
		if (applet) {
			final String parameter = getParameter(name);
			if (parameter != null) {
				try {
					result = Integer.parseInt(parameter);
				} catch (NumberFormatException nfe) { ErrorLogger.log("Number format error in HTML parameters: '" + name + "'"); }
			}
		} else {
			final String s = table.getValue(name);
			if (s != null) {
				try {
					result = Integer.parseInt(s);
				} catch(NumberFormatException nfe) {	ErrorLogger.log("Number format error in Server parameters: '" + name + "'"); }
			}
		}

		return result;
	}

	/**
	 * Applet values fall back to the default only when the parameter is absent.
	 */
	public String getStringParam(final String name, final PropertyTable table, final boolean applet, final String defaultValue) {

		String result;

		if (applet) {
			result = getParameter(name);
			if (result == null) result = defaultValue;
		} else result = table.getValueOrDefault(name, defaultValue);

		return result;
	}

	/**
	 * Reads a classpath resource fully, decodes it and blocks on MediaTracker until loading ends,
	 * then caches it. On failure it prints the trace, returns null and caches nothing, so the next
	 * call tries again.
	 */
	public Image loadImage(final String name) {
		if (imageCache.containsKey(name)) {
			return (Image) imageCache.get(name);
		}

		Image image = null;

		try {
			MediaTracker tracker = new MediaTracker(this);
			InputStream stream = getClass().getResourceAsStream(name);
			BufferedInputStream is = new BufferedInputStream(stream);
			byte imagedata[] = is.readAllBytes();
			is.close();
			image = Toolkit.getDefaultToolkit().createImage(imagedata);
			tracker.addImage(image, 0);
			tracker.waitForID(0);
			imageCache.put(name, image);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return image;
	}

	/**
	 * Copies the width-by-height region starting at (left, top) into a new offscreen image, e.g.
	 * left 24 and width 24 take source columns 24 to 48.
	 */
	public Image cropImage(final Image image, final int left, final int top, final int width, final int height) {
		Image result = createImage(width, height);
		result.getGraphics().drawImage(image, 0, 0, width, height, left, top, left + width, top + height, this);

		return result;
	}

	static String getStatusText(final Monitor value) {
		return value.statusText;
	}

	static String getNoteText(final Monitor value) {
		return value.noteText;
	}
}
