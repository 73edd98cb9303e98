/*
 * One parsed message: source, tag, command name and a parameter table that starts empty.
 */
package app.monitor;

import java.util.Hashtable;

class MessageState {
	String source;
	String tag;
	String command;
	Hashtable params;

	MessageState() {
		this.source = null;
		this.tag = null;
		this.command = null;
		this.params = new Hashtable();
	}
}
