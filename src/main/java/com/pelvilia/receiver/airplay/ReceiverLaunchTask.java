/*
 * Holds every argument for one receiver session so the session can be started later on whatever
 * thread runs this task; run passes them to AirPlayReceiver.runSession in the same order.
 */
package com.pelvilia.receiver.airplay;

import android.content.Context;
import android.view.Surface;

/**
 * Starts a receiver session with the given parameters, passing an empty string when no
 * active remote id is set.
 */
public final class ReceiverLaunchTask implements Runnable {

  public final AirPlayReceiver receiver;
  public final Context context;
  public final Surface surface;
  public final String deviceName;
  /**
   * The byte arrays are stored by reference, so changes a caller makes to them before run executes
   * reach runSession.
   */
  public final byte[] predefinedPin;
  public final byte[] clientIdentifier;
  public final byte[] dacpId;
  public final String activeRemoteId;
  public final String sourceAddress;

  public ReceiverLaunchTask(AirPlayReceiver receiver, Context context, Surface surface, String deviceName, byte[] predefinedPin, byte[] clientIdentifier, byte[] dacpId, String activeRemoteId, String sourceAddress) {
    this.receiver = receiver;
    this.context = context;
    this.surface = surface;
    this.deviceName = deviceName;
    this.predefinedPin = predefinedPin;
    this.clientIdentifier = clientIdentifier;
    this.dacpId = dacpId;
    this.activeRemoteId = activeRemoteId;
    this.sourceAddress = sourceAddress;
  }

  @Override
  public void run() {
    receiver.runSession(context, surface, deviceName, predefinedPin, clientIdentifier, dacpId, activeRemoteId == null ? "" : activeRemoteId, sourceAddress);
  }
}
