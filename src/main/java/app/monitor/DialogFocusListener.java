/*
 * When the dialog window is deactivated, this brings it back to the front and returns focus to its
 * password field.
 */
package app.monitor;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogFocusListener extends WindowAdapter
{
    private final Pwd dialog;

    DialogFocusListener(Pwd dialog)
    {
        this.dialog = dialog;
    }

    public void windowDeactivated(WindowEvent event)
    {
        dialog.toFront();
        dialog.passwordField.requestFocus();
    }
}
