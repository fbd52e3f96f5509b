/**
 * Opens every package for reflection and reads logging, option parsing and desktop modules.
 */
open module ErrorReporter {
	
	requires java.logging;
	
	requires jopt.simple;
	
	requires transitive java.desktop;
	
}
