/*
 * Concrete state tied to one ArchivePlayer. It loads the camera list from the monitor's
 * configuration and applies commands received for the player. refreshCameras rebuilds names, ids
 * and telemetry ids only when the monitor holds a configuration loaded later than the player's; it
 * then picks the current camera and sets the player's ready flag. handleCommand reads source, tag
 * and parameters from viewer.state.command: source "gray" drives the zone buttons from control 17
 * on, source "cam_zone" changes a zone, and other sources change camera-wide flags. Every call
 * ends in updateControls, and only password and archive errors return false.
 */
package app.monitor;

import cc.control.ImageControl;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

class CommandHandler extends ClientState
{
    private final ArchivePlayer viewer;

    CommandHandler(ArchivePlayer viewer)
    {
        this.viewer = viewer;
    }

    public void refreshCameras()
    {
        // Stored before the getter calls below, which run refreshCameras again and compare against
        // this stored configuration.
        if (viewer.config == null || (viewer.monitor.getConfig() != null && viewer.config.lastLoadTime < viewer.monitor.getConfig().lastLoadTime))
        {
            viewer.config = viewer.monitor.getConfig();
            // The count is read before the null check, and cameraNames is emptied first, so a
            // missing configuration leaves no names.
            int count = viewer.monitor.getIntParam("cam.count", viewer.config, false, 0);
            cameraNames = new String[0];
            if (viewer.config == null)
                return;
            viewer.state.archiveAvailable = viewer.monitor.getBooleanParam("archive.available", viewer.config, false, false);
            viewer.state.controlAvailable = viewer.monitor.getBooleanParam("control.available", viewer.config, false, false);
            if (viewer.monitor.getBooleanParam("password.invalid", viewer.config, false, false))
                viewer.lockPlayer();
            // With no cameras the method returns before the ready flag is set, and the id and
            // telemetry arrays keep their earlier contents.
            if (count <= 0)
                return;
            viewer.state.setSelectedId(viewer.monitor.getIntParam("cam.default.id", viewer.config, true, 1));
            boolean match = false;
            telemetryIds = new String[count];
            cameraNames = new String[count];
            cameraIds = new int[count];
            Enumeration<String> keys = viewer.config.keyEnumeration();
            System.out.println("prop=" + viewer.config);
            int[] tmp = new int[count];
            int n = 0;
            // Collects camera numbers from keys shaped cam.<n>.name by cutting the first 4 and
            // last 5 characters, so "cam.12.name" gives 12. The number of such keys must not
            // exceed cam.count, the size of tmp.
            while (keys.hasMoreElements())
            {
                String key = keys.nextElement();
                if (key.startsWith("cam.") && key.endsWith(".name"))
                    tmp[n++] = Integer.parseInt(key.substring(4, key.length() - 5));
            }
            viewer.sortInts(tmp);
            // Slot i is filled from tmp[i] after sortInts. The telemetry id is set only when its
            // key exists; otherwise that slot stays null.
            for (int i = 0; i < count; i++)
            {
                String key = "cam." + tmp[i] + ".name";
                viewer.state.getCameraNames()[i] = viewer.config.getValue(key);
                System.out.println("cam.name=" + viewer.state.getCameraNames()[i]);
                viewer.state.getCameraIds()[i] = tmp[i];
                key = "cam." + tmp[i] + ".telemetry.id";
                if (viewer.config.containsKey(key))
                    viewer.state.getTelemetryIds()[i] = viewer.config.getValue(key);
                // The defaultIndex check keeps getActiveCameraId from indexing past the id array.
                // With active id 5 and ids {3, 5, 8}, slot 1 matches and becomes currentIndex.
                if (viewer.state.defaultIndex < viewer.state.getCameraIds().length && viewer.state.getActiveCameraId() == viewer.state.getCameraIds()[i])
                {
                    viewer.state.currentIndex = i;
                    match = true;
                }
            }
            // When no slot matched, the code falls back to defaultIndex, or slot 0 if it is -1,
            // and selects that camera. Ids {3, 5, 8}, active id 7 and defaultIndex -1 give
            // currentIndex 0 and selected id 3.
            if ((!match) && (viewer.state.getCameraIds().length > 0))
            {
                if (viewer.state.defaultIndex < viewer.state.getCameraIds().length)
                {
                    viewer.state.currentIndex = viewer.state.defaultIndex == -1 ? 0 : viewer.state.defaultIndex;
                    viewer.state.setSelectedId(viewer.state.getCameraIds()[viewer.state.currentIndex]);
                }
            }
            // Lets ButtonController rebuild the camera menu on the next press of control 16.
            ArchivePlayer.setReady(viewer, true);
        }
    }

    /**
     * Passes this object's inherited command text to the player's state for handling.
     */
    public boolean isCommandAccepted()
    {
        return viewer.state.handleCommand(command.command);
    }

    /**
     * The argument is the command text; source, tag and parameters always come from
     * viewer.state.command.
     */
    public boolean handleCommand(String command)
    {
        boolean accepted = true;
        if ("gray".equals(viewer.state.command.source))
        {
            ImageControl ctl = null;
            // Finds the zone button whose label equals the tag, scanning from control 17 to the
            // first empty slot; the last match wins.
            for (int i = 17; i < viewer.controls.length && viewer.controls[i] != null; i++)
                if (viewer.state.command.tag.equals(viewer.controls[i].getLabel()))
                    ctl = (ImageControl) viewer.controls[i];
            // Commands other than init need a button with that tag. Frames follow the command: arm
            // gives disabled, disarm gives pressed, alarm and confirm give hover, not_valid_state
            // and on give normal, and off gives pressed only from normal.
            if ("init".equals(command))
            {
                int index;
                // Finds the first empty slot from 17. The scan needs one before the array ends,
                // and the bound of 33 allows at most 16 zone buttons.
                for (index = 17; viewer.controls[index] != null; index++)
                {
                }
                if (index < 33)
                {
                    // The button's label is the command's tag, which the lookup above matches and
                    // ButtonController sends back.
                    viewer.controls[index] = new ImageControl(17, index - 17, viewer.state.command.tag, viewer.videoCanvas, viewer.videoCanvas, viewer.arrowImages, viewer.controller, 0);
                    // placed now, as a layout of the view places the other controls
                    viewer.controls[index].place();
                }
            }
            else if ("arm".equals(command))
                ctl.setFrame(ImageControl.FRAME_DISABLED);
            else if ("disarm".equals(command))
                ctl.setFrame(ImageControl.FRAME_PRESSED);
            else if ("not_valid_state".equals(command))
                ctl.setFrame(ImageControl.FRAME_NORMAL);
            else if ("alarm".equals(command))
                ctl.setFrame(ImageControl.FRAME_HOVER);
            else if ("confirm".equals(command))
                ctl.setFrame(ImageControl.FRAME_HOVER);
            else if ("on".equals(command))
                ctl.setFrame(ImageControl.FRAME_NORMAL);
            else if ("off".equals(command) && ctl.getFrame() == ImageControl.FRAME_NORMAL)
                ctl.setFrame(ImageControl.FRAME_PRESSED);
        }
        else if ("rec".equals(command))
        {
            // If the last command sent was the opposite one, this logs "deny" and clears it. The
            // same pattern follows for rec_stop, arm and disarm.
            recording = true;
            if ("rec_stop".equals(viewer.lastCommand))
            {
                ArchivePlayer.logErrorStatic(viewer, "deny");
                viewer.lastCommand = "";
            }
            ArchivePlayer.setReady(viewer, true);
        }
        else if ("rec_stop".equals(command))
        {
            recording = false;
            if (viewer.lastCommand.equalsIgnoreCase("REC"))
            {
                ArchivePlayer.logErrorStatic(viewer, "deny");
                viewer.lastCommand = "";
            }
            ArchivePlayer.setReady(viewer, true);
        }
        else if ("arm".equals(command))
        {
            // A cam_zone source targets the zone with that tag, which a setup command must have
            // added first; any other source sets the camera's own flag.
            if ("cam_zone".equals(viewer.state.command.source))
                viewer.state.getZone(viewer.state.command.tag).armed = true;
            else
            {
                armed = true;
                if ("disarm".equals(viewer.lastCommand))
                {
                    ArchivePlayer.logErrorStatic(viewer, "deny");
                    viewer.lastCommand = "";
                }
            }
            ArchivePlayer.setReady(viewer, true);
        }
        else if ("disarm".equals(command))
        {
            if ("cam_zone".equals(viewer.state.command.source))
                viewer.state.getZone(viewer.state.command.tag).armed = false;
            else
            {
                armed = false;
                if ("arm".equals(viewer.lastCommand))
                {
                    ArchivePlayer.logErrorStatic(viewer, "deny");
                    viewer.lastCommand = "";
                }
            }
            ArchivePlayer.setReady(viewer, true);
        }
        else if ("md_start".equals(command))
        {
            // Motion start and stop always clear lastCommand and, unlike the branches above, leave
            // the ready flag alone.
            if ("cam_zone".equals(viewer.state.command.source))
                viewer.state.getZone(viewer.state.command.tag).alarmed = true;
            else
                motionActive = true;
            viewer.lastCommand = "";
        }
        else if ("md_stop".equals(command))
        {
            if ("cam_zone".equals(viewer.state.command.source))
                viewer.state.getZone(viewer.state.command.tag).alarmed = false;
            else
                motionActive = false;
            viewer.lastCommand = "";
        }
        else if ("setup".equals(command))
        {
            if ("cam_zone".equals(viewer.state.command.source))
            {
                StreamOptions zn = new StreamOptions();
                zn.tag = viewer.state.command.tag;
                zn.name = (String) viewer.state.command.params.get("name");
                // A name that is present but empty becomes the translated label plus the tag; a
                // missing name stays null.
                if ("".equals(zn.name))
                    zn.name = viewer.monitor.translate("m.cz") + " " + zn.tag;
                // active is true only when armed_always is "0". alarmed is taken from "alarmed"
                // two lines below.
                zn.active = "0".equals(viewer.state.command.params.get("armed_always"));
                zn.alarmed = false;
                // "1" gives true; any other value, or no value, gives false.
                zn.armed = "1".equals(viewer.state.command.params.get("armed"));
                zn.alarmed = "1".equals(viewer.state.command.params.get("alarmed"));
                viewer.state.addZone(zn);
            }
            ArchivePlayer.setReady(viewer, true);
        }
        else if ("attach".equals(command) || "enable".equals(command))
        {
            // Attach and enable clear both flags and show the camera name again.
            attached = true;
            disabled = false;
            ArchivePlayer.logErrorStatic(viewer, "name");
            viewer.state.nameVisible = true;
        }
        else if ("detach".equals(command) || "disable".equals(command) || "disabled".equals(command))
        {
            // detach leaves disabled false, while disable and disabled set it. All three clear
            // attached and hide the name.
            disabled = !"detach".equals(command);
            attached = false;
            ArchivePlayer.logErrorStatic(viewer, disabled ? "disable" : "detach");
            viewer.state.nameVisible = false;
        }
        else if ("set_intervalsrec".equals(command))
        {
            viewer.firstShow = true;
            viewer.state.intervals = null;
            Vector vi = new Vector(50);
            if (viewer.state.command.params.containsKey("intervals"))
            {
                // StringTokenizer skips empty lines, so "a\n\nb" yields two intervals. With no
                // intervals parameter the array is empty and the list is only cleared.
                StringTokenizer st = new StringTokenizer((String) viewer.state.command.params.get("intervals"), "\n");
                while (st.hasMoreElements())
                    vi.addElement(st.nextElement());
            }
            viewer.state.intervals = new String[vi.size()];
            for (int i = 0; i < vi.size(); i++)
                viewer.state.intervals[i] = (String) vi.elementAt(i);
            viewer.frameList.removeAll();
            if (viewer.state.intervals != null && viewer.state.intervals.length > 0)
                for (int i = 0; i < viewer.state.intervals.length; i++)
                    viewer.frameList.add(viewer.state.intervals[i]);
        }
        else if ("password_error".equals(command))
        {
            System.out.println("password_error " + System.currentTimeMillis());
            // Setting statusCode makes ButtonController log the same error after each later press.
            viewer.state.statusCode = ERR_PASSWORD;
            ArchivePlayer.logErrorStatic(viewer, "err." + viewer.state.statusCode);
            accepted = false;
            viewer.stopWorker();
            viewer.lockPlayer();
        }
        else if ("arch_error".equals(command))
        {
            ArchivePlayer.logErrorStatic(viewer, "err.arc");
            viewer.stopWorker();
            accepted = false;
        }
        else if ("play_stop".equals(command))
            viewer.stopWorker();
        // Runs for every command, including ones that match no branch.
        viewer.updateControls();
        return accepted;
    }
}
