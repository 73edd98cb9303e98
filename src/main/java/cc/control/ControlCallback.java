/*
 * Receives the Control each time its state changes through changeState.
 */
package cc.control;

public interface ControlCallback {
	public void onControlEvent(Control c);
}
