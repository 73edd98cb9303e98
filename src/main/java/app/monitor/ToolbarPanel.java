/*
 * A bar 28 pixels high that paints a background, a logo, four image buttons, a status text and a
 * note text through an offscreen buffer. The constructor loads images from the given source,
 * creates the buttons with a ButtonPainter behavior, places them and applies their states.
 * updateButtons sets those states from the monitor's password check and repaints. paint rebuilds
 * the buffer whenever the width changes and then recomputes where the time text goes.
 */
package app.monitor;

import cc.control.Control;
import cc.control.ControlBehavior;
import cc.control.ControlCallback;
import cc.control.ImageControl;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;

public class ToolbarPanel extends Panel implements ControlCallback
{
    Image[][] buttonImages;
    ImageControl[] buttons;
    Image logoImage;
    Image backgroundImage;
    int activeButton;
    boolean wideLayout = false;
    private Image offscreenImage = null;
    private Graphics offscreenGraphics = null;
    private int timeWidth = -1;
    private int timeX = -1;
    ControlBehavior buttonListener;
    private final Monitor monitor;

    public Dimension minimumSize()
    {
        return new Dimension(100, 28);
    }

    public Dimension preferredSize()
    {
        return new Dimension(100, 28);
    }

    public ToolbarPanel(Monitor monitor, Monitor imageSource, boolean wide)
    {
        this.monitor = monitor;
        // Five image rows of four frames each; frames 0 to 2 share the "_0" image and frame 3 uses
        // the "_1" image.
        buttonImages = new Image[5][4];
        buttons = new ImageControl[4];
        buttonListener = new ButtonPainter(this);
        wideLayout = wide;
        logoImage = imageSource.loadImage("logo.gif");
        // Asking for the height starts loading the image, with this panel as its observer.
        logoImage.getHeight(this);
        backgroundImage = imageSource.loadImage("tbg.gif");
        backgroundImage.getHeight(this);
        for (int i = 0; i < 5; i++)
        {
            Image image = imageSource.loadImage("l" + i + "_0.gif");
            buttonImages[i][0] = image;
            buttonImages[i][1] = image;
            buttonImages[i][2] = image;
            buttonImages[i][3] = imageSource.loadImage("l" + i + "_1.gif");
        }
        buttons[0] = new ImageControl(0, "1", this, this, buttonImages[0], buttonListener, 1);
        // Button 0 starts pressed, matching activeButton's default of 0.
        buttons[0].changeState(Control.STATE_PRESSED);
        buttons[1] = new ImageControl(1, "4", this, this, buttonImages[1], buttonListener, 1);
        buttons[2] = new ImageControl(2, "6", this, this, buttonImages[2], buttonListener, 1);
        buttons[3] = new ImageControl(3, "9", this, this, buttonImages[3], buttonListener, 1);
        for (int i = 0; i < 4; i++)
            if (buttons[i] != null)
                buttons[i].place();
        updateButtons();
    }

    public void onControlEvent(Control ctl)
    {
    }

    public void updateButtons()
    {
        for (int i = 0; i < buttons.length; i++)
        {
            if (buttons[i] != null)
            {
                buttons[i].setEnabled(wideLayout);
                // With the password verified, every button is active, the current one included.
                // Otherwise the rest are idle and the current one is pressed. activeButton must be
                // 0 to 3.
                buttons[i].setState(monitor.passwordVerified ? Control.STATE_ACTIVE : Control.STATE_IDLE);
            }
        }
        buttons[activeButton].setState(monitor.passwordVerified ? Control.STATE_ACTIVE : Control.STATE_PRESSED);
        repaint();
    }

    public void paint(Graphics g)
    {
        // createImage returns null while the panel is not displayable, and then nothing is
        // painted.
        if (offscreenImage == null || offscreenImage.getWidth(this) != getSize().width)
        {
            offscreenImage = createImage(getSize().width, 28);
            if (offscreenImage != null)
                offscreenGraphics = offscreenImage.getGraphics();
            timeWidth = -1;
        }
        if (offscreenImage != null)
        {
            // The time position is computed with the buffer, on the first paint at each width. With
            // width 600, narrow layout and timeWidth 100, timeX = 600-65-100-10 = 425.
            if (timeWidth == -1)
            {
                FontMetrics fm = getToolkit().getFontMetrics(Monitor.defaultFont);
                timeWidth = fm.charsWidth("00.00.00 00:00:00".toCharArray(), 0, 17);
                timeX = getSize().width - (wideLayout ? 150 : 65) - timeWidth - 10;
                if (timeX < 0)
                    timeX = 0;
            }
            offscreenGraphics.drawImage(backgroundImage, 0, 0, getSize().width, 28, this);
            offscreenGraphics.drawImage(logoImage, 0, 0, 57, 28, this);
            for (int i = 0; i < 4; i++)
                if (buttons[i] != null)
                    buttons[i].paint(offscreenGraphics);
            offscreenGraphics.setFont(Monitor.defaultFont);
            // The status text is clipped short of the time area. With the example above, the clip
            // ends at 65 + 425 = 490 and the note starts at 600 - 100 - 5 = 495.
            offscreenGraphics.setClip(0, 0, (wideLayout ? 150 : 65) + timeX, 28);
            offscreenGraphics.drawString(Monitor.getStatusText(monitor), wideLayout ? 150 : 65, 20);
            offscreenGraphics.setClip(0, 0, getSize().width, 28);
            offscreenGraphics.drawString(Monitor.getNoteText(monitor), getSize().width - timeWidth - 5, 20);
            g.drawImage(offscreenImage, 0, 0, this);
        }
    }

    /**
     * Calling paint directly skips the usual background clear, so the buffered bar is copied
     * without flicker.
     */
    public void update(Graphics g)
    {
        paint(g);
    }

    static Monitor getMonitor(ToolbarPanel panel)
    {
        return panel.monitor;
    }
}
