/*
 * Starts a Monitor through a Host and checks it from the outside while the server behind
 * host.server streams frames. Each test builds the host, sets any params or camera settings before
 * start(), and then checks the toolbar, the channel panel, the views' state and the server's open
 * streams. Views are reached through host.view(i). The time returned by frameAfter is passed as
 * the lower bound of the next frameAfter call.
 */
package app.monitor;

import static org.junit.Assert.*;

import java.awt.Menu;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.After;
import org.junit.Test;
import stub.Camera;

/** Jobs 1, 2, 3, 4, 10 and 11, through Monitor as its host starts it, against the stand-in. */
public class MonitorTest {
    /**
     * Each test assigns this field, and close() reads it after the test; it is still null only if
     * the Host constructor threw.
     */
    private Host host;

    @After
    public void close() {
        // @After runs even when an assertion fails, so a failing test still closes its host.
        if (host != null) host.close();
    }

    @Test
    public void startShowsToolbarAndEachViewsLiveCamera() throws Exception {
        // start() returns the host itself, so construction and start chain into one assignment.
        host = new Host(null).start();
        assertTrue(host.monitor.controlBar.isVisible());
        // The default layout holds four views, and view i is expected on camera index i, whose
        // camera id is i + 1 because ids count from 1.
        assertEquals(4, host.monitor.channelPanel.getComponentCount());
        for (int i = 0; i < 4; i++) {
            ArchivePlayer view = host.view(i);
            host.frameAfter(view, 0);
            assertEquals(i, view.state.currentIndex);
            assertEquals(i + 1, view.state.getCameraIds()[i]);
            assertEquals("live", view.state.fileName);
        }
    }

    @Test
    public void wrongVersionShowsErrVerAndOpensNoStream() throws Exception {
        host = new Host(null);
        // Any version other than the one the server expects counts as wrong; it must be put before
        // start() to take effect.
        host.params.put("version", "4.6.1.0");
        host.start();
        ArchivePlayer view = host.view(0);
        assertEquals("err.ver", view.lastError);
        // The pause gives the view time to open a stream, so a null reader afterwards means no
        // stream was opened, not a slow one.
        Thread.sleep(500);
        assertNull(view.reader);
        assertFalse(view.connected);
        // Focus on the canvas makes the toolbar's status show this view's state, here the
        // translated text of err.ver.
        view.videoCanvas.dispatchEvent(new FocusEvent(view.videoCanvas, FocusEvent.FOCUS_GAINED));
        assertEquals("Wrong client version", Monitor.getStatusText(host.monitor));
    }

    @Test
    public void layoutButtonsShowOneFourSixOrNineViews() throws Exception {
        host = new Host(null).start();
        assertTrue(host.monitor.controlBar.buttons[3].isEnabled());
        host.monitor.controlBar.buttons[3].trigger();
        assertEquals(9, host.monitor.channelPanel.getComponentCount());
        // Nine places are shown but only six cameras exist, so only views 0 to 5 carry camera
        // indexes.
        for (int i = 0; i < 6; i++) assertEquals(i, host.view(i).state.currentIndex);
        host.frameAfter(host.view(5), 0);
        host.monitor.controlBar.buttons[2].trigger();
        // validate() lays the views out so that getWidth() returns the sizes of the six-view
        // layout.
        host.monitor.validate();
        assertEquals(6, host.monitor.channelPanel.getComponentCount());
        assertTrue(host.view(0).getWidth() > host.view(1).getWidth() * 3 / 2);
        assertFalse(host.view(6).connected);
        host.monitor.controlBar.buttons[0].trigger();
        assertEquals(1, host.monitor.channelPanel.getComponentCount());
        assertFalse(host.view(1).isVisible());
        // Streams end on the server side some time after the view lets go, so the test polls: Yard
        // (id 2) must be down to no stream while Gate keeps its one.
        Host.waitFor(() -> host.server.camera(2).streams.isEmpty() && host.server.camera(1).streams.size() == 1);
        host.monitor.controlBar.buttons[1].trigger();
        // Back in four views, view 1 must show a frame newer than its last one, which means it
        // opened a new stream.
        host.frameAfter(host.view(1), host.view(1).state.frameTime);
    }

    /** Each kind of frame is decoded and drawn as the stand-in drew it. */
    @Test
    public void everyFrameKindShowsTheCamerasPicture() throws Exception {
        host = new Host(null).start();
        // Nine views put all six cameras on screen, covering every frame kind the server sends.
        host.monitor.controlBar.buttons[3].trigger();
        for (int i = 0; i < 6; i++) {
            ArchivePlayer view = host.view(i);
            long time = host.frameAfter(view, 0);
            // A second frame is awaited as well, so that frames decoded on top of an earlier one
            // are checked, not only the first.
            time = host.frameAfter(view, time);
            Thread.sleep(50);
            Camera camera = host.server.camera(i + 1);
            assertEquals(camera.width, view.state.frameWidth);
            assertEquals(camera.height, view.state.frameHeight);
            // The message names the camera, so a failure shows which kind drew wrongly.
            double mean = Host.difference(view, camera, true);
            assertTrue("camera " + camera.id + " differs by " + mean, mean < 6);
        }
    }

    @Test
    public void cameraMenuSwitchesOrSwapsTheView() throws Exception {
        host = new Host(null);
        // Store (id 4) then sends a live frame only every 3 seconds, which keeps its worker
        // waiting at the final switch.
        host.server.camera(4).period = 3000;
        host.start();
        ArchivePlayer view = host.view(0);
        host.frameAfter(view, 0);
        choose(view, "Office");
        assertEquals(4, view.state.currentIndex);
        // The view has moved to Office (id 5) once that camera has exactly one open stream.
        Host.waitFor(() -> host.server.camera(5).streams.size() == 1);
        host.frameAfter(view, 0);
        ArchivePlayer yard = host.view(1);
        choose(view, "Yard");
        // Yard was already shown by view 1, so choosing it swaps the two views instead of opening
        // a second stream; the moved view falls back to its default camera.
        assertSame(yard, host.view(0));
        assertSame(view, host.view(1));
        assertEquals(1, yard.state.currentIndex);
        assertEquals(view.state.defaultIndex, view.state.currentIndex);
        // the worker of a slow camera, still reading its next frame, leaves the new one running
        ArchivePlayer store = host.view(3);
        host.frameAfter(store, host.frameAfter(store, 0));
        choose(store, "Office");
        // Three frames later than now must arrive after the switch, so the new worker keeps
        // running.
        host.frameAfter(store, host.frameAfter(store, host.frameAfter(store, System.currentTimeMillis())));
    }

    private static void choose(ArchivePlayer view, String camera) {
        // The menu is rebuilt first because item 0, the camera submenu, is read from the menu as
        // built.
        view.buildCameraMenu(view.cameraMenu);
        Menu cameras = (Menu) view.cameraMenu.getItem(0);
        // The camera is chosen by name through the action command, just as a menu click would
        // choose it.
        cameras.getActionListeners()[0].actionPerformed(new ActionEvent(cameras, ActionEvent.ACTION_PERFORMED, camera));
    }

    @Test
    public void toolbarShowsStatusAndFrameTimeOfTheViewInFocus() throws Exception {
        host = new Host(null).start();
        ArchivePlayer view = host.view(2);
        host.frameAfter(view, 0);
        view.videoCanvas.dispatchEvent(new FocusEvent(view.videoCanvas, FocusEvent.FOCUS_GAINED));
        assertEquals("Connected", Monitor.getStatusText(host.monitor));
        long time = host.frameAfter(view, host.frameAfter(view, 0));
        Thread.sleep(50);
        String note = Monitor.getNoteText(host.monitor);
        // The note carries whole seconds, so both sides are compared in seconds with one second of
        // slack; a frame at 10 500 ms gives 10, and a note at 9 s still passes.
        assertTrue(note, new SimpleDateFormat("dd.MM.yy HH:mm:ss").parse(note).getTime() / 1000 >= time / 1000 - 1);
    }

    @Test
    public void stopClosesEveryStreamAndRemovesTheViews() throws Exception {
        host = new Host(null).start();
        for (int i = 0; i < 4; i++) host.frameAfter(host.view(i), 0);
        host.monitor.stop();
        assertEquals(0, host.monitor.getComponentCount());
        assertEquals(0, host.monitor.channels.size());
        // The server ends a stream only after its loop sees it closed, so the test polls until no
        // camera has any open stream.
        Host.waitFor(() -> host.server.cameras.stream().allMatch(camera -> camera.streams.isEmpty()));
    }
}
