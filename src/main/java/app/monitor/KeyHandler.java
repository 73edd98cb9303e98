/*
 * Sends every key-typed event on to the player window's onEnterKey, whatever key was typed.
 */
package app.monitor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyHandler extends KeyAdapter {
  ArchivePlayer window;

  KeyHandler(ArchivePlayer window) {
    this.window = window;
  }

  public void keyTyped(KeyEvent evt) {
    window.onEnterKey(evt);
  }
}
