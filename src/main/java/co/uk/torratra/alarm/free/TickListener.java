/*
 * Callback that receives an elapsed time in milliseconds.
 */
package co.uk.torratra.alarm.free;

public interface TickListener {
	void onTick(long tickLengthInMillis);
}
