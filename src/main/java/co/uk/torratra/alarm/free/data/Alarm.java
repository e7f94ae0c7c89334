/*
 * Mutable record of one alarm row, whose public fields AlarmRepository copies to and from database
 * columns.
 */
package co.uk.torratra.alarm.free.data;

public class Alarm {

	public Alarm() {
		super();
	    dayFlags = new int[7];
	}

	public int sunday;
	public int monday;
	public int tuesday;
	public int wednesday;
	public int thursday;
	public int friday;
	public int saturday;
	
	public String daysText = "";
	public boolean snoozing = false;
	
	public long alarmId = 0;
	public String description = "";
	public int hour = 0;
	public int minute = 0;
	public int active = 0;
	public String sound = "";
	
	public int vibrate = 1;
	/**
	 * Seven slots, Sunday at index 0 through Saturday at 6.
	 */
	public int[] dayFlags;
}
