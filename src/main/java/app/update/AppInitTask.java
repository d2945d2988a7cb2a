/*
 * Runnable that performs one application start-up step, chosen by mode, so each step can be posted
 * or executed on its own. Mode 0 installs the crash-logging uncaught-exception handler. Mode 4
 * runs an optional debug hook by reflection. The other modes delegate to numbered static start-up
 * methods on the application class, and any mode above 8 falls through to the ninth.
 */
package app.update;

import android.content.Context;

import com.jalrobex.labi.cast.receiver.LabiReceiverApplication;

import java.lang.reflect.Method;

public final class AppInitTask implements Runnable {
    public final int mode;
    public final LabiReceiverApplication application;

    public AppInitTask(LabiReceiverApplication application, int mode) {
        this.mode = mode;
        this.application = application;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                Context context = application;
                // Install the crash handler only once, chaining to the previous default.
                synchronized (ErrorReporter.class) {
                    // The context is refreshed on every call, even when the handler is already
                    // installed, so logError always sees the latest application context.
                    ErrorReporter.appContext = context.getApplicationContext();
                    // The flag, guarded by the class lock, stops a second call from wrapping a
                    // CrashLogHandler around another one, which would log each crash twice.
                    if (!ErrorReporter.initialized) {
                        ErrorReporter.initialized = true;
                        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                        Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(handler));
                    }
                }
                return;
            case 1:
                LabiReceiverApplication.runStartupStep1(application);
                return;
            case 2:
                return;
            case 3:
                LabiReceiverApplication.runStartupStep3(application);
                return;
            case 4:
                // The debug bootstrap class is optional and only present in some builds.
                try {
                    Class<?> bootstrapClass = Class.forName("com.jalrobex.labi.cast.receiver.PlaybackDiagnosticsDebugBootstrap");
                    Method installMethod = bootstrapClass.getMethod("install");
                    // install is invoked as a static method, so the receiver is null. A missing
                    // class is an expected outcome and returns without logging.
                    installMethod.invoke(null);
                    return;
                } catch (ClassNotFoundException ignored) {
                    return;
                } catch (ReflectiveOperationException error) {
                    // invoke wraps anything thrown by install, so the cause holds the real error.
                    // VirtualMachineError and ThreadDeath are rethrown. Everything else is logged
                    // under a fixed stage tag, falling back to the reflective exception when there
                    // is no cause.
                    Throwable cause = error.getCause();
                    if (cause instanceof VirtualMachineError) {
                        VirtualMachineError vme = (VirtualMachineError) cause;
                        throw vme;
                    }
                    if (cause instanceof ThreadDeath) {
                        ThreadDeath death = (ThreadDeath) cause;
                        throw death;
                    }
                    ErrorReporter.logError("debug-bootstrap", cause != null ? cause : error);
                    return;
                }
            case 5:
                LabiReceiverApplication.runStartupStep5(application);
                return;
            case 6:
                LabiReceiverApplication.runStartupStep6(application);
                return;
            case 7:
                LabiReceiverApplication.runStartupStep7(application);
                return;
            case 8:
                LabiReceiverApplication.runStartupStep8(application);
                return;
            default:
                LabiReceiverApplication.runStartupStep9(application);
                return;
        }
    }
}
