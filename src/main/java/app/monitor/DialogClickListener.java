/*
 * Forwards each mouse click on the component it listens to into the dialog's submit method.
 */
package app.monitor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DialogClickListener extends MouseAdapter
{
    private final Pwd dialog;

    DialogClickListener(Pwd dialog)
    {
        this.dialog = dialog;
    }

    public void mouseClicked(MouseEvent event)
    {
        dialog.submit(event);
    }
}
