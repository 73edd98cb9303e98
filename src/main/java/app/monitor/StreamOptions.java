package app.monitor;

public class StreamOptions {
	String title;
	String subtitle;
	boolean active;
	boolean recording;
	boolean mirrored;
}
