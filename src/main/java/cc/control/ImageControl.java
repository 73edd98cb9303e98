/*
 * A Control that paints itself from a grid of images, choosing the row by the current frame and
 * the column by the control's state. The second constructor wraps a single image array as row zero
 * and sets the height to zero.
 */
package cc.control;

public class ImageControl extends Control {

	private java.awt.Image[][] images;
	public static int DEFAULT_ROW =  0, FRAME_NORMAL = 0, FRAME_HOVER = 1,
			FRAME_PRESSED = 2, FRAME_DISABLED = 3;
	private int frame = DEFAULT_ROW;

	public ImageControl(int index, int height, String label,
			java.awt.Container c, ControlCallback listn, java.awt.Image[][] images,
			ControlBehavior handler, int mode) {
		super(index, height, label, c, listn, handler, mode);
		this.images = images;
	}

	public ImageControl(int index, String label,
			java.awt.Container c, ControlCallback listn, java.awt.Image[] images,
			ControlBehavior handler, int mode) {
		super(index, 0, label, c, listn, handler, mode);
		this.images = new java.awt.Image[1][];
		this.images[DEFAULT_ROW] = images;
	}

	public void paint(java.awt.Graphics g) {
		// Nothing is drawn when the control is disabled or unbounded. A missing row or image
		// clears the bounds instead, so bounds 10,10,40,30 clear a 30 by 20 area.
		if (enabled && boundsSet) {
			if(images[frame] != null && images[frame][state] != null)
				g.drawImage(images[frame][state], left, top, getContainer());
			else
				g.clearRect(left, top, right - left, bottom - top);
		}
	}

	public int getFrame() {
		return frame;
	}

	public void setFrame(int i) {
		frame = i;
	}
}
