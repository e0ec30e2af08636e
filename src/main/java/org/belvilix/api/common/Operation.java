package org.belvilix.api.common;

/**
 * An operation run on the simulator; it reports its end to an {@link OperationCallback}.
 */
public interface Operation<T> {

    /**
     * May only queue the operation; the work can then run later in simulated time.
     */
    void scheduleImmediately();

    /**
     * Holds whatever the operation finished with, readable from inside the callback.
     */
    T getResult();

}
