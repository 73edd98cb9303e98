/*
 * Plain record of a tag, a name and three flags: active, armed and alarmed.
 */
package app.monitor;

public class StreamOptions {
	String tag;
	String name;
	boolean active;
	boolean armed;
	boolean alarmed;
}
