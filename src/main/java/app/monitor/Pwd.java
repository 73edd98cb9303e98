/*
 * Password prompt window plus the background loop that hands entered passwords to players. Players
 * call enqueue, and run, on its own thread, compares each waiting player's passwordTime with
 * lastTime. A player stamped before the last entry receives the password through setPassword; one
 * stamped equal to it opens the dialog. submit stores the text in ClientState, stamps lastTime,
 * reloads the server configuration and wakes the loop. pendingChannels serves as both the queue
 * and the lock for wait and notify.
 */
package app.monitor;

import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.InputEvent;
import java.util.Vector;
import java.util.zip.CRC32;
import cc.utils.ErrorLogger;

public class Pwd extends Frame implements Runnable {
	/**
	 * Number of empty polls before the loop switches from yielding to timed waits.
	 */
	public static final int IDLE_LIMIT = 100;

	TextField passwordField = new TextField();
	Button okButton = new Button();
	Label promptLabel = new Label();
	GridBagLayout layout = new GridBagLayout();
	Monitor monitor = null;
	Color foregroundColor;
	Color backgroundColor;
	Font font;
	boolean running = true;
	Vector pendingChannels = new Vector();
	/**
	 * Time of the last submit; it starts at 0, so a player whose passwordTime equals 0 opens the
	 * dialog.
	 */
	long lastTime;
	String password = "";
	CRC32 crc = new CRC32();

	public void run() {
		// Players taken from pendingChannels are gathered here and served after the lock is
		// released, so setPassword never runs while pendingChannels is held.
		Vector queue = new Vector();
		int idleCycles = 0;
		try {
			while (running) {
				synchronized (pendingChannels) {
					if (pendingChannels.size() > 0) {
						idleCycles = 0;

						// players that asked before the last entry get that password; others trigger the dialog
						for (int i=0;i<pendingChannels.size();i++) {
							ArchivePlayer player = (ArchivePlayer) pendingChannels.elementAt(i);
							if (player != null) {
								// For example, a player stamped 1000 with lastTime 2000 is
								// dequeued and receives the new password.
								if (player.passwordTime < lastTime) {
									pendingChannels.removeElementAt(i);
									queue.addElement(player);
								} else if (player.passwordTime == lastTime) {
									if (!isVisible()) {
										monitor.passwordVerified=true;
										passwordField.setText("");
										monitor.controlBar.updateButtons();
										// Centers the 270 by 150 window: half the screen width
										// minus 135 and half the height minus 75.
										setLocation((int) ((getToolkit().getScreenSize().width / 2) - 135.0), (int) ((getToolkit().getScreenSize().height / 2) - 75.0));
										setSize(270, 150);
										setResizable(false);
										setVisible(true);
										toFront();
									}
								}
							}
						}
					} else {
						// After 100 empty polls the thread waits up to 10 seconds per pass unless
						// the dialog is open; enqueue and submit notify to end the wait early.
						if (idleCycles == IDLE_LIMIT) {
							if (!isVisible()) pendingChannels.wait(10000);
						} else idleCycles++;
						Thread.yield();
					}
				}
				if (queue.size() > 0) {
					for (int i=0;i<queue.size();i++) {
						ArchivePlayer player = (ArchivePlayer) queue.elementAt(i);
						if (player != null) player.setPassword(password, lastTime);
					}
					queue.removeAllElements();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a player once; a null argument only notifies, which Monitor.stop uses to wake the loop.
	 */
	public void enqueue(ArchivePlayer player) {
		synchronized (pendingChannels) {
			if (player != null && !pendingChannels.contains(player)) pendingChannels.addElement(player);
			pendingChannels.notify();
		}
	}

	public Pwd(final Monitor monitor, final Color background, final Color foreground, final Font font) {
		this.monitor = monitor;
		backgroundColor = background;
		foregroundColor = foreground;
		this.font = font;
		try {
			initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		addWindowListener(new DialogFocusListener(this));
	}

	private void initComponents() throws Exception {
		setBackground(backgroundColor);
		setForeground(foregroundColor);
		setFont(font);
		setTitle(monitor.translate("pwd.title"));
		setLayout(layout);
		okButton.setBackground(backgroundColor);
		okButton.setForeground(foregroundColor);
		okButton.setFont(font);
		okButton.setLabel("    Ok    ");
		okButton.addMouseListener(new DialogClickListener(this));
		passwordField.addKeyListener(new EnterKeyListener(this));
		passwordField.setEchoChar('*');
		passwordField.setText("");
		passwordField.setBackground(backgroundColor);
		passwordField.setForeground(foregroundColor);
		passwordField.setFont(font);
		promptLabel.setText(monitor.translate("pwd.enter"));
		passwordField.setBackground(backgroundColor);
		passwordField.setForeground(foregroundColor);
		passwordField.setFont(font);
		add(promptLabel, ErrorLogger.constraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
		add(passwordField, ErrorLogger.constraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));
		add(okButton, ErrorLogger.constraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
	}

	/**
	 * Saves the password globally, then stamps lastTime so waiting players now count as older and
	 * receive it on the next loop pass; the forced config reload then uses the new password. The
	 * window is hidden and disposed, and the notify at the end wakes the loop.
	 */
	void submit(final InputEvent event) {
		password = passwordField.getText();
		ClientState.password = password;

		lastTime = System.currentTimeMillis();
		monitor.loadConfig(true);
		setVisible(false);
		monitor.passwordVerified=false;
		monitor.controlBar.updateButtons();
		dispose();
		monitor.requestPassword((ArchivePlayer)null);
		synchronized (pendingChannels) {
			pendingChannels.notify();
		}
	}
}
