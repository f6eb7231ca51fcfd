package org.mapsforge.android.maps;

/**
 * Work on a thread of its own: it waits until shouldRun() is true (a notify() on this object wakes
 * it up), then runs step(), and repeats until interrupted; onThreadStop() runs last. Not a Thread
 * itself, as getPriority() is final there.
 */
public abstract class WorkerThread implements Runnable {
	public enum Priority {
		ABOVE_NORMAL((Thread.NORM_PRIORITY + Thread.MAX_PRIORITY) / 2), BELOW_NORMAL((Thread.NORM_PRIORITY + Thread.MIN_PRIORITY) / 2), NORMAL(Thread.NORM_PRIORITY);

		final int value;

		Priority(int value) {
			this.value = value;
		}
	}

	private Thread thread;
	/** Set once interrupted; a caught InterruptedException does not clear it. */
	protected volatile boolean stopped;

	protected static void sleep(long millis) throws InterruptedException {
		Thread.sleep(millis);
	}

	/** Starts the thread; later calls do nothing. */
	public synchronized void start() {
		if (this.thread == null) {
			this.thread = new Thread(this, getThreadName());
			this.thread.setPriority(getPriority().value);
			this.thread.start();
		}
	}

	public void interrupt() {
		this.stopped = true;
		Thread t;
		synchronized (this) {
			t = this.thread;
		}
		if (t != null) {
			t.interrupt();
		}
	}

	public boolean isInterrupted() {
		return this.stopped;
	}

	@Override
	public final void run() {
		while (!isInterrupted()) {
			synchronized (this) {
				while (!isInterrupted() && !shouldRun()) {
					try {
						wait();
					} catch (InterruptedException e) {
						this.stopped = true;
					}
				}
			}
			if (isInterrupted()) {
				break;
			}
			try {
				step();
			} catch (InterruptedException e) {
				this.stopped = true;
			}
		}
		onThreadStop();
	}

	protected abstract Priority getPriority();

	protected abstract boolean shouldRun();

	protected abstract void step() throws InterruptedException;

	protected abstract void onThreadStop();

	protected abstract String getThreadName();
}
