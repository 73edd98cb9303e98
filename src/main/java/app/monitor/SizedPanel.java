/*
 * Panel that reports a fixed 240 by 180 size as both its minimum and preferred size, through the
 * older AWT sizing methods.
 */
package app.monitor;

import java.awt.Dimension;
import java.awt.Panel;

class SizedPanel extends Panel {
	private final Monitor monitor;

	SizedPanel(final Monitor monitor) {
		this.monitor = monitor;
	}

	public java.awt.Dimension minimumSize() {
		return new Dimension(240, 180);
	}

	public java.awt.Dimension preferredSize() {
		return new Dimension(240, 180);
	}
}
