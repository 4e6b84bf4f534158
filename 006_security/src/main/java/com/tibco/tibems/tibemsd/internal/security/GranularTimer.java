package com.tibco.tibems.tibemsd.internal.security;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * This is a simple timer system that performs two tasks
 * on each tick:
 * <ul>
 *   <li> removing entries that have been marked as invalid
 *   <li> running tasks that have expired and removing them from
 *   the event queue
 * </ul>
 */
class GranularTimer {

  /**
   * Represents a unit of code to run at some later point.
   */
  static abstract class Task implements Comparable<Task>, Runnable {
    /**
     * Sort timers from nearest goal to farthest
     */
    public int compareTo(Task t) {
      if (t.fireTime < fireTime) {
        return 1;
      } else if (t.fireTime > fireTime) {
        return -1;
      } else {
        return 0;
      }
    }

    /**
     * Unscheduled tasks keep Long.MAX_VALUE, so they sort last and are never due.
     */
    private long fireTime = Long.MAX_VALUE;

    /**
     * @return the time in milliseconds since the epoch when the
     * task is scheduled to run.
     */
    long getFireTime() {
      return fireTime;
    }

    private volatile boolean canceled = false;

    /**
     * Prevent this task from running
     */
    void cancel() {
      synchronized (this) {
        canceled = true;
      }
    }
  }

  private class Executor extends TimerTask {
    public void run() {
      long now = System.currentTimeMillis();
      Queue<Task> todo = new LinkedList<Task>();
      // Due tasks are gathered while holding q but run only after it is released, so a slow task
      // does not block schedule(), size() or cancel().
      synchronized(q) {
        Iterator<Task> i = q.iterator();
        while (i.hasNext()) {
          Task t = i.next();
          // Each task is checked under its own lock, which is the lock cancel() and schedule()
          // use, so a cancel is seen here without a race.
          synchronized(t) {
            // Clean up canceled timers
            if (t.canceled) {
              i.remove();
              continue;
            }

            // If we're there, then queue up to run.
            if (t.fireTime <= now) {
              i.remove();
              todo.offer(t);
            }
          }
        }
      }

      for (Task t : todo) {
        t.run();
      }
    }
  }
  private Queue<Task> q = new LinkedList<Task>();
  private Timer timer;

  GranularTimer(long period, TimeUnit topLevelUnit, String timerName,
      boolean useDaemon) {
    this.timer = new Timer(timerName, useDaemon);

    // Setup the top level timer to tick at the time granularity we want
    long millis = topLevelUnit.toMillis(period);
    // A task runs on the first tick at or after its fire time. With a 200 ms period, a task due in
    // 50 ms may run up to about 200 ms late.
    timer.schedule(new Executor(), millis, millis);
  }

  void schedule(Task t, long millisFromNow) {
    boolean alreadyCanceled = false;
    // Setting fireTime and reading canceled under the same lock means a task canceled before
    // scheduling is never queued.
    synchronized (t) {
      t.fireTime = System.currentTimeMillis() + millisFromNow;
      if (t.canceled) {
        alreadyCanceled = true;
      }
    }

    if (!alreadyCanceled) {
      synchronized(q) {
        q.offer(t);
      }
    }
  }

  /**
   * Stops the ticks and drops queued tasks without running them.
   */
  void cancel() {
    timer.cancel();
    synchronized(q) {
      q.clear();
    }
  }

  /**
   * @return the number of unexpired/uncollected objects in the timer.
   */
  int size() {
    synchronized(q) {
      return q.size();
    }
  }

}
