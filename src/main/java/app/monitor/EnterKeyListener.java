/*
 * Submits the dialog when a newline character is typed, and ignores every other typed key.
 */
package app.monitor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class EnterKeyListener extends KeyAdapter
{
    private final Pwd dialog;

    EnterKeyListener(Pwd dialog)
    {
        this.dialog = dialog;
    }

    public void keyTyped(KeyEvent event)
    {
        if (event.getKeyChar() == '\n')
            dialog.submit(event);
    }
}
