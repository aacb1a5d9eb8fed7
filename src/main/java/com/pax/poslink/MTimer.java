/*
 * Counts elapsed time in ticks of about 100 ms. A Timer thread, started at construction, runs a
 * task that increments a counter at once and then every 100 ms, and callers read or reset that
 * counter.
 */
package com.pax.poslink;

import java.util.Timer;
import java.util.TimerTask;

public class MTimer {

    Timer timer = null;
    private TickTask tickTask = null;

    public MTimer() {
        this.timer = new Timer();
        this.tickTask = new TickTask();
        // no delay, repeat every 100 ms
        this.timer.schedule(this.tickTask, 0, 100);
    }

    public int getTick() {
        return tickTask.getTick();
    }

    public void setTick(int s) {
        // Locks the task itself, the same monitor its synchronized run and getTick use, so a reset
        // cannot interleave with an increment; after a reset to 0, a reading of 50 means roughly 5
        // s have passed.
        synchronized (tickTask) {
            tickTask.tick = s;
        }
    }

    public void purgeAndCancel() {
        // Cancelling stops the timer thread, after which getTick stays frozen at its last value.
        if (timer != null) {
            timer.purge();
            timer.cancel();
        }
    }

    static class TickTask extends TimerTask {
        private int tick = 0;

        public synchronized int getTick() {
            return tick;
        }

        public TickTask() {
            this.tick = 0;
        }

        @Override
        public synchronized void run() {
            tick++;
        }
    }
}
