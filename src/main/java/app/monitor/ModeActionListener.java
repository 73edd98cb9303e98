/*
 * Maps a menu command to an archive folder type from 1 to 4 by comparing it with the translated
 * labels, then toggles playback.
 */
package app.monitor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ModeActionListener implements ActionListener {
	private final ArchivePlayer owner;

	ModeActionListener(final ArchivePlayer owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent event) {
		if (event.getActionCommand().equals(owner.monitor.translate("m.arch.1"))) owner.state.folderType = 1;
		if (event.getActionCommand().equals(owner.monitor.translate("m.arch.2"))) owner.state.folderType = 2;
		if (event.getActionCommand().equals(owner.monitor.translate("m.arch.3"))) owner.state.folderType = 3;
		if (event.getActionCommand().equals(owner.monitor.translate("m.arch.4"))) owner.state.folderType = 4;
		// togglePlayback runs for every command; one matching no label leaves folderType at its
		// previous value.
		owner.togglePlayback();
	}
}
