/*
 * Drives the monitor's views against a camera server through PTZ controls, the camera action menu,
 * messages pushed by the server and the password window. Each test checks both the queries the
 * server logged and the state the view ends in. Most tests start from gate(), which waits until
 * the camera's setup has arrived. close() runs after every test, so each test gets a new server
 * and applet. Requests are asserted right after the trigger that sends them, while state set by
 * incoming messages is polled with Host.waitFor.
 */
package app.monitor;

import static org.junit.Assert.*;

import cc.control.ImageControl;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Test;
import stub.Camera;

/** Jobs 6, 7, 8 and 9: PTZ, camera actions, the server's messages and the password. */
public class ActionsTest {
    private Host host;

    @After
    public void close() {
        // The null check covers a test that failed before a Host was assigned.
        if (host != null) host.close();
    }

    /** The gate view: its camera has a telemetry id, two zones and a gray input. */
    private ArchivePlayer gate() throws Exception {
        // The field is assigned before any wait, so close() still shuts the host down if a wait
        // below times out.
        host = new Host(null).start();
        ArchivePlayer view = host.view(0);
        // A time of 0 accepts any frame, so this returns once the view has drawn its first
        // picture.
        host.frameAfter(view, 0);
        // controls[17] is the gray input button that a later test casts to ImageControl. Waiting
        // for it and for two zones means the camera's setup messages have been handled.
        Host.waitFor(() -> view.controls[17] != null && view.state.zoneCount() == 2);
        return view;
    }

    private static void act(ArchivePlayer view, String item) {
        // The menu is rebuilt first, and item 2 is taken as the actions submenu. Its first
        // listener is then fired directly, with the item's label as the command.
        view.buildCameraMenu(view.cameraMenu);
        Menu actions = (Menu) view.cameraMenu.getItem(2);
        actions.getActionListeners()[0].actionPerformed(new ActionEvent(actions, ActionEvent.ACTION_PERFORMED, item));
    }

    private static java.awt.Color textColor(ArchivePlayer view) {
        // Painting into an offscreen image makes the canvas choose its text colour, which the
        // tests read back to see the recording, armed or motion state.
        view.videoCanvas.paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).getGraphics());
        return view.videoCanvas.textColor;
    }

    @Test
    public void ptzModeArrowsAndZoomMoveThePicture() throws Exception {
        ArchivePlayer view = gate();
        Camera camera = host.server.camera(1);
        // With PTZ mode still off, this trigger leaves the camera's pan untouched.
        view.controls[6].trigger();
        assertEquals(0, camera.panY);
        // controls[2] turns PTZ mode on, after which control 6 is enabled.
        view.controls[2].trigger();
        assertTrue(view.controls[6].isEnabled());
        String[] commands = {"ZOOM_OUT", "LEFT", "UP", "RIGHT", "DOWN", "ZOOM_IN"};
        // Control i sends commands[i - 4], so control 6 sends UP. Every request names camera 1 and
        // telemetry id T1.
        for (int i = 4; i <= 9; i++) {
            view.controls[i].trigger();
            assertTrue(host.lastRequest(), host.lastRequest().endsWith("&cam.id=1&target=PTZ&targetid=T1&command=" + commands[i - 4]));
        }
        // The loop's moves cancel in pairs: zoom out and in, left and right, up and down. One more
        // UP and ZOOM_IN therefore leave the camera at panY -1 and zoom 1.
        view.controls[6].trigger();
        view.controls[9].trigger();
        assertEquals(-1, camera.panY);
        assertEquals(1, camera.zoom);
        // The second wait needs a frame newer than the first one seen after now, so the compared
        // picture shows the moved camera.
        host.frameAfter(view, host.frameAfter(view, System.currentTimeMillis()));
        assertTrue(Host.difference(view, camera, true) < 6);
    }

    @Test
    public void actionMenuRecordsArmsAndSetsZones() throws Exception {
        ArchivePlayer view = gate();
        Camera camera = host.server.camera(1);
        // Before any action the text is drawn in okBright.
        assertEquals(view.videoCanvas.okBright, textColor(view));
        act(view, "Start recording");
        // A whole-camera command carries an empty target id.
        assertTrue(host.lastRequest().endsWith("&target=CAM&targetid=&command=REC"));
        Host.waitFor(() -> view.state.recording);
        assertEquals(view.videoCanvas.alertBright, textColor(view));
        act(view, "Stop recording");
        Host.waitFor(() -> !view.state.recording);
        // Arming the whole camera turns the text activeBright.
        act(view, "Whole camera");
        Host.waitFor(() -> view.state.armed);
        assertEquals(view.videoCanvas.activeBright, textColor(view));
        act(view, "Zone 2");
        assertTrue(host.lastRequest().endsWith("&target=CAM_ZONE&targetid=2&command=ARM"));
        Host.waitFor(() -> view.state.getZone("2").armed);
        // Arm all has to reach the server's zone map as well as the view's zone 1.
        act(view, "Arm all");
        Host.waitFor(() -> camera.zones.get("1") && view.state.getZone("1").armed);
        act(view, "Disarm all");
        Host.waitFor(() -> !view.state.armed && !view.state.getZone("1").armed && !view.state.getZone("2").armed);
        // After Disarm all, neither the camera nor either of its zones is armed on the server.
        assertFalse(camera.armed || camera.zones.get("1") || camera.zones.get("2"));
    }

    @Test
    public void serverMessagesChangeTheView() throws Exception {
        ArchivePlayer view = gate();
        Camera camera = host.server.camera(1);
        // a refused recording: the server answers rec_stop to REC
        view.toggleRecording();
        // A rec_stop answering the REC just sent is reported as the error "deny".
        camera.send("cam", "1", "rec_stop");
        Host.waitFor(() -> "deny".equals(view.lastError));
        camera.send("cam", "1", "md_start");
        Host.waitFor(() -> view.state.motionActive);
        assertEquals(view.videoCanvas.alertBright, textColor(view));
        camera.send("cam", "1", "md_stop");
        camera.send("cam_zone", "2", "md_start");
        // Motion stopping on the camera while starting in zone 2 leaves whole-camera motion off
        // but one zone alarmed.
        Host.waitFor(() -> !view.state.motionActive && view.state.getZone("2").alarmed && view.state.hasAlarmedZone());
        // A setup for an unknown zone 3 adds it under the name it carries, while zone 1 keeps its
        // default name.
        camera.send("cam_zone", "3", "setup", "name", "Window", "armed_always", "0", "armed", "1", "alarmed", "0");
        Host.waitFor(() -> view.state.zoneCount() == 3);
        assertEquals("Window", view.state.getZone("3").name);
        assertEquals("Zone 1", view.state.getZone("1").name);
        // Detaching sets the error "detach" without disabling the view. Re-attaching clears the
        // disabled state and sets "name".
        camera.attach(false);
        Host.waitFor(() -> !view.state.attached && !view.state.disabled && "detach".equals(view.lastError));
        camera.send("cam", "1", "disable");
        Host.waitFor(() -> view.state.disabled);
        camera.attach(true);
        Host.waitFor(() -> view.state.attached && !view.state.disabled && "name".equals(view.lastError));
        // gray inputs: the door input was set up with init and disarm
        ImageControl door = (ImageControl) view.controls[17];
        assertEquals("door", door.getLabel());
        // The door input starts in the pressed frame.
        assertEquals(ImageControl.FRAME_PRESSED, door.getFrame());
        // a click on it
        door.mousePressed(new MouseEvent(view.videoCanvas, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 10, 10, 1, false));
        door.mouseReleased(new MouseEvent(view.videoCanvas, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 10, 10, 1, false));
        assertTrue(host.lastRequest().endsWith("&target=GRAY&targetid=door&command=ARM"));
        // After the click, the button stays disabled until the server answers.
        Host.waitFor(() -> door.getFrame() == ImageControl.FRAME_DISABLED);
        String[] commands = {"alarm", "on", "off", "confirm", "not_valid_state"};
        int[] frames = {ImageControl.FRAME_HOVER, ImageControl.FRAME_NORMAL, ImageControl.FRAME_PRESSED, ImageControl.FRAME_HOVER, ImageControl.FRAME_NORMAL};
        // Each gray message must bring the frame at the same index, so "off" brings FRAME_PRESSED.
        // The frame is copied into a local so the lambda can capture it.
        for (int i = 0; i < commands.length; i++) {
            camera.send("gray", "door", commands[i]);
            int frame = frames[i];
            Host.waitFor(() -> door.getFrame() == frame);
        }
        door.trigger();
        camera.send("cam", "1", "play_stop");
        // play_stop ends the view's worker.
        Host.waitFor(() -> view.worker == null);
    }

    @Test
    public void archiveErrorStopsTheView() throws Exception {
        ArchivePlayer view = gate();
        host.server.camera(1).send("cam", "1", "arch_error");
        // An archive error both sets err.arc and stops the worker.
        Host.waitFor(() -> "err.arc".equals(view.lastError) && view.worker == null);
    }

    private static Pwd passwordWindow() throws InterruptedException {
        // Polls every open window until a visible Pwd appears, then returns the first visible one.
        Host.waitFor(() -> java.util.Arrays.stream(Frame.getFrames()).anyMatch(frame -> frame instanceof Pwd && frame.isVisible()));
        for (Frame frame : Frame.getFrames()) if (frame instanceof Pwd && frame.isVisible()) return (Pwd) frame;
        return null;
    }

    @Test
    public void passwordWindowAsksUntilTheRightPasswordRestartsEveryView() throws Exception {
        // With a password set, view 0 starts stopped and the password window opens.
        host = new Host("secret").start();
        Pwd window = passwordWindow();
        assertTrue(host.view(0).stopped);
        window.passwordField.setText("wrong");
        // A typed newline submits the field, as Enter would.
        window.passwordField.dispatchEvent(new KeyEvent(window.passwordField, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '\n'));
        // every view tries it and is locked again
        Host.waitFor(() -> host.server.requests.stream().filter(request -> request.endsWith("&command=&password=wrong")).count() == 4
                && java.util.stream.IntStream.range(0, 4).allMatch(i -> host.view(i).stopped && host.view(i).worker == null));
        // a view locks itself half a second after its stream refused the password
        Thread.sleep(1000);
        // A new password window opens once the views have locked again.
        Pwd again = passwordWindow();
        assertEquals("err.102", host.view(0).lastError);
        again.passwordField.setText("secret");
        // A click on OK submits the password. Each of the four views must then draw a frame and no
        // longer be stopped.
        again.okButton.dispatchEvent(new MouseEvent(again.okButton, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
        for (int i = 0; i < 4; i++) {
            ArchivePlayer view = host.view(i);
            host.frameAfter(view, 0);
            assertFalse(view.stopped);
        }
        assertTrue(host.lastRequest(), host.server.requests.stream().anyMatch(request -> request.endsWith("&password=secret")));
    }
}
