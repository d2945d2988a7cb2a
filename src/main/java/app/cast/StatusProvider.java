/*
 * Reports readiness as seen from the sender side and from the receiver side.
 */
package app.cast;

public interface StatusProvider {
    ReceiverReadiness getSenderStatus();

    ReceiverReadiness getReceiverStatus();
}
