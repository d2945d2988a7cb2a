/*
 * Bounded 16-slot inbox for one subscriber: enqueue copies each packet and counts it in
 * droppedCount when full, and after close every packet is ignored.
 */
package net.belvelio;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public final class PacketQueue {
  public final ArrayBlockingQueue queue = new ArrayBlockingQueue(16);
  public final AtomicLong droppedCount = new AtomicLong();
  public boolean closed;
  public synchronized void enqueue(ReceivedPacket packet) {
    if (closed) {
      return;
    }
    if (queue.remainingCapacity() == 0
        || !queue.offer(new ReceivedPacket(packet.data, packet.data.length, packet.address, packet.port))) {
      droppedCount.incrementAndGet();
    }
  }
  /**
   * Clears buffered packets so none are handed out after close.
   */
  public synchronized void close() {
    closed = true;
    queue.clear();
  }
}
