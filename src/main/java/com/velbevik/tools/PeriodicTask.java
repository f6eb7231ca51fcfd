package com.velbevik.tools;

import android.os.Handler;
import android.os.Looper;

/**
 * A convenience class for periodic timer events.
 */
public final class PeriodicTask {
	
	private int intervalMillis= 1000;
	private boolean running= false;
	private Handler handler= new Handler(Looper.getMainLooper());

	private Runnable task;
	
	private PeriodicTask(Runnable runnable, final byte dummy) {
		// The wrapper reposts itself after each run, so the interval counts from the end of a
		// tick. Repeats run on the main looper.
		this.task= new Runnable() {
			 
            @Override
            public final void run() {
                runnable.run();
                handler.postDelayed(this, intervalMillis);
            }
            
        };
	}
	
	/**
	 * Constructor.
	 * 
	 * @param runnable the task logic
	 */
	public PeriodicTask(Runnable runnable) {
		this(runnable, (byte) 0);
	}
	
	//start timer function 
	public synchronized final void start() {
		if (this.running)
			return;
		
		// The first tick runs at once on the calling thread; the running flag blocks a second
		// start.
		this.task.run();
		this.running= true;
	}
	
	//stop timer function
	public synchronized final void stop()
	{
		this.handler.removeCallbacks(task);
		this.running= false;
	}
}
