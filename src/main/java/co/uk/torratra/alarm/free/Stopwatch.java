/*
 * Measures elapsed time and reports it to a TickListener through messages posted to its own
 * Handler. start() sets startTime (one second back on a fresh start, or back by the paused amount
 * to resume), reports once and schedules the first tick. Each tick reports the elapsed time and
 * reschedules itself. stop() cancels pending ticks and keeps the elapsed time for the next
 * start().
 */
package co.uk.torratra.alarm.free;

import android.os.Handler;
import android.os.Message;

public class Stopwatch {
	private int speed;
	public static int defaultSpeed = 5;

	final TickListener listener;

	public Stopwatch(Runnable r, TickListener listener) {
		this(r, listener, defaultSpeed);
	}

	public Stopwatch(Runnable r, TickListener listener, int speed) {
		this.speed = speed;
		this.listener = listener;
	}

	/**
	 * Created with the no-argument Handler, so ticks run on the looper of the thread that builds
	 * the Stopwatch.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			if (m.what == 0) {
				long t = System.currentTimeMillis() - getStartTime();
				listener.onTick(t);
				// Aims just past the next whole second, then multiplies by speed: t = 2350 gives
				// 650 + 10 = 660 ms, and 3300 ms at the default speed of 5.
				long millisLeftInSecond = 1000 - (t % 1000);
				int ms = (int) millisLeftInSecond + 10;
				ms = ms * speed;
				handler.sendMessageDelayed(handler.obtainMessage(0), ms);
			} else {
				super.handleMessage(m);
			}
		}
	};

	public void start() {
		if (pausedAt > 0) {
			// If previously stopped, start where we left off
			startTime = System.currentTimeMillis() - pausedAt;
			listener.onTick(pausedAt);
		} else {
			// Start one second in
			startTime = System.currentTimeMillis() - 1000;
			listener.onTick(1000);
		}
		pausedAt = 0;
		long millisLeftInSecond = 1000 - (startTime % 1000);
		int ms = (int) millisLeftInSecond + 10;
		ms = ms * speed;
		handler.sendMessageDelayed(handler.obtainMessage(0), ms);
	}

	private long startTime = 0;
	private long elapsedAtStop = 0;
	private long pausedAt = 0;

	public long getStartTime() {
		return startTime;
	}

	public void stop() {
		elapsedAtStop = System.currentTimeMillis() - startTime;
		// The next start resumes from here.
		pausedAt = elapsedAtStop;
		handler.removeMessages(0);
		listener.onTick(elapsedAtStop);
	}

}
