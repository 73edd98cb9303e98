/*
 * Turns activations of the player's numbered controls into calls on one ArchivePlayer, and lays
 * those controls out over their container. onActivate switches on the control's index to reach
 * recording, arming, pan and zoom moves, the archive and camera menus, archive playback steps and
 * the zone buttons at index 17. After every activation it reads the shared state's status code and
 * logs an "err." key when the code is not STATUS_OK. place derives each box from the container's
 * current width and height, so the indices in both switches must agree with the player's controls
 * array.
 */
package app.monitor;

import cc.control.Control;
import cc.control.ControlBehavior;
import cc.control.ImageControl;

class ButtonController extends ControlBehavior
{
    /**
     * The player whose methods, menus, controls array and state every case reads or changes.
     */
    private final ArchivePlayer viewer;

    ButtonController(ArchivePlayer viewer)
    {
        this.viewer = viewer;
    }

    public void onActivate(Control ctl)
    {
        switch (ctl.getIndex())
        {
            // Index 3 opens the archive mode menu, whose modes enter the archive; 10 toggles
            // playback.
            case 0:
                viewer.toggleRecording();
                break;
            case 1:
                viewer.sendArmCommand();
                break;
            case 2:
                viewer.togglePtzMode();
                break;
            case 3:
                // The menu is created, added to the player and built only on the first press.
                // Later presses reuse it as it was built and show it at control 3's top-left
                // corner on the video canvas.
                if (viewer.archiveMenu == null)
                {
                    viewer.add(viewer.archiveMenu = new DelayedPopup());
                    viewer.buildArchiveMenu(viewer.archiveMenu);
                }
                viewer.archiveMenu.show(viewer.videoCanvas, viewer.controls[3].getLeft(), viewer.controls[3].getTop());
                break;
            case 4:
                viewer.zoomOut();
                break;
            case 5:
                viewer.ptzLeft();
                break;
            case 6:
                viewer.ptzUp();
                break;
            case 7:
                viewer.ptzRight();
                break;
            case 8:
                viewer.ptzDown();
                break;
            case 9:
                viewer.zoomIn();
                break;
            case 10:
                viewer.togglePlayback();
                break;
            case 11:
                viewer.stepBack();
                break;
            case 12:
                // A long press needs a recorded press time and more than 1000 ms since it. A press
                // at 5000 activated at 6200 gives 1200, so true; a press time of 0 always gives
                // false.
                boolean longPress = ctl.getPressTime() > 0 && (System.currentTimeMillis() - ctl.getPressTime() > 1000);
                viewer.playForward(longPress);
                break;
            case 13:
                viewer.setForward();
                break;
            case 14:
                viewer.setReverse();
                break;
            case 15:
                viewer.stepForward();
                break;
            case 16:
                // The camera menu is rebuilt under lock only while the ready flag is set and the
                // menu is closed. Clearing the flag afterwards makes later presses just reopen it
                // until refreshCameras or a handled command sets the flag again.
                if ((ArchivePlayer.isReady(viewer)) && (!viewer.cameraMenu.isOpen()))
                {
                    viewer.cameraMenu.lock();
                    viewer.buildCameraMenu(viewer.cameraMenu);
                    viewer.cameraMenu.unlock();
                    ArchivePlayer.setReady(viewer, false);
                }
                viewer.cameraMenu.show(viewer.videoCanvas, viewer.controls[16].getLeft() + 10, viewer.controls[16].getTop() + 10);
                break;
            case 17:
            {
                // Zone buttons are read through their frame, which CommandHandler sets from
                // commands. A pressed frame (from disarm) sends true, a disabled frame (from arm)
                // or a hover frame (from alarm or confirm) sends false, and a normal frame sends
                // nothing. The label carries the zone's tag.
                ImageControl control = (ImageControl) ctl;
                if (control.getFrame() == ImageControl.FRAME_PRESSED)
                    ArchivePlayer.sendArmTargetStatic(viewer, true, "GRAY", ctl.getLabel());
                else if ((control.getFrame() == ImageControl.FRAME_DISABLED) || (control.getFrame() == ImageControl.FRAME_HOVER))
                    ArchivePlayer.sendArmTargetStatic(viewer, false, "GRAY", ctl.getLabel());
                break;
            }
            default:
                break;
        }
        // Runs after every case, including indices that do nothing, so a stored error status is
        // logged again on each press while it stays set.
        if (viewer.state.statusCode != ClientState.STATUS_OK)
            ArchivePlayer.logErrorStatic(viewer, "err." + viewer.state.statusCode);
    }

    public void place(Control ctl)
    {
        // With a 400 by 300 container, index 3 gets 372, 272, 399, 299, the same box as index 10,
        // so both share the bottom-right corner. Indices 0, 1 and 16 sit at the bottom-left.
        switch (ctl.getIndex())
        {
            case 0:
                ctl.setBounds(11, ctl.getContainer().getSize().height - 32, 26, ctl.getContainer().getSize().height - 15);
                break;
            case 1:
                ctl.setBounds(26, ctl.getContainer().getSize().height - 32, 47, ctl.getContainer().getSize().height - 15);
                break;
            case 2:
                ctl.setBounds(ctl.getContainer().getSize().width - 47, ctl.getContainer().getSize().height - 21, ctl.getContainer().getSize().width - 33, ctl.getContainer().getSize().height - 7);
                break;
            case 3:
                ctl.setBounds(ctl.getContainer().getSize().width - 28, ctl.getContainer().getSize().height - 28, ctl.getContainer().getSize().width - 1, ctl.getContainer().getSize().height - 1);
                break;
            case 4:
                // Indices 4 to 9 group around the horizontal center near the bottom; width >> 1
                // equals width / 2 for non-negative widths. With width 400, index 6 spans x 191 to
                // 209 above index 8, with 5 at 169 to 188 and 7 at 212 to 231.
                ctl.setBounds((ctl.getContainer().getSize().width >> 1) - 26, ctl.getContainer().getSize().height - 30, (ctl.getContainer().getSize().width >> 1) - 7, ctl.getContainer().getSize().height - 15);
                break;
            case 5:
                ctl.setBounds((ctl.getContainer().getSize().width >> 1) - 31, ctl.getContainer().getSize().height - 73, (ctl.getContainer().getSize().width >> 1) - 12, ctl.getContainer().getSize().height - 58);
                break;
            case 6:
                ctl.setBounds((ctl.getContainer().getSize().width >> 1) - 9, ctl.getContainer().getSize().height - 90, (ctl.getContainer().getSize().width >> 1) + 9, ctl.getContainer().getSize().height - 75);
                break;
            case 7:
                ctl.setBounds((ctl.getContainer().getSize().width >> 1) + 12, ctl.getContainer().getSize().height - 73, (ctl.getContainer().getSize().width >> 1) + 31, ctl.getContainer().getSize().height - 58);
                break;
            case 8:
                ctl.setBounds((ctl.getContainer().getSize().width >> 1) - 9, ctl.getContainer().getSize().height - 56, (ctl.getContainer().getSize().width >> 1) + 9, ctl.getContainer().getSize().height - 42);
                break;
            case 9:
                ctl.setBounds((ctl.getContainer().getSize().width >> 1) + 7, ctl.getContainer().getSize().height - 30, (ctl.getContainer().getSize().width >> 1) + 30, ctl.getContainer().getSize().height - 15);
                break;
            case 10:
                ctl.setBounds(ctl.getContainer().getSize().width - 28, ctl.getContainer().getSize().height - 28, ctl.getContainer().getSize().width - 1, ctl.getContainer().getSize().height - 1);
                break;
            case 11:
                // Indices 11 to 15 form one row, each 31 pixels wide and 18 tall around height /
                // 2, and each starts where the previous one ends, from width / 2 - 77 to width / 2
                // + 78.
                ctl.setBounds(ctl.getContainer().getSize().width / 2 - 77, ctl.getContainer().getSize().height / 2 - 9, ctl.getContainer().getSize().width / 2 - 46, ctl.getContainer().getSize().height / 2 + 9);
                break;
            case 12:
                ctl.setBounds(ctl.getContainer().getSize().width / 2 - 46, ctl.getContainer().getSize().height / 2 - 9, ctl.getContainer().getSize().width / 2 - 15, ctl.getContainer().getSize().height / 2 + 9);
                break;
            case 13:
                ctl.setBounds(ctl.getContainer().getSize().width / 2 - 15, ctl.getContainer().getSize().height / 2 - 9, ctl.getContainer().getSize().width / 2 + 16, ctl.getContainer().getSize().height / 2 + 9);
                break;
            case 14:
                ctl.setBounds(ctl.getContainer().getSize().width / 2 + 16, ctl.getContainer().getSize().height / 2 - 9, ctl.getContainer().getSize().width / 2 + 47, ctl.getContainer().getSize().height / 2 + 9);
                break;
            case 15:
                ctl.setBounds(ctl.getContainer().getSize().width / 2 + 47, ctl.getContainer().getSize().height / 2 - 9, ctl.getContainer().getSize().width / 2 + 78, ctl.getContainer().getSize().height / 2 + 9);
                break;
            case 16:
                ctl.setBounds(1, ctl.getContainer().getSize().height - 30, 60, ctl.getContainer().getSize().height - 1);
                break;
            case 17:
                // For index 17 the box moves right by 12 pixels per unit of getHeight: a value of
                // 2 gives x 29 to 39 at y 5 to 15.
                ctl.setBounds(5 + 12 * ctl.getHeight(), 5, 12 * ctl.getHeight() + 15, 15);
                break;
            default:
                break;
        }
    }
}
