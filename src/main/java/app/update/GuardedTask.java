/*
 * Runs one guarded consent attempt tied to a ScheduledEntry. It goes ahead only while the task is
 * enabled and the lifecycle tracker reports inactive. Under locks it re-checks that the entry is
 * still the coordinator's active, unfinished attempt for a current owner with a stored acceptance,
 * then marks the session and asks the Callback for a HandshakeRequest. Each return path closes the
 * attempt through finishAttempt, or through completeAttempt on full success. On the two rejection
 * paths the fallback runnable runs only if the tracker is inactive at that moment.
 */
package app.update;

import app.legal.Callback;
import app.legal.HandshakeRequest;
import app.task.ListenerAdapter;

public final class GuardedTask implements Runnable {
  public final boolean enabled;
  public final ListenerAdapter lifecycle;
  public final Coordinator controller;
  public final LegalAcceptanceStore store;
  public final ScheduledEntry request;
  public final CallbackRunnable fallback;
  public final Callback loader;
  public final CallbackRunnable cleanup;

  public GuardedTask(
      boolean enabledFlag,
      ListenerAdapter lifecycleTracker,
      Coordinator coordinator,
      LegalAcceptanceStore acceptanceStore,
      ScheduledEntry latch,
      CallbackRunnable successAction,
      Callback sessionFactory,
      CallbackRunnable finishAction) {
    enabled = enabledFlag;
    lifecycle = lifecycleTracker;
    controller = coordinator;
    store = acceptanceStore;
    request = latch;
    fallback = successAction;
    loader = sessionFactory;
    cleanup = finishAction;
  }

  @Override
  public void run() {
    final boolean enabledCopy = enabled;
    final ListenerAdapter lifecycleCopy = lifecycle;
    final Coordinator controllerCopy = controller;
    final LegalAcceptanceStore storeCopy = store;
    final ScheduledEntry latchCopy = request;
    final CallbackRunnable successCopy = fallback;
    final Callback factoryCopy = loader;
    final CallbackRunnable finishCopy = cleanup;

    // isInactive is read again after finishAttempt, so the fallback runs only if the tracker has
    // become inactive by then.
    if (!enabledCopy || !lifecycleCopy.isInactive()) {
      controllerCopy.finishAttempt(storeCopy, latchCopy);
      if (lifecycleCopy.isInactive()) {
        successCopy.run();
      }
      return;
    }

    boolean eligible;
    // The entry's lock is taken before the coordinator's, and hasAccepted is asked while only the
    // entry's lock is held.
    synchronized (latchCopy.lock) {
      synchronized (controllerCopy) {
        eligible = controllerCopy.active == latchCopy
            && !latchCopy.done
            && lifecycleCopy.isInactive()
            && controllerCopy.isOwnerCurrent(latchCopy.owner);
      }
      eligible = eligible && storeCopy.hasAccepted(latchCopy.owner, latchCopy.id);
    }

    // The attempt is checked again under the coordinator lock before the session is marked.
    boolean grantedSafe = false;
    if (eligible) {
      synchronized (controllerCopy) {
        grantedSafe = controllerCopy.active == latchCopy
            && !latchCopy.done
            && lifecycleCopy.isInactive()
            && controllerCopy.isOwnerCurrent(latchCopy.owner);
        if (grantedSafe) {
          ConsentSession current = controllerCopy.session;
          // The copy keeps callbacks, locale, cache and generation, so generation comparisons such
          // as the one in ConsentResultCallback still match. It sets the three flags to true, true
          // and false.
          controllerCopy.session = new ConsentSession(
              current.callbacks,
              current.locale,
              current.cache,
              current.generation,
              true,
              true,
              false
          );
        }
      }
    }

    final HandshakeRequest requestSession;
    try {
      // The request is created and stored on the loader even when grantedSafe is false, and the
      // branch below releases it in that case. A RuntimeException here closes the attempt without
      // running the fallback.
      requestSession = factoryCopy.createRequest();
      factoryCopy.request = requestSession;
    } catch (RuntimeException error) {
      controllerCopy.finishAttempt(storeCopy, latchCopy);
      return;
    }

    if (!lifecycleCopy.isInactive() || !grantedSafe || !requestSession.isAccepted()) {
      controllerCopy.finishAttempt(storeCopy, latchCopy);
      factoryCopy.release();
      if (lifecycleCopy.isInactive()) {
        successCopy.run();
      }
      return;
    }

    // completeAttempt runs in finally, so the attempt is closed even if the finish action throws.
    try {
      finishCopy.run();
    } finally {
      controllerCopy.completeAttempt(storeCopy, latchCopy);
    }
  }
}
