/*
 * Hands a value computed on one thread to a thread waiting on the latch. Run makes one call on the
 * target, stores the return in the shared reference and then counts the latch down.
 */
package app.cast.dispatch;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs one call on a worker thread and hands its return value back through result. A taskType of 0
 * selects the RtspMediaPeriod target, and any other value selects the RtcpFeedbackController.
 */
public final class ResultLatchTask implements Runnable {
    public final int taskType;
    public final Object target;
    public final AtomicReference result;
    public final int start;
    public final int end;
    public final CountDownLatch latch;

    /**
     * taskType comes last among the arguments, and start and end are passed unchanged as the two
     * call arguments.
     */
    public ResultLatchTask(Object target, AtomicReference result, int start, int end, CountDownLatch latch, int taskType) {
        this.taskType = taskType;
        this.target = target;
        this.result = result;
        this.start = start;
        this.end = end;
        this.latch = latch;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0:
                AtomicReference result = this.result;
                int start = this.start;
                int end = this.end;
                CountDownLatch latch = this.latch;
                com.google.android.exoplayer2.source.rtsp.RtspMediaPeriod rtspSource = (com.google.android.exoplayer2.source.rtsp.RtspMediaPeriod) this.target;
                try {
                    result.set(rtspSource.F(start, end));
                } finally {
                    latch.countDown();
                }
                break;
            default:
                AtomicReference result2 = this.result;
                int start2 = this.start;
                int end2 = this.end;
                CountDownLatch latch2 = this.latch;
                RtcpFeedbackController controller = (RtcpFeedbackController) this.target;
                try {
                    // Here start and end become the two sendFeedback arguments, the same method
                    // DispatchTask calls with 0 as its first argument.
                    result2.set(controller.sendFeedback(start2, end2));
                } finally {
                    latch2.countDown();
                }
        }
    }
}
