/*
 * States a cast request moves through; RequestRecord.isTerminal treats rejections, endings,
 * failures and UNKNOWN_REQUEST as final.
 */
package app.cast;

public enum RequestState {
    ACCEPTED_PREPARING_UI,
    WAITING_USER_CONFIRM,
    WAITING_LEGAL_CONSENT,
    WAITING_PREEMPT_CONFIRM,
    REJECTED_NOT_READY,
    REJECTED_UNSUPPORTED_MEDIA,
    REJECTED_BUSY,
    PREPARING_UI,
    READY_TO_RECEIVE,
    ACTIVE,
    STOPPED,
    ENDED,
    PREEMPTED,
    FAILED,
    CANCELLED,
    EXPIRED,
    UNKNOWN_REQUEST
}
