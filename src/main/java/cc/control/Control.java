/*
 * A rectangular region inside an AWT container that follows the mouse and reports state changes.
 * The constructor registers the control as mouse and motion listener on the container, and detach
 * removes both registrations. Mouse events move the state among idle, hover and pressed, and each
 * change made through changeState notifies the callback. Activation, drawing and placement are
 * handed to the ControlBehavior. Momentary controls fire on a release inside the bounds, while
 * toggle controls fire on the press itself.
 */
package cc.control;

public class Control implements java.awt.event.MouseListener,
		java.awt.event.MouseMotionListener {

	public final static int STATE_IDLE = 0, STATE_ACTIVE = 1, STATE_HOVER = 2,
			STATE_PRESSED = 3, STATE_COUNT = 4;

	public final static int TYPE_MOMENTARY = 0, TYPE_TOGGLE = 1;
	/**
	 * Controls start disabled, and their bounds are all zero until setBounds, so until then
	 * contains accepts only the point (0,0).
	 */
	protected boolean enabled = false, boundsSet = false;
	protected int state;
	protected int left, top, right, bottom;
	private String label;
	private java.awt.Container container;
	private ControlCallback listener;
	private ControlBehavior behavior;
	private int index, height, mode;
	/**
	 * Holds the clock time of the last accepted press, and is reset to zero only after a momentary
	 * release fires.
	 */
	private long pressTime = 0;

	public long getPressTime() {
		return pressTime;
	}

	protected void notifyListener() {
		if (listener != null)
			listener.onControlEvent(this);
	}

	public Control(int index, int height, String label, java.awt.Container c,
			ControlCallback listn, ControlBehavior handler, int mode) {
		this.index = index;
		this.height = height;
		this.label = label;
		container = c;
		listener = listn;
		behavior = handler;
		container.addMouseListener(this);
		container.addMouseMotionListener(this);
		this.mode = mode;
	}

	public void detach() {
		container.removeMouseListener(this);
		container.removeMouseMotionListener(this);
	}

	public void trigger() {
		behavior.onActivate(this);
	}

	public void paint(java.awt.Graphics g) {
		behavior.draw(this, g);
	}

	public void place() {
		behavior.place(this);
	}

	public void mouseDragged(java.awt.event.MouseEvent e) {
	}

	/**
	 * Inside enabled bounds, only idle becomes hover, so a pressed or active state survives
	 * movement. Outside the bounds, or when disabled, a momentary control drops hover or pressed
	 * back to idle, while a toggle control keeps its state.
	 */
	public void mouseMoved(java.awt.event.MouseEvent e) {
		if (enabled && contains(e.getX(), e.getY())) {
			if (hasState(STATE_IDLE))
				changeState(STATE_HOVER);
		} else if (mode == TYPE_MOMENTARY
				&& (hasState(STATE_HOVER) || hasState(STATE_PRESSED)))
			changeState(STATE_IDLE);
	}

	public void mouseClicked(java.awt.event.MouseEvent e) {
	}

	public void mouseEntered(java.awt.event.MouseEvent e) {
	}

	/**
	 * Leaving the container resets a hovered or pressed momentary control to idle. Toggle controls
	 * and disabled controls keep their state.
	 */
	public void mouseExited(java.awt.event.MouseEvent e) {
		if (mode == TYPE_MOMENTARY && enabled
				&& (hasState(STATE_HOVER) || hasState(STATE_PRESSED)))
			changeState(STATE_IDLE);
	}

	public void mousePressed(java.awt.event.MouseEvent e) {
		// Presses are ignored while the control is active. A toggle fires only after the state has
		// become pressed and the listener has been notified.
		if (enabled && contains(e.getX(), e.getY()) && !hasState(STATE_ACTIVE)) {
			pressTime = System.currentTimeMillis();
			changeState(STATE_PRESSED);
			if (mode == TYPE_TOGGLE)
				trigger();
		}
	}

	public void mouseReleased(java.awt.event.MouseEvent e) {
		// Only a momentary press released inside the bounds fires. A release outside leaves the
		// state pressed until a move or an exit resets it.
		if (hasState(STATE_PRESSED) && contains(e.getX(), e.getY())
				&& mode == TYPE_MOMENTARY) {
			// The state returns to hover and the listener is notified before trigger runs the
			// behavior.
			changeState(STATE_HOVER);
			trigger();
			pressTime = 0;
		}
	}

	/**
	 * Changes the state without notifying the callback, unlike changeState.
	 */
	public void setState(int state) {
		this.state = state;
	}

	public void changeState(int state) {
		this.state = state;
		notifyListener();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return (enabled);
	}

	/**
	 * Edges are inclusive: with bounds 10,10,20,20 the points (20,20) and (10,15) are inside, but
	 * (21,15) is not.
	 */
	public boolean contains(int x, int y) {
		if (x >= left && x <= right && y >= top && y <= bottom)
			return (true);
		else
			return (false);
	}

	public boolean hasState(int test) {
		return (state == test);
	}

	public String getLabel() {
		return (label);
	}

	public void setBounds(int l, int t, int r, int b) {
		left = l;
		top = t;
		right = r;
		bottom = b;
		boundsSet = true;
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}

	public java.awt.Container getContainer() {
		return container;
	}

	public boolean isBoundsSet() {
		return boundsSet;
	}

	public int getIndex() {
		return index;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int h) {
		height = h;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int m) {
		mode = m;
	}

}
