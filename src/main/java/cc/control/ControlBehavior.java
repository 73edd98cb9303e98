/*
 * Strategy for a Control's activation and placement; draw does nothing unless overridden.
 */
package cc.control;

public abstract class ControlBehavior {

	public abstract void onActivate(Control c);

	public void draw(Control c, java.awt.Graphics g) {

	}

	public abstract void place(Control c);

}
