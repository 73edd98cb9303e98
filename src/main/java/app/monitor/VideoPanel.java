/*
 * AWT panel that draws an ArchivePlayer's frames under an overlay of title, status border and
 * image controls, working on buffers and image objects held by the player. prepare sizes the pixel
 * array and raw frame buffer from the frame size; buildImage, reached through the static rebuild,
 * wraps the pixels in an animated MemoryImageSource, optionally scaled, and draws it into an
 * off-screen image; paint decorates that image and copies it to the screen. layoutDone and
 * imageReady order these steps, and reset clears both along with the player's image objects.
 */
package app.monitor;

import cc.control.Control;
import cc.control.ControlCallback;
import cc.control.ImageControl;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.image.AreaAveragingScaleFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.MemoryImageSource;
import java.text.DecimalFormat;
import java.text.NumberFormat;

class VideoPanel extends Panel implements ControlCallback {

	/**
	 * Only the two slots are created here; paint uses slot 0 when the state is disabled, else slot
	 * 1.
	 */
	protected Image[] statusIcons;
	private boolean imageReady;
	private boolean layoutDone;
	/**
	 * Bright shades colour the title text and dim ones its one-pixel shadow; paint recomputes
	 * textColor and shadowColor each time.
	 */
	Color activeBright;
	Color activeDim;
	Color alertBright;
	Color alertDim;
	Color okBright;
	Color okDim;
	Color background;
	Color textColor;
	Color shadowColor;
	NumberFormat fpsFormat;
	private final ArchivePlayer display;

	public Dimension getMinimumSize() {
		return (new Dimension(200, 150));
	}

	public Dimension minimumSize() {
		return (getMinimumSize());
	}

	public synchronized void reset() {
		layoutDone = false;
		imageReady = false;
		display.state.frameWidth = 0;
		display.state.frameHeight = 0;
		display.pixels = null;
		display.imageSource = null;
		display.bufferImage = null;
		display.graphics = null;
		display.image = null;
	}

	/**
	 * Returns false while the frame size is unknown, otherwise true when the image still has to be
	 * built; with layout done and doLayout false it skips straight to that answer.
	 */
	public synchronized boolean prepare(boolean doLayout) {
		if ((doLayout) || (!layoutDone)) {
			layoutDone = false;
			imageReady = false;
			if ((display.state.frameWidth <= 0) || (display.state.frameHeight <= 0)) {
				return (false);
			}
			// The pixel array only grows, so a smaller frame reuses it.
			if ((display.pixels == null) || (display.pixels.length < display.state.frameWidth * display.state.frameHeight)) {
				display.pixels = new int[display.state.frameWidth * display.state.frameHeight];
			}
			// Raw size is (1 + color) bytes per pixel: 320 by 240 with color 2 gives 230400 bytes
			// for 76800 pixels.
			if (display.dataLength != (1 + display.state.color) * display.state.frameWidth * display.state.frameHeight) {
				display.dataLength = ((1 + display.state.color) * display.state.frameWidth * display.state.frameHeight);
				display.frameBuffer = new byte[display.dataLength];
			}
			layoutDone = true;
		}
		return (!imageReady);
	}

	private void buildImage() {
		// a view that its layout has taken away for a moment has nothing to draw on
		if (getSize().width <= 0 || !isDisplayable()) {
			return;
		}
		// The source wraps the pixel array itself, and setAnimated lets later newPixels calls push
		// fresh frames to its images.
		synchronized (display.pixelLock) {
			display.imageSource = new MemoryImageSource(display.state.frameWidth, display.state.frameHeight, display.pixels, 0, display.state.frameWidth);

			display.imageSource.setAnimated(true);
		}

		// Scaled mode sizes the off-screen image to the video canvas, while the filter scales to
		// this panel's size.
		if (display.state.scaled)
			display.bufferImage = createImage(display.videoCanvas.getSize().width, display.videoCanvas.getSize().height);
		else {
			display.bufferImage = createImage(display.state.frameWidth, display.state.frameHeight);
		}
		display.graphics = display.bufferImage.getGraphics();
		// While detached no image is made, so imageReady stays false.
		if (display.state.attached) {
			if (display.state.scaled) {
				ArchivePlayer.setScaleFilter(display, new AreaAveragingScaleFilter(getSize().width, getSize().height));
				ArchivePlayer
				.setFilteredSource(display, new FilteredImageSource(display.imageSource, ArchivePlayer.getScaleFilter(display)));
				display.image = createImage(ArchivePlayer.getFilteredSource(display));
			} else {
				display.image = createImage(display.imageSource);
			}
			display.graphics.drawImage(display.image, 0, 0, this);
		}
		imageReady = (display.image != null);
	}

	public void refresh() {
		repaint();
	}

	public void onControlEvent(Control control) {
		// Hover passes the control's label to logErrorStatic; when hover ends and lastError still
		// holds that label, it is replaced with 'name'.
		if (control.hasState(Control.STATE_HOVER))
			ArchivePlayer.logErrorStatic(display, control.getLabel());
		else if (display.lastError.equals(control.getLabel())) {
			ArchivePlayer.logErrorStatic(display, "name");
		}
		repaint();
	}

	public void doLayout() {
		// Lets every control recompute its place once AWT has laid out the panel.
		super.doLayout();
		for (int i = 0; i < display.controls.length; ++i)
			if (display.controls[i] != null)
				display.controls[i].place();
	}

	public VideoPanel(ArchivePlayer display) {
		// Fills slots 2 to 10 and 16 of the player's controls array, each control's index matching
		// its slot, so the array needs at least 17 entries.
		this.display = display;

		statusIcons = new Image[2];

		imageReady = false;
		layoutDone = false;

		activeBright = new Color(255, 255, 0);
		activeDim = new Color(127, 127, 0);
		alertBright = new Color(255, 0, 0);
		alertDim = new Color(127, 0, 0);
		okBright = new Color(0, 255, 0);
		okDim = new Color(0, 127, 0);
		background = new Color(98, 111, 141);
		textColor = null;
		shadowColor = null;
		fpsFormat = new DecimalFormat("###0.00");

		display.controls[2] = new ImageControl(2, "telem", this, this, display.buttonImages[2], display.controller, 0);
		display.controls[3] = new ImageControl(3, "arc", this, this, display.buttonImages[3], display.controller, 0);
		display.controls[4] = new ImageControl(4, "zoomout", this, this, display.buttonImages[4], display.controller, 0);
		display.controls[5] = new ImageControl(5, "left", this, this, display.buttonImages[5], display.controller, 0);
		display.controls[6] = new ImageControl(6, "up", this, this, display.buttonImages[6], display.controller, 0);
		display.controls[7] = new ImageControl(7, "right", this, this, display.buttonImages[7], display.controller, 0);
		display.controls[8] = new ImageControl(8, "down", this, this, display.buttonImages[8], display.controller, 0);
		display.controls[9] = new ImageControl(9, "zoomin", this, this, display.buttonImages[9], display.controller, 0);
		display.controls[10] = new ImageControl(10, "live", this, this, display.buttonImages[10], display.controller, 0);
		display.controls[16] = new Control(16, 0, "menu", this, this, display.controller, 0);
	}

	public void update(Graphics g) {
		// Calls paint directly, skipping the background clear of AWT's default update.
		paint(g);
	}

	public void paint(Graphics g) {
		if (((!imageReady) || (!layoutDone)) && (display.state.attached)) {
			// Only sizes buffers here; the image itself is built through rebuild.
			prepare(false);
		}
		// Alert colours while motion or recording shows on an attached view that is not playing;
		// ok colours when disarmed, playing or detached; active colours otherwise.
		textColor = ((display.state.motionActive || display.state.recording) && (display.state.attached) && (!display.playing) ? alertBright
		: (!display.state.armed) || (display.playing) || (!display.state.attached) ? okBright : activeBright);

		shadowColor = ((display.state.motionActive || display.state.recording) && (display.state.attached) && (!display.playing) ? alertDim
		: (!display.state.armed) || (display.playing) || (!display.state.attached) ? okDim : activeDim);

		// Title is [id] name for the current camera, or empty when ids are missing or the index is
		// out of range.
		String title = display.state.getCameraIds() != null && display.state.currentIndex < display.state.getCameraIds().length ? "[" + display.state.getCameraIds()[display.state.currentIndex] + "] " + display.state.getCameraNames()[display.state.currentIndex] : "";
		if (imageReady) {
			if ((!display.connected) || ((display.state.defaultIndex >= display.state.getCameraIds().length))) {
				display.graphics.setColor(background);
				display.graphics.fillRect(0, 0, display.bufferImage.getWidth(this), display.bufferImage.getHeight(this));
			} else {
				if (display.state.attached) {
					// The frame already in the buffer is not cleared; border and text go on top of
					// it.
					display.graphics.setFont(Monitor.defaultFont);
					if (!display.playing) {
						display.graphics.setColor(display.state.motionActive ? alertBright : display.state.armed ? activeBright : Color.black);

						display.graphics.drawRect(0, 0, display.bufferImage.getWidth(this) - 1, display.bufferImage.getHeight(this) - 1);

						if ((ClientState.showFrameSize) || (ClientState.showFps)) {
							// Frame size is frameLength / 1000 with two decimals: 15360 gives
							// 15.36 Kb.
							title = title
									+ "    "
									+ (ClientState.showFrameSize ? fpsFormat.format(display.state.frameLength / 1000.0) + " Kb" : "")

									+ (ClientState.showFps ? "  " + fpsFormat.format(display.timer.getRate()) + " fps" : "");
						}
					}
				} else {
					display.graphics.setColor(background);
					display.graphics.fillRect(0, 0, display.bufferImage.getWidth(this), display.bufferImage.getHeight(this));
					display.graphics.drawImage(statusIcons[(display.state.disabled ? 0 : 1)], 5,
							display.bufferImage.getHeight(this) - 44, this);
				}
				// Shadow drawn one pixel right of and below the text.
				display.graphics.setColor(shadowColor);
				display.graphics.drawString(title, 8, display.bufferImage.getHeight(this) - 7);
				display.graphics.setColor(textColor);
				display.graphics.drawString(title, 7, display.bufferImage.getHeight(this) - 8);
				// Slots 0, 1 and 11 to 16 are not drawn by this panel.
				if (display.controls[10] != null) {
					display.controls[10].paint(display.graphics);
				}
				if (display.controls[3] != null) {
					display.controls[3].paint(display.graphics);
				}
				if (display.controls[2] != null) {
					display.controls[2].paint(display.graphics);
				}
				for (int i = 4; i <= 9; ++i) {
					if (display.controls[i] != null) {
						display.controls[i].paint(display.graphics);
					}
				}

				for (int i = 17; i < display.controls.length; ++i)
					if (display.controls[i] != null) {
						display.controls[i].paint(display.graphics);
					}
			}
			g.drawImage(display.bufferImage, 0, 0, this);
		} else {
			// Without a ready image, background, title and icon are drawn straight onto the
			// screen.
			if ((!display.connected) || ((display.state.defaultIndex >= display.state.getCameraIds().length))) {
				g.setColor(background);
				g.fillRect(0, 0, getSize().width, getSize().height);
			} else {
				g.setColor(background);
				g.fillRect(0, 0, getSize().width, getSize().height);
				g.setColor(shadowColor);
				g.drawString(title, 8, getSize().height - 7);
				g.setColor(textColor);
				g.drawString(title, 7, getSize().height - 8);
				g.drawImage(statusIcons[(display.state.disabled ? 0 : 1)], 5, getSize().height - 44,
						this);
			}
		}
	}

	public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
		// Only flags equal to exactly FRAMEBITS or ALLBITS copy the image into the off-screen
		// buffer and repaint; returning true keeps updates coming.
		if ((flags == FRAMEBITS) || (flags == ALLBITS)) {
			if (display.image != null) {
				display.graphics.drawImage(display.image, 0, 0, null);
			}
			repaint();
		}
		return true;
	}

	static void rebuild(VideoPanel panel) {
		panel.buildImage();
	}

	static boolean isReady(VideoPanel panel) {
		return panel.imageReady;
	}
}
