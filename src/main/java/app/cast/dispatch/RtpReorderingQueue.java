/*
 * Reorders the packets of one RTP stream and keeps them in a TreeSet. onPacketReceived drops late
 * arrivals, restarts on large sequence jumps and queues the rest. pollPacket hands packets out in
 * order, holds a gap back while a generic NACK is outstanding, and asks for a keyframe when a gap
 * is given up. requestNack, retryNack and onPacketRecovered share the NACK state (first missing
 * sequence, bitmasks, deadlines), and resetNackState clears it on every reset. The receive, poll
 * and reset paths are synchronized on the instance, and the listener receives stats on each reset.
 */
package app.cast.dispatch;

import android.os.Looper;
import android.os.SystemClock;

import app.task.RuntimeStateHolder;
import cast.sort.OrderingComparator;
import receiver.support.ReceiverSupport;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.rtsp.RtcpFeedbackPolicy;
import com.google.android.exoplayer2.source.rtsp.RtpReorderingStats;
import com.google.android.exoplayer2.source.rtsp.RtspBacklogRecoveryPolicy;
import com.google.android.exoplayer2.source.rtsp.RtspBacklogRecoveryStats;
import com.google.android.exoplayer2.source.rtsp.RtspMediaPeriod;

import java.util.TreeSet;

public final class RtpReorderingQueue {
   public final boolean backlogRecoveryEnabled;
   public final RtspBacklogRecoveryPolicy backlogRecoveryPolicy;
   public long cumulativeDistance;
   public int duplicateCount;
   /**
    * Sequence of the last released packet, or one before the first queued packet after a reset; -1
    * while uninitialized.
    */
   public int expectedSequenceNumber;
   public final RuntimeStateHolder listener;
   public long maxArrivalJitterMs;
   public int maxReorderDistance;
   public long maxQueueDelayMs;
   public final boolean nackEnabled;
   public int nackRetryCount;
   /**
    * Sequence of the last NACK gap that fully recovered, reported in stats; -1 until one recovers.
    */
   public int recoveredNackSeq = -1;
   public int recoveredGapSize;
   public final RtcpFeedbackPolicy feedbackPolicy;
   public final boolean feedbackSupported;
   public int nackBaseSequence;
   public long nackCount;
   public long nackLostPackets;
   public long nackAbandonCount;
   public long nackGapSkipCount;
   public long recoveredCount;
   public long recoveryDelayMs;
   public long nackRetransmitCount;
   public final RtcpFeedbackController nackSender;
   /**
    * First missing sequence of the outstanding NACK; -1 means no NACK is pending, which every NACK
    * path checks first.
    */
   public int nackSeqIndex = -1;
   /**
    * Bits for the lost packets after nackSeqIndex, as sent; for a gap of 3 this is binary 11.
    */
   public int nackBitmask;
   /**
    * C.TIME_UNSET marks an unset time here and in lastArrivalTimeMs;
    * checks compare against this exact value.
    */
   public long nackDeadlineMs = C.TIME_UNSET;
   /**
    * Time after which retryNack may resend. After the first send it is halfway to the deadline,
    * and after a resend it is the deadline itself. Later calls at that time return early at the
    * deadline check, so at most one resend happens per NACK.
    */
   public long nackRetryAfterMs = C.TIME_UNSET;
   public long nackSentTimeMs = C.TIME_UNSET;
   public int nackGapSize;
   /**
    * Bit i stays set while packet nackSeqIndex+i is still missing; a gap of 3 starts as binary
    * 111.
    */
   public int pendingNackBits;
   public long reorderSampleCount;
   public long totalReorderDistance;
   /**
    * Its first element is the packet pollPacket considers next; add returns false when an equal
    * element is already present.
    */
   public final TreeSet packetQueue;
   public int lastPoppedSeq;
   public int lastQueuedSeq;
   public long lastArrivalTimeMs;
   /**
    * Sequence of the most recently added packet, updated even for duplicates; -1 when
    * uninitialized.
    */
   public int lastSequenceNumber;
   public int queueResetCount;
   public final boolean statsTracking;
   public final int streamId;
   public final int trackType;
   public long discardedCount;
   public int lateCount;
   public final int reorderThreshold;
   /**
    * Set to 0 on each received packet, 3 after a reorder or an abandoned gap, and 4 after a jump
    * or backlog reset; volatile so other threads see writes without taking the lock.
    */
   public volatile int reorderState;
   public long receivedPacketCount;
   public boolean initialized;

   public RtpReorderingQueue(int streamId, int trackType, RuntimeStateHolder listener, RtcpFeedbackController nackSender, int reorderThreshold, boolean nackEnabled, RtspBacklogRecoveryPolicy backlogRecoveryPolicy, boolean feedbackSupported, RtcpFeedbackPolicy feedbackPolicy) {
      this.streamId = streamId;
      this.trackType = trackType;
      this.listener = listener;
      this.nackSender = nackSender;
      this.reorderThreshold = reorderThreshold;
      this.nackEnabled = nackEnabled;
      this.backlogRecoveryPolicy = backlogRecoveryPolicy;
      this.feedbackPolicy = feedbackPolicy;
      this.feedbackSupported = feedbackSupported;
      // These flags are fixed for the queue's life; statsTracking also requires track type 1,
      // feedback support and an enabled policy.
      this.backlogRecoveryEnabled = listener != null && backlogRecoveryPolicy.isRtpReorderBacklogRecoveryEnabled();
      this.statsTracking = trackType == 1 && listener != null && feedbackSupported && backlogRecoveryPolicy.isEnabled();
      this.packetQueue = new TreeSet<>(new OrderingComparator(2));
      this.lastPoppedSeq = -1;
      this.lastQueuedSeq = -1;
      // Starts uninitialized without counting a reset or notifying the listener; the first packet
      // then seeds expectedSequenceNumber.
      this.resetQueue(false);
   }

   // Signed distance between two 16-bit RTP sequence numbers, taking wrap-around into account.
   public static int sequenceDelta(int sequence, int reference) {
      int delta = sequence - reference;
      // Differences over 1000 are retried across the 65536 wrap. For sequence 5 and reference
      // 65530, delta is -65525 and the wrapped distance is 11, so 11 is returned because 5 is
      // ahead.
      if (Math.abs(delta) > 1000) {
         int wrappedDelta = Math.min(sequence, reference) - Math.max(sequence, reference) + 65536;
         // If the wrapped distance is also 1000 or more, the raw difference is returned: 3000
         // against 100 gives 2900. Callers treat any magnitude of 1000 or more as a jump.
         if (wrappedDelta < 1000) {
            return sequence >= reference ? -wrappedDelta : wrappedDelta;
         }
      }

      return delta;
   }

   /**
    * When backlog recovery is on, tracks the largest gap between consecutive arrival timestamps,
    * counting negative gaps as 0. The last sequence and arrival are updated even when the set
    * rejects the packet as a duplicate.
    */
   public synchronized void enqueue(TimestampedRtpPacket packet) {
      if (this.backlogRecoveryEnabled) {
         long lastArrival = this.lastArrivalTimeMs;
         if (lastArrival != C.TIME_UNSET) {
            this.maxArrivalJitterMs = Math.max(this.maxArrivalJitterMs, Math.max(0L, packet.timestampMs - lastArrival));
         }
      }

      this.lastSequenceNumber = packet.packet.sequenceNumber;
      this.lastArrivalTimeMs = packet.timestampMs;
      if (!this.packetQueue.add(packet)) {
         ++this.duplicateCount;
      }

   }

   /**
    * Drops any outstanding NACK so nackSeqIndex is -1 again; the NACK counters used for stats are
    * left untouched.
    */
   public void resetNackState() {
      this.nackSeqIndex = -1;
      this.nackBitmask = 0;
      this.nackBaseSequence = 0;
      this.nackDeadlineMs = C.TIME_UNSET;
      this.nackRetryAfterMs = C.TIME_UNSET;
      this.nackSentTimeMs = C.TIME_UNSET;
      this.pendingNackBits = 0;
      this.nackGapSize = 0;
      this.nackRetryCount = 0;
   }

   /**
    * Gates the NACK stat counters: NACKs must be usable and feedback supported.
    */
   public boolean isNackFeedbackActive() {
      return this.isNackEnabled() && this.feedbackSupported;
   }

   /**
    * The oldest age is elapsedRealtime minus the first queued packet's timestamp, clamped at 0,
    * and 0 for an empty queue. delta is reported as given: 0 from backlog and explicit resets, the
    * jump distance from onPacketReceived.
    */
   public synchronized RtpReorderingStats buildReorderingStats(int delta) {
      TreeSet queue = this.packetQueue;
      long oldestAgeMs;
      if (queue.isEmpty()) {
         oldestAgeMs = 0L;
      } else {
         oldestAgeMs = Math.max(0L, SystemClock.elapsedRealtime() - ((TimestampedRtpPacket)queue.first()).timestampMs);
      }

      return new RtpReorderingStats(this.streamId, this.trackType, this.packetQueue.size(), this.lastSequenceNumber, this.expectedSequenceNumber, delta, this.lateCount, this.duplicateCount, this.queueResetCount, oldestAgeMs, this.getQueueSpanMs(), this.cumulativeDistance, this.receivedPacketCount, this.totalReorderDistance, this.discardedCount, this.reorderSampleCount, this.maxReorderDistance, this.lastPoppedSeq, this.lastQueuedSeq, this.nackCount, this.nackLostPackets, this.nackRetransmitCount, this.nackAbandonCount, this.nackGapSkipCount, this.recoveredCount, this.recoveredGapSize, this.recoveryDelayMs, this.recoveredNackSeq);
   }

   /**
    * Time between the first queued packet's timestamp and the latest arrival, clamped at 0; 0 when
    * the queue is empty or no arrival is recorded.
    */
   public long getQueueSpanMs() {
      TreeSet queue = this.packetQueue;
      long spanMs = 0L;
      if (!queue.isEmpty()) {
         long lastArrival = this.lastArrivalTimeMs;
         if (lastArrival != C.TIME_UNSET) {
            spanMs = Math.max(0L, lastArrival - ((TimestampedRtpPacket)queue.first()).timestampMs);
         }
      }

      return spanMs;
   }

   /**
    * Called after a packet is queued. When a configured limit is reached, it drops everything but
    * that packet, restarts ordering from it, reports both stats objects and may ask for a
    * keyframe.
    */
   public void handleBacklogRecovery(TimestampedRtpPacket packet) {
      if (this.backlogRecoveryPolicy.isRtpReorderBacklogRecoveryEnabled()) {
         int queueSize = this.packetQueue.size();
         TreeSet queue = this.packetQueue;
         long oldestAgeMs;
         if (queue.isEmpty()) {
            oldestAgeMs = 0L;
         } else {
            oldestAgeMs = Math.max(0L, SystemClock.elapsedRealtime() - ((TimestampedRtpPacket)queue.first()).timestampMs);
         }

         long spanMs = this.getQueueSpanMs();
         // The queue is only reset once one of the configured depth, age or span limits is reached.
         int maxDepth = this.backlogRecoveryPolicy.maxRtpReorderQueueDepth;
         // A limit of 0 or less disables that check; with a depth limit of 200 and 200 queued
         // packets, the reset runs.
         if (maxDepth <= 0 || queueSize < maxDepth) {
            long maxAgeMs = this.backlogRecoveryPolicy.maxRtpReorderQueueAgeMs;
            if (maxAgeMs <= 0L || oldestAgeMs < maxAgeMs) {
               long maxSpanMs = this.backlogRecoveryPolicy.maxRtpReorderQueueSpanMs;
               if (maxSpanMs <= 0L || spanMs < maxSpanMs) {
                  return;
               }
            }
         }

         ++this.queueResetCount;
         // The triggering packet is kept, so one fewer than the queue size is dropped.
         int droppedCount = Math.max(0, queueSize - 1);
         int nextSequence = RtpPacketHeader.extendSequence(this.expectedSequenceNumber);
         int previousExpected = this.expectedSequenceNumber;
         int previousLast = this.lastSequenceNumber;
         this.packetQueue.clear();
         this.resetNackState();
         // Setting expected to one before this packet makes it the next to be released.
         this.expectedSequenceNumber = ReceiverSupport.toUnsigned16(packet.packet.sequenceNumber - 1);
         this.packetQueue.add(packet);
         this.lastSequenceNumber = packet.packet.sequenceNumber;
         this.lastArrivalTimeMs = packet.timestampMs;
         this.reorderState = 4;
         RuntimeStateHolder stateListener = this.listener;
         if (stateListener != null) {
            stateListener.onRtpReorderingQueueReset(this.buildReorderingStats(0));
            this.listener.onRtspBacklogQueueReset(new RtspBacklogRecoveryStats(this.streamId, this.trackType, queueSize, droppedCount, oldestAgeMs, spanMs, SystemClock.elapsedRealtime(), nextSequence, packet.packet.sequenceNumber, previousExpected, previousLast, this.maxArrivalJitterMs, this.maxQueueDelayMs, false, 0L, C.TIME_UNSET, null));
         }

         // Cleared only after the report, so the listener sees the values that led to the reset.
         this.maxArrivalJitterMs = 0L;
         this.maxQueueDelayMs = 0L;
         // Uses the nackEnabled flag passed to the constructor rather than isNackEnabled.
         if (this.nackEnabled) {
            RtcpFeedbackController sender = this.nackSender;
            if (sender != null) {
               sender.maybeRequestKeyframe(4);
            }
         }
      }

   }

   /**
    * NACKs are usable only for track type 1 with the policy enabled, generic NACK allowed and a
    * listener present.
    */
   public boolean isNackEnabled() {
      return this.trackType == 1 && this.backlogRecoveryPolicy.isEnabled() && this.feedbackPolicy.canSendGenericNack() && this.listener != null;
   }

   /**
    * Called for each released packet; clears the pending bit at its offset from the first missing
    * sequence. With nackSeqIndex 100 and gap 3 (bits 111), releasing 101 leaves binary 101. Once
    * no bits remain, the gap counts as recovered.
    */
   public void onPacketRecovered(TimestampedRtpPacket packet) {
      int nackSequence = this.nackSeqIndex;
      if (nackSequence != -1) {
         int offset = sequenceDelta(packet.packet.sequenceNumber, nackSequence);
         if (offset >= 0 && offset < this.nackGapSize) {
            this.pendingNackBits &= ~(1 << offset);
            if (this.pendingNackBits == 0) {
               if (this.isNackFeedbackActive()) {
                  ++this.recoveredCount;
                  this.recoveredGapSize = this.nackGapSize;
                  // The delay runs from the NACK's recorded packet timestamp to this packet's
                  // timestamp.
                  this.recoveryDelayMs = Math.max(0L, packet.timestampMs - this.nackSentTimeMs);
                  this.recoveredNackSeq = this.nackSeqIndex;
               }

               this.resetNackState();
               return;
            }

         }
      }
   }

   /**
    * Resends the outstanding NACK once nowMs reaches nackRetryAfterMs, while retries remain and
    * the deadline has not passed.
    */
   public void retryNack(long nowMs) {
      if (this.isNackEnabled()) {
         int nackSequence = this.nackSeqIndex;
         if (nackSequence != -1) {
            // Past the deadline the NACK is left for pollPacket to abandon.
            if (nowMs >= this.nackDeadlineMs) {
               return;
            }

            if (this.nackRetryCount < this.feedbackPolicy.genericNackMaxRetries && nowMs >= this.nackRetryAfterMs) {
               RtcpFeedbackController sender = this.nackSender;
               if (sender != null) {
                  int baseSequence = this.nackBaseSequence;
                  int bitmask = this.nackBitmask;
                  Looper looper = Looper.myLooper();
                  RtspMediaPeriod owner = sender.owner;
                  boolean sent;
                  // Off the owner's thread the NACK is posted to its handler instead of sent directly.
                  if (looper != owner.C.getLooper()) {
                     sent = owner.C.post(() -> sender.sendNack(baseSequence, nackSequence, bitmask));
                  } else {
                     sent = sender.sendNack(baseSequence, nackSequence, bitmask);
                  }

                  // A successful post counts as sent even though the NACK goes out later on the
                  // owner's thread.
                  if (sent) {
                     ++this.nackRetryCount;
                     if (this.isNackFeedbackActive()) {
                        ++this.nackRetransmitCount;
                     }

                     this.nackRetryAfterMs = this.nackDeadlineMs;
                  }

                  return;
               }
            }

         }
      }
   }

   /**
    * Sends a NACK for gapSize packets starting at sequence and records it as outstanding. It
    * returns false and leaves state unchanged when NACKs are off, the packet is flagged
    * ignoreForNack, the gap is too large or sending fails.
    */
   public boolean requestNack(TimestampedRtpPacket packet, int sequence, int gapSize) {
      RtcpFeedbackPolicy policy = this.feedbackPolicy;
      if (this.isNackEnabled()) {
         RtcpFeedbackController sender = this.nackSender;
         if (sender != null) {
            RtpPacketHeader header = packet.packet;
            if (!header.ignoreForNack && gapSize <= policy.genericNackMaxGapSize) {
               // Bitmask of the lost packets following the first missing one.
               int bitmask;
               if (gapSize == 1) {
                  bitmask = 0;
               } else {
                  // For a gap of 3 this is (1 << 2) - 1 = 3, covering the two packets after the
                  // first.
                  bitmask = (1 << gapSize - 1) - 1;
               }

               Looper looper = Looper.myLooper();
               RtspMediaPeriod owner = sender.owner;
               Looper ownerLooper = owner.C.getLooper();
               int baseSequence = header.baseSequence;
               boolean sent;
               if (looper != ownerLooper) {
                  sent = owner.C.post(() -> sender.sendNack(baseSequence, sequence, bitmask));
               } else {
                  sent = sender.sendNack(baseSequence, sequence, bitmask);
               }

               if (!sent) {
                  return false;
               }

               this.nackSeqIndex = sequence;
               this.nackBitmask = bitmask;
               this.nackBaseSequence = header.baseSequence;
               // Times come from the packet's timestamp, not the clock: sent at 1000 with a
               // deadline of 200, the deadline is 1200 and the first retry time is 1100.
               long sentTimeMs = packet.timestampMs;
               this.nackSentTimeMs = sentTimeMs;
               long deadlineMs = policy.genericNackDeadlineMs;
               this.nackDeadlineMs = sentTimeMs + deadlineMs;
               this.nackRetryAfterMs = deadlineMs / 2L + sentTimeMs;
               // Starts at 1 so the first send counts against genericNackMaxRetries.
               this.nackRetryCount = 1;
               this.nackGapSize = gapSize;
               this.pendingNackBits = (1 << gapSize) - 1;
               if (this.isNackFeedbackActive()) {
                  ++this.nackCount;
                  this.nackLostPackets += (long)gapSize;
               }

               return true;
            }
         }
      }

      // Only a gap beyond the size limit counts as skipped; other failures count nothing.
      if (this.isNackFeedbackActive() && gapSize > policy.genericNackMaxGapSize) {
         ++this.nackGapSkipCount;
      }

      return false;
   }

   /**
    * Entry point for each arriving packet; returns true when the packet was queued and false when
    * it was dropped as late.
    */
   public synchronized boolean onPacketReceived(RtpPacketHeader packet, long arrivalTimeMs, long queueDelayMs) {
      // Any outstanding NACK gets its retry chance on every arrival.
      if (this.nackSeqIndex != -1) {
         this.retryNack(arrivalTimeMs);
      }

      this.reorderState = 0;
      if (this.statsTracking) {
         ++this.receivedPacketCount;
      }

      if (this.backlogRecoveryEnabled) {
         this.maxQueueDelayMs = Math.max(this.maxQueueDelayMs, queueDelayMs);
      }

      // Throws rather than dropping once 5000 packets are waiting.
      if (this.packetQueue.size() >= 5000) {
         throw new IllegalStateException("Queue size limit of 5000 reached.");
      }

      int sequence = packet.sequenceNumber;
      // The first packet after a reset seeds expected to one before it and is queued without
      // further checks.
      if (!this.initialized) {
         this.resetQueue(false);
         this.expectedSequenceNumber = ReceiverSupport.toUnsigned16(sequence - 1);
         this.initialized = true;
         this.enqueue(new TimestampedRtpPacket(packet, arrivalTimeMs));
         return true;
      }

      // Measured from the newest packet, not the expected one; 1000 or more in either direction is
      // handled as a jump below.
      int delta = sequenceDelta(sequence, RtpPacketHeader.extendSequence(this.lastSequenceNumber));
      if (Math.abs(delta) < 1000) {
         int threshold = this.reorderThreshold;
         // threshold > 0 and delta >= threshold make delta positive, so the last clause holds only
         // when NACK cannot be used. In that case, a forward step of at least the threshold sets
         // state 3 and asks for a keyframe, and the packet is still queued below.
         if (delta >= threshold && threshold > 0 && (!this.isNackEnabled() || this.nackSender == null || delta <= 0)) {
            this.reorderState = 3;
            RtcpFeedbackController sender = this.nackSender;
            if (sender != null) {
               sender.maybeRequestKeyframe(3);
            }
         }

         // Only packets ahead of the last released one are kept; equal or earlier ones are late.
         if (sequenceDelta(sequence, this.expectedSequenceNumber) > 0) {
            TimestampedRtpPacket timestamped = new TimestampedRtpPacket(packet, arrivalTimeMs);
            this.enqueue(timestamped);
            this.handleBacklogRecovery(timestamped);
            return true;
         }

         ++this.lateCount;
         if (this.statsTracking) {
            ++this.discardedCount;
         }

         return false;
      }

      // The sequence number jumped too far: restart the queue from this packet.
      ++this.queueResetCount;
      // Unlike resetQueue, this keeps the arrival, jitter and initialized state; only the queue
      // and NACK state are cleared.
      this.expectedSequenceNumber = ReceiverSupport.toUnsigned16(sequence - 1);
      this.packetQueue.clear();
      this.resetNackState();
      this.enqueue(new TimestampedRtpPacket(packet, arrivalTimeMs));
      RuntimeStateHolder stateListener = this.listener;
      if (stateListener != null) {
         stateListener.onRtpReorderingQueueReset(this.buildReorderingStats(delta));
      }

      // As in handleBacklogRecovery, state 4 and the keyframe request depend on the constructor's
      // nackEnabled flag.
      if (this.nackEnabled) {
         this.reorderState = 4;
         RtcpFeedbackController sender = this.nackSender;
         if (sender != null) {
            sender.maybeRequestKeyframe(4);
         }
      }

      return true;
   }

   /**
    * Returns the next packet to hand out, or null to wait. The head is released at once when it is
    * the expected next one, and otherwise only after nowMs reaches its timestamp.
    */
   public synchronized RtpPacketHeader pollPacket(long nowMs) {
      if (this.packetQueue.isEmpty()) {
         return null;
      }

      TimestampedRtpPacket head = (TimestampedRtpPacket)this.packetQueue.first();
      int sequence = head.packet.sequenceNumber;
      int nextSequence = RtpPacketHeader.extendSequence(this.expectedSequenceNumber);
      if (sequence != nextSequence && nowMs < head.timestampMs) {
         return null;
      }

      // A positive gap means packets between the expected one and the head are missing; for
      // nextSequence 10 and head 13 the gap is 3.
      int gap = sequenceDelta(sequence, nextSequence);
      if (gap > 0) {
         int nackSequence = this.nackSeqIndex;
         // Hold the queue while a pending NACK may still be answered.
         if (nackSequence != -1 && nowMs < this.nackDeadlineMs) {
            return null;
         }

         // The deadline passed without recovery, so the NACK is abandoned, a keyframe is requested
         // and the head is released across the gap.
         if (nackSequence != -1) {
            if (this.isNackFeedbackActive()) {
               ++this.nackAbandonCount;
            }

            this.resetNackState();
            RtcpFeedbackController sender = this.nackSender;
            if (sender != null) {
               sender.maybeRequestKeyframe(3);
            }

            this.reorderState = 3;
         } else if (this.isNackEnabled()) {
            // A sent NACK holds the head until its deadline; if none could be sent, the gap is
            // skipped with a keyframe request.
            if (this.requestNack(head, nextSequence, gap)) {
               return null;
            }

            this.reorderState = 3;
            RtcpFeedbackController sender = this.nackSender;
            if (sender != null) {
               sender.maybeRequestKeyframe(3);
            }
         }

         // Also reached when NACKs are unusable, in which case the gap is skipped with no keyframe
         // request; the stats record its size.
         if (this.statsTracking) {
            this.totalReorderDistance += (long)gap;
            ++this.reorderSampleCount;
            this.maxReorderDistance = Math.max(this.maxReorderDistance, gap);
            this.lastPoppedSeq = nextSequence;
            this.lastQueuedSeq = sequence;
         }
      }

      if (this.statsTracking) {
         // Adds gap + 1, so an in-order packet adds 1 and a gap of 3 adds 4.
         this.cumulativeDistance += gap + 1;
      }

      this.packetQueue.pollFirst();
      // The released number becomes the reference for the next poll and for the late check in
      // onPacketReceived.
      this.expectedSequenceNumber = sequence;
      // Runs after removal so a recovered packet clears its NACK bit.
      this.onPacketRecovered(head);
      return head.packet;
   }

   /**
    * Full reset that is counted and reported to the listener.
    */
   public synchronized void reset() {
      this.resetQueue(true);
   }

   /**
    * Returns the queue to its uninitialized state so the next packet re-seeds it, and keeps the
    * cumulative counters. Only countReset increments queueResetCount and notifies the listener.
    */
   public synchronized void resetQueue(boolean countReset) {
      this.packetQueue.clear();
      this.resetNackState();
      this.reorderState = 0;
      this.lastArrivalTimeMs = C.TIME_UNSET;
      this.maxArrivalJitterMs = 0L;
      this.maxQueueDelayMs = 0L;
      this.initialized = false;
      this.expectedSequenceNumber = -1;
      this.lastSequenceNumber = -1;
      if (countReset) {
         ++this.queueResetCount;
         RuntimeStateHolder stateListener = this.listener;
         if (stateListener != null) {
            stateListener.onRtpReorderingQueueReset(this.buildReorderingStats(0));
         }
      }

   }
}
