/*
 * Receives an operation's end; KademliaOperation.finish stores the result, then calls one of
 * these.
 */
package org.belvilix.api.common;

public interface OperationCallback<T> {

    void calledOperationSucceeded(Operation<T> op);

    void calledOperationFailed(Operation<T> op);

}
