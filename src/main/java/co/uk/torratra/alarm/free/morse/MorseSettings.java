/*
 * Global flags held in static fields, both defaulting to false.
 */
package co.uk.torratra.alarm.free.morse;

public class MorseSettings {
	
	public static boolean soundEnabled;
	public static boolean debug;
	
}
