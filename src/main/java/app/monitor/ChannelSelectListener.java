/*
 * Turns a menu action naming a camera into a channel switch: the command text is compared with the
 * owner's camera names, and the first matching index goes to the monitor's selectChannel.
 */
package app.monitor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChannelSelectListener implements ActionListener {
	private final ArchivePlayer owner;

	ChannelSelectListener(final ArchivePlayer owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent event) {
		for (int i=0;i<owner.state.getCameraNames().length;i++) {
			if (event.getActionCommand().equals(owner.state.getCameraNames()[i])) {
				owner.monitor.selectChannel(i, owner);
				break;
			}
		}
	}
}
