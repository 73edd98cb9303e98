/*
 * Transport strip of five image buttons (prev, play, pause, stop, next) kept in the owner's
 * controls slots 11 to 15 and double-buffered through an offscreen image. The constructor
 * registers this panel as each control's callback. onControlEvent shows a hovered control's label
 * on the owner's error line, then repaints.
 */
package app.monitor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import cc.control.Control;
import cc.control.ControlCallback;
import cc.control.ImageControl;

class TransportPanel extends Panel implements ControlCallback {
	protected Image bufferImage, backgroundImage, offscreenImage;
	protected Graphics offscreenGraphics;
	private final ArchivePlayer owner;
	
	public TransportPanel(final ArchivePlayer owner) {
		this.owner = owner;
		bufferImage = backgroundImage = offscreenImage = null;
		offscreenGraphics = null;
		owner.controls[15] = new ImageControl(15, "next", this, this, owner.buttonImages[15], owner.controller, 0);
		owner.controls[13] = new ImageControl(13, "stop", this, this, owner.buttonImages[13], owner.controller, 0);
		owner.controls[14] = new ImageControl(14, "pause", this, this, owner.buttonImages[14], owner.controller, 0);
		owner.controls[12] = new ImageControl(12, "play", this, this, owner.buttonImages[12], owner.controller, 0);
		owner.controls[11] = new ImageControl(11, "prev", this, this, owner.buttonImages[11], owner.controller, 0);
	}

	public void doLayout() {
		super.doLayout();
		// Dropping the buffer after each layout makes paint rebuild it at the new size.
		offscreenImage = null;
	}

	/**
	 * Creates the buffer lazily at the current size, drawing the background 24 pixels high, then
	 * paints the controls into it and copies it to the screen; at zero width or height no buffer
	 * is created.
	 */
	public void paint(Graphics g) {
		if(offscreenImage == null){
			int width = getSize().width;
			int height = getSize().height;
			if(width != 0 && height != 0) {
				offscreenImage = createImage(width, height);
				offscreenGraphics = offscreenImage.getGraphics();
				offscreenGraphics.drawImage(backgroundImage, 0, 0, width, 24, this);
			}
		}

		// Each control is re-enabled on every paint, so a disabled state does not survive a
		// repaint.
		for (int i=11;i <= 15;i++) if (owner.controls[i] != null) {
			owner.controls[i].setEnabled(true);
			owner.controls[i].paint(offscreenGraphics);
		}

		g.drawImage(offscreenImage, 0, 0, Color.black, this);
	}

	/**
	 * Width 200; height follows the buffer once it exists, otherwise 52.
	 */
	public Dimension getMinimumSize() {
		if(offscreenImage != null) return new Dimension(200, offscreenImage.getHeight(this));
		else return new Dimension(200, 52);
	}

	public Dimension minimumSize() {
		return getMinimumSize();
	}

	public void onControlEvent(final Control control) {
		if (control.hasState(Control.STATE_HOVER)) ArchivePlayer.logErrorStatic(owner, control.getLabel());
		else if (owner.lastError.equals(control.getLabel())) ArchivePlayer.logErrorStatic(owner, "name");
		repaint();
	}
}
