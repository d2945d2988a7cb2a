/*
 * Static hooks for the stages of an RTCP feedback request: request, error, sent and done. Each has
 * an empty body, so calls never reach the listener and leave the request untouched.
 */
package app.cast.dispatch;

import com.google.android.exoplayer2.source.rtsp.RtcpFeedbackRequest;
import com.google.android.exoplayer2.source.rtsp.RtspFeedbackListener;

public abstract class RtspFeedbackUtil {
   public static void onFeedbackRequest(RtspFeedbackListener listener, RtcpFeedbackRequest request) {
   }

   public static void onFeedbackRequestError(RtspFeedbackListener listener, RtcpFeedbackRequest request, Exception e) {
   }

   public static void onFeedbackRequestSent(RtspFeedbackListener listener, RtcpFeedbackRequest request) {
   }

   public static void onFeedbackRequestDone(RtspFeedbackListener listener, RtcpFeedbackRequest request) {
   }
}
