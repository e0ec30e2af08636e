package org.belvilix.impl.simengine;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * The discrete-event engine: a clock counting microseconds and a queue of events, run in time
 * order and, at one time, in the order they were scheduled.
 */
public class Simulator {

    /**
     * The number breaks ties, since PriorityQueue alone gives no order among equal times.
     */
    private record Event(long time, long number, Runnable action) {
    }

    /**
     * Static: one queue and one clock for the whole JVM, kept between runs.
     */
    private static final PriorityQueue<Event> events = new PriorityQueue<>(
            Comparator.comparingLong(Event::time).thenComparingLong(Event::number));
    private static long currentTime = 0;
    private static long scheduledEvents = 0;

    public static long getCurrentTime() {
        return currentTime;
    }

    /**
     * Queues the event to run delay microseconds from now.
     */
    public static void scheduleEvent(long delay, Runnable event) {
        // Each event takes the next number, fixing its place among events of the same time.
        events.add(new Event(currentTime + delay, scheduledEvents++, event));
    }

    /**
     * Runs the queued events up to endTime, those they schedule included, then sets the clock to
     * endTime.
     */
    public static void runUntil(long endTime) {
        // Events at exactly endTime still run.
        while (!events.isEmpty() && events.peek().time() <= endTime) {
            Event event = events.poll();
            currentTime = event.time();
            // The action may queue more; those due by endTime run in this same call.
            event.action().run();
        }
        // The clock jumps to endTime even if the queue ran dry earlier, so later delays count from
        // there.
        currentTime = endTime;
    }

}
