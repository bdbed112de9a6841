package executor;

import java.util.Vector;

/**
 * One worker thread: the tasks handed to {@link #doInThread(Runnable)} run on it, one after the
 * other, in the order they were given.
 */
public class ExecutorThread extends Thread {
	private final Vector tasks = new Vector();

	public void doInThread(Runnable task) {
		synchronized (tasks) {
			tasks.addElement(task);
			tasks.notify();
		}
	}

	public void run() {
		while (true) {
			Runnable task;
			synchronized (tasks) {
				while (tasks.isEmpty()) {
					try {
						tasks.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				task = (Runnable) tasks.elementAt(0);
				tasks.removeElementAt(0);
			}
			task.run();
		}
	}
}
