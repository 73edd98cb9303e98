/*
 * Dispatches a player's menu commands by comparing the command text with translated labels. Arm
 * and record toggles call the player, while "get" and "drop" set the overall arm state and then
 * each zone's. Any other command is matched against zone names to toggle that zone. Checks run in
 * order and each fixed-label match returns, so the zone-name loop runs only when none matched.
 */
package app.monitor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

class ToolbarActionListener implements ActionListener {
	private final ArchivePlayer owner;

	ToolbarActionListener(final ArchivePlayer owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent event) {
		if (event.getActionCommand().equals(owner.monitor.translate("m.act.arm.off")) || event.getActionCommand().equals(owner.monitor.translate("m.act.arm"))) {
			owner.sendArmCommand();
			return;
		}

		if (event.getActionCommand().equals(owner.monitor.translate("m.act.rec.off")) || event.getActionCommand().equals(owner.monitor.translate("m.act.rec"))) {
			owner.toggleRecording();
			return;
		}

		if (event.getActionCommand().equals(owner.monitor.translate("m.act.get"))) {
			ArchivePlayer.sendArmStateStatic(owner, true);
			for (Enumeration e = owner.state.zones.elements(); e.hasMoreElements();) {
				StreamOptions zone = (StreamOptions)e.nextElement();
				ArchivePlayer.sendZoneArmStatic(owner, true, zone.tag);
			}
			return;
		}

		if (event.getActionCommand().equals(owner.monitor.translate("m.act.drop"))) {
			ArchivePlayer.sendArmStateStatic(owner, false);
			for (Enumeration e = owner.state.zones.elements(); e.hasMoreElements();) {
				StreamOptions zone = (StreamOptions)e.nextElement();
				ArchivePlayer.sendZoneArmStatic(owner, false, zone.tag);
			}
			return;
		}

		// This label triggers the same arm command as the arm toggles above.
		if (event.getActionCommand().equals(owner.monitor.translate("m.cz.bsk"))) {
			owner.sendArmCommand();
			return;
		}

		// Each zone whose name equals the command is toggled to the opposite of its current armed
		// flag, so duplicate names flip each of them.
		for (Enumeration e = owner.state.zones.elements(); e.hasMoreElements();) {
			StreamOptions zone = (StreamOptions)e.nextElement();
			if (event.getActionCommand().equals(zone.name)) {
				ArchivePlayer.sendZoneArmStatic(owner, !zone.armed, zone.tag);
			}
		}
	}
}
