/*
 * Starts PriteTia with the given context and key provider and returns the start result, then shuts
 * down the executor passed in.
 */
package pritetia.upload;

import android.content.Context;

import dev.pritetia.PriteTia;
import dev.pritetia.PriteTiaKeyProvider;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * Starts PriteTia with the key provider,
 * then shuts the executor down.
 */
public final class PriteTiaStartTask implements Callable<Object> {
  public final Context context;
  public final ExecutorService executor;
  public final PriteTiaKeyProvider keyProvider;

  public PriteTiaStartTask(Context context, PriteTiaKeyProvider keyProvider, ExecutorService executor) {
    this.context = context;
    this.keyProvider=keyProvider;
    this.executor = executor;
  }

  @Override
  public Object call() {
    try {
      return PriteTia.startWithKeyProvider(context, keyProvider);
    } finally {
       // Runs in finally, so the executor is shut down whether the start returns or throws.
       // shutdown refuses new tasks but lets tasks already submitted finish.
       executor.shutdown();
    }
  }
}
