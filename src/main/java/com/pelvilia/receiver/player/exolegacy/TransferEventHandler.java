/*
 * Invocation handler for a dynamic proxy that reports the first transfer start and the first bytes
 * transferred of one load to the player session. Each report is sent only if the session's current
 * ready slot still has this handler's loadTaskId, with stage 4 for the start and 5 for bytes.
 * Calls other than the three Object methods return null.
 */
package com.pelvilia.receiver.player.exolegacy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TransferEventHandler implements InvocationHandler {
    public final CastReceiverSupport owner;
    public final AtomicBoolean transferStarted;
    public final long loadTaskId;
    public final AtomicBoolean bytesReported;

    public TransferEventHandler(CastReceiverSupport owner, AtomicBoolean transferStarted, long loadTaskId, AtomicBoolean bytesReported) {
        this.owner = owner;
        this.transferStarted = transferStarted;
        this.loadTaskId = loadTaskId;
        this.bytesReported = bytesReported;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // Object methods are answered for the proxy itself
        if (method.getDeclaringClass() == Object.class) {
            if ("toString".equals(method.getName()))
                return "LegacyHttpMpegTsTransferListener";
            if ("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
            if ("equals".equals(method.getName()))
                return args != null && args.length == 1 && proxy == args[0];
        }
        if ("onTransferStart".equals(method.getName())) {
            // The flag flips before the slot check, so if the slot does not match on the first
            // start, later starts report nothing either.
            if (this.transferStarted.compareAndSet(false, true)) {
                LegacyExoPlayer session = ((PlayerHolder) this.owner.delegate).player;
                LoadSlot loadSlot = session.loadSlots.currentReady();
                if (loadSlot != null && loadSlot.id == this.loadTaskId) {
                    session.onLoadSlotStage(loadSlot, 4);
                }
            }
        } else if ("onBytesTransferred".equals(method.getName()) && this.bytesReported.compareAndSet(false, true)) {
            // Reached only on the first onBytesTransferred; the flag belongs to the handler, so
            // later byte callbacks are ignored even if this one found no matching slot.
            LegacyExoPlayer playerSession = ((PlayerHolder) this.owner.delegate).player;
            LoadSlot loadSlot = playerSession.loadSlots.currentReady();
            if (loadSlot != null && loadSlot.id == this.loadTaskId) {
                playerSession.onLoadSlotStage(loadSlot, 5);
            }
        }
        return null;
    }
}
