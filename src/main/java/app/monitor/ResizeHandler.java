/*
 * Sends each resize of the watched component on to the player window's onComponentResized handler.
 */
package app.monitor;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeHandler extends ComponentAdapter {
  ArchivePlayer window;

  ResizeHandler(ArchivePlayer window) {
    this.window = window;
  }

  public void componentResized(ComponentEvent evt) {
    window.onComponentResized(evt);
  }
}
