/*
 * Exercises archive playback in a monitor view: entering the archive from live, stepping frame by
 * frame and file by file, playing, jumping by interval list or by date, and falling back to the
 * archive when a live camera shows no picture. After each move, assertRecorded compares the
 * decoded picture with the camera's own drawing at the shown frame time. The controls and the
 * codecs are therefore checked together. close() shuts the host down after every test.
 */
package app.monitor;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import cc.control.Control;
import org.junit.After;
import org.junit.Test;
import stub.Camera;

/** Job 5: the archive, from a live view of the monitor, against the stand-in's recordings. */
public class ArchiveTest {
    private Host host;

    @After
    public void close() {
        // The null check covers a test that failed before a Host was assigned.
        if (host != null) host.close();
    }

    /** A live view of the motion camera, and the camera. */
    private ArchivePlayer liveView() throws Exception {
        host = new Host(null).start();
        ArchivePlayer view = host.view(2);
        // Waits for the first live frame of view 2.
        host.frameAfter(view, 0);
        return view;
    }

    private void assertRecorded(ArchivePlayer view) {
        // The camera is looked up through the view's current index, so the check follows whichever
        // camera the view shows.
        Camera camera = host.server.camera(view.state.getCameraIds()[view.state.currentIndex]);
        // Passing false compares against the recorded drawing, not the live one. The message names
        // the frame so a mismatch can be located.
        double mean = Host.difference(view, camera, false);
        assertTrue("differs by " + mean + " at " + view.state.frameTime + " " + view.state.fileName + " " + view.state.frameId, mean < 3);
    }

    @Test
    public void modeMenuEntersTheArchiveThenStepsFramesAndGoesBackToLive() throws Exception {
        ArchivePlayer view = liveView();
        // controls[3] opens the archive menu. "Motion" selects folder type 2, whose file names
        // start with "2_".
        view.controls[3].trigger();
        view.archiveMenu.getActionListeners()[0].actionPerformed(new ActionEvent(view.archiveMenu, ActionEvent.ACTION_PERFORMED, "Motion"));
        assertTrue(view.playing);
        assertTrue(host.lastRequest(), host.lastRequest().contains("command=arc.enter&date=") && host.lastRequest().endsWith("&folder_type=2"));
        assertTrue(view.state.fileName.startsWith("2_"));
        assertTrue(view.frameList.getItemCount() > 0);
        assertTrue(view.frameList.getItem(0).endsWith(":10:00"));
        // A file name is "2_", an eight-digit day, then hhmmss, so characters 10 and 11 are the
        // hour. The selected interval must be that hour followed by ":10:00".
        assertEquals(view.state.intervals[view.frameList.getSelectedIndex()], view.state.fileName.substring(10, 12) + ":10:00");
        assertRecorded(view);
        int frame = view.state.frameId;
        // The label shows the 1-based frame number over the 20 frames of a file.
        assertEquals((frame + 1) + "/20", view.frameLabel.getText());
        // frame by frame: back (the motion codec's backward path), then forward
        view.controls[14].trigger();
        view.controls[11].trigger();
        assertEquals(frame - 1, view.state.frameId);
        assertRecorded(view);
        view.controls[11].trigger();
        view.controls[15].trigger();
        assertEquals(frame - 1, view.state.frameId);
        assertRecorded(view);
        // file by file
        String file = view.state.fileName;
        // controls[13] followed by controls[11] moves to an earlier file, starting at its frame 0.
        view.controls[13].trigger();
        view.controls[11].trigger();
        assertTrue(view.state.fileName.compareTo(file) < 0);
        assertEquals(0, view.state.frameId);
        assertRecorded(view);
        // controls[10] leaves the archive. A frame newer than now must then come from the live
        // stream.
        view.controls[10].trigger();
        assertFalse(view.playing);
        host.frameAfter(view, System.currentTimeMillis());
        assertEquals("live", view.state.fileName);
    }

    @Test
    public void playPlaysTheFileAndALongPressPlaysNonStop() throws Exception {
        ArchivePlayer view = liveView();
        view.togglePlayback();
        view.controls[13].trigger();
        view.controls[11].trigger();
        view.controls[12].trigger();
        // Play starts the current file at frame 0.
        assertTrue(host.lastRequest(), host.lastRequest().contains("command=arc.play&file.name=" + view.state.fileName + "&frame.id=0"));
        // Waits for playback to advance at least two frames.
        Host.waitFor(() -> view.state.frameId >= 2);
        assertRecorded(view);
        // a press held for more than a second, on the transport bar
        Control play = view.controls[12];
        // The button is enabled explicitly so the press reaches it. The press lands 2 pixels
        // inside its corner.
        play.setEnabled(true);
        int x = play.getLeft() + 2, y = play.getTop() + 2;
        play.mousePressed(new MouseEvent(view.buttonBar, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, false));
        // A hold of 1100 ms is longer than a second, which makes play request arc.playnonstop.
        Thread.sleep(1100);
        play.mouseReleased(new MouseEvent(view.buttonBar, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1, false));
        assertTrue(host.lastRequest(), host.lastRequest().contains("command=arc.playnonstop&file.name="));
    }

    @Test
    public void intervalListAndDateFieldJumpToTheirTimes() throws Exception {
        ArchivePlayer view = liveView();
        view.togglePlayback();
        // List.select does not fire item listeners, so the event is dispatched to onItemSelected
        // by hand.
        view.frameList.select(0);
        view.onItemSelected(new ItemEvent(view.frameList, ItemEvent.ITEM_STATE_CHANGED, view.frameList.getItem(0), ItemEvent.SELECTED));
        // The first interval is today's midnight file in folder 1, starting at frame 0.
        assertEquals("1_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "000000", view.state.fileName);
        assertEquals(0, view.state.frameId);
        assertRecorded(view);
        // The day before today, in dd.MM.yy, as the date field expects.
        String yesterday = new SimpleDateFormat("dd.MM.yy").format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
        view.dateField.setText(yesterday);
        view.dateField.dispatchEvent(new KeyEvent(view.dateField, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '\n'));
        // The date is sent with the last second of that day, with the space encoded as %20. It
        // therefore lands on the 23:00 file at its last frame, 19.
        assertTrue(host.lastRequest(), host.lastRequest().contains("date=" + yesterday + "%2023:59:59"));
        assertTrue(view.state.fileName, view.state.fileName.endsWith("230000"));
        assertEquals(19, view.state.frameId);
        assertRecorded(view);
        view.dateField.setText("yesterday");
        // Text that is not a date is rejected with err.date.
        view.dateField.dispatchEvent(new KeyEvent(view.dateField, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '\n'));
        assertEquals("err.date", view.lastError);
    }

    @Test
    public void aLiveStreamWithoutPictureFallsBackToTheArchive() throws Exception {
        host = new Host(null);
        // Camera 2 is detached before start, so view 1's live stream has no picture and must
        // switch to the archive by itself.
        host.server.camera(2).attached = false;
        host.start();
        ArchivePlayer view = host.view(1);
        Host.waitFor(() -> view.playing && view.pixels != null);
        assertTrue(host.server.requests.stream().anyMatch(request -> request.contains("&cam.id=2&command=arc.enter&date=")));
        assertRecorded(view);
    }
}
