/*
 * Tracks whether the owning player has keyboard focus and refreshes its controls on each change;
 * on gaining focus it also re-shows the last error, plus either the current frame's formatted date
 * (when attached) or an empty status.
 */
package app.monitor;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusHandler extends FocusAdapter {
	private final ArchivePlayer owner;

	FocusHandler(final ArchivePlayer owner) {
		this.owner = owner;
	}

	public void focusGained(FocusEvent event) {
		owner.state.focused=true;
		owner.updateControls();
		ArchivePlayer.logErrorStatic(owner, owner.lastError);
		ArchivePlayer.logStatusStatic(owner, owner.state.attached ? owner.dateTimeFormat.format(owner.state.frameDate) : "");
	}

	public void focusLost(FocusEvent event) {
		owner.state.focused=false;
		owner.updateControls();
	}
}
