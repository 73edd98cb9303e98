/*
 * Behavior for four toolbar buttons: activating one applies the monitor layout numbered by the
 * button's index, then refreshes the owner's buttons; place sets each button's fixed slot.
 */
package app.monitor;

import cc.control.Control;
import cc.control.ControlBehavior;

class ButtonPainter extends ControlBehavior {
  private final ToolbarPanel owner;

  ButtonPainter(ToolbarPanel owner) {
    this.owner = owner;
  }

  public void onActivate(Control control) {
    ToolbarPanel.getMonitor(owner).applyLayout(control.getIndex());
    owner.updateButtons();
  }

  /**
   * Slots start 21 pixels apart, from 58 to 121; any other index keeps its bounds.
   */
  public void place(Control control) {
    switch (control.getIndex()) {
      case 0:
        control.setBounds(58, 0, 78, 28);
        break;
      case 1:
        control.setBounds(79, 0, 99, 28);
        break;
      case 2:
        control.setBounds(100, 0, 120, 28);
        break;
      case 3:
        control.setBounds(121, 0, 141, 28);
        break;
    }
  }
}
