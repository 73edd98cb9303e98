/*
 * Sends each focus-lost event of the watched component on to the player window's onDateFocusLost.
 */
package app.monitor;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusHandler2 extends FocusAdapter {
  ArchivePlayer window;

  FocusHandler2(ArchivePlayer window) {
    this.window = window;
  }

  public void focusLost(FocusEvent evt) {
    window.onDateFocusLost(evt);
  }
}
