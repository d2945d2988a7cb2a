package upload;

/**
 * The policy an analytics event spool is created with (CastReceiverSupport's deque role). The
 * spool only requires that one is given; it reads nothing from it.
 */
public final class QueuePolicy {
}
