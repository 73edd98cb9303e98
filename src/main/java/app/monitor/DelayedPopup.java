/*
 * Popup menu whose show returns at once and opens the menu from a new thread, which first polls
 * every 10 ms until the lock has been released by unlock.
 */
package app.monitor;

import java.awt.Component;
import java.awt.PopupMenu;

public class DelayedPopup extends PopupMenu implements Runnable {

	boolean visible = false;
	Boolean lock = Boolean.FALSE;
	Component anchor = null;
	int anchorX = 0;
	int anchorY = 0;

	public boolean isOpen() {
		return visible;
	}

	public void lock() {
		synchronized (this) {
			lock = Boolean.TRUE;
		}
	}

	public void unlock() {
		synchronized (this) {
			lock = Boolean.FALSE;
		}
	}

	public boolean isLocked() {
		synchronized (this) {
			return lock.booleanValue();
		}
	}

	// Shows the popup on a separate thread once it is no longer locked
	public void show(Component component, int x, int y) {
		// Ignored while a worker thread is inside the inherited show, where visible stays true.
		if (visible) {
			return;
		}
		// Kept in fields because run takes no arguments.
		anchor = component;
		anchorX = x;
		anchorY = y;
		new Thread(this, "U popup").start();
	}

	public void run() {
		while (isLocked()) {
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
			}
		}
		visible = true;
		super.show(anchor, anchorX, anchorY);
		visible = false;
	}
}
