package nn.pp.remoteconsole;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Calls its listener every delay milliseconds after start(), or once when repeats are off. All
 * timers share one daemon thread, which ResourceCleaner ends when the applet is destroyed.
 */
public class PeriodicTimer {
    private static Timer scheduler;

    private int delay;
    private ActionListener listener;
    private boolean repeats = true;
    private TimerTask task;

    public PeriodicTimer(int delay, ActionListener listener) {
        this.delay = delay;
        this.listener = listener;
    }

    public void setRepeats(boolean repeats) {
        this.repeats = repeats;
    }

    /** restarts the delay when already running */
    public synchronized void start() {
        stop();
        task = new TimerTask() {
            public void run() {
                synchronized (PeriodicTimer.this) {
                    if (task != this) return;
                    if (!repeats) task = null;
                }
                listener.actionPerformed(new ActionEvent(PeriodicTimer.this, ActionEvent.ACTION_PERFORMED, null));
            }
        };
        synchronized (PeriodicTimer.class) {
            if (scheduler == null) scheduler = new Timer("PeriodicTimer", true);
            if (repeats) scheduler.schedule(task, delay, delay);
            else scheduler.schedule(task, delay);
        }
    }

    public synchronized void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public synchronized boolean isRunning() {
        return task != null;
    }

    /** ends the shared thread; a timer started later makes a new one */
    static synchronized void cancelAll() {
        if (scheduler != null) {
            scheduler.cancel();
            scheduler = null;
        }
    }
}
