/*
 * Tracks up to four PacketQueue subscribers around one MdnsInterface and exposes the flags and
 * stored error that decide whether it may be used. Subscribe and release share this object's
 * monitor, and the release that empties the list sets stopping and closes the interface sockets.
 */
package net.belvelio;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class MdnsSession {
  public final MdnsInterfaceFactory interfaceFactory;
  public final DispatchTask executor;
  public final ArrayList subscriptions = new ArrayList();
  public final CountDownLatch startedLatch = new CountDownLatch(1);
  public final AtomicBoolean closedFlag = new AtomicBoolean();
  public final AtomicLong sequence = new AtomicLong();
  public volatile MdnsInterface socket;
  public volatile IOException error;
  public volatile boolean ready;
  public volatile boolean stopping;
  public volatile boolean unavailable;
  public MdnsSession(MdnsInterfaceFactory factory, DispatchTask mdnsExecutor) {
    interfaceFactory = factory;
    executor = mdnsExecutor;
  }
  public boolean release(PacketQueue packetQueue) {
    boolean empty;
    synchronized (this) {
      subscriptions.remove(packetQueue);
      empty = subscriptions.isEmpty();
      if (empty) {
        stopping = true;
      }
    }
    // Sockets are closed outside the monitor; closing wakes any thread blocked in receive on them
    // with an exception.
    if (empty) {
      unblockSocket();
    }
    return empty;
  }
  private void unblockSocket() {
    MdnsInterface current = socket;
    if (current == null) {
      return;
    }
    try {
      DatagramSocket primary = current.primarySocket;
      DatagramSocket secondary = current.secondarySocket;
      if (primary != null) {
        primary.close();
      }
      if (secondary != null) {
        secondary.close();
      }
    } catch (RuntimeException | LinkageError ignored) {
      // Best-effort close.
    }
  }
  public void checkAvailable() throws IOException {
    if (error != null) {
      // A stored error takes precedence over the generic unavailable message.
      throw error;
    }
    if (!ready || stopping || unavailable) {
      throw new IOException("mDNS interface unavailable");
    }
  }
  public synchronized PacketQueue subscribe() throws IOException {
    // A fifth subscription, or any made after stopping, fails.
    if (stopping || unavailable || subscriptions.size() >= 4) {
      throw new IOException("mDNS subscription unavailable");
    }
    PacketQueue queue = new PacketQueue();
    subscriptions.add(queue);
    return queue;
  }
}
