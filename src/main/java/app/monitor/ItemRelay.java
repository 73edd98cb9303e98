/*
 * Forwards every item selection event unchanged to the owning player's onItemSelected handler.
 */
package app.monitor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemRelay implements ItemListener {
	ArchivePlayer owner;

	ItemRelay(final ArchivePlayer owner) {
		this.owner=owner;
	}

	public void itemStateChanged(final ItemEvent event) {
		owner.onItemSelected(event);
	}
}
