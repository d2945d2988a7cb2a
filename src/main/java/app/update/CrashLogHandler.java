/*
 * Default uncaught-exception handler. It first hands the crash to the error reporter, then passes
 * it to the handler it replaced. If there was no previous handler, it prints the thread name, the
 * exception class and the stack frames to standard error. If logging throws, the same fallback
 * runs at once, so the previous handler or stderr gets each crash exactly once.
 */
package app.update;

public final class CrashLogHandler implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler previousHandler;

    public CrashLogHandler(Thread.UncaughtExceptionHandler handler) {
        previousHandler = handler;
    }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        Thread.UncaughtExceptionHandler previous = previousHandler;
        try {
            ErrorReporter.logError("uncaught", e);
        } catch (Throwable logError) {
            if (previous != null) {
                previous.uncaughtException(t, e);
            } else {
                System.err.println("Exception in thread \"" + t.getName() + "\" "
                        + e.getClass().getName());
                for (StackTraceElement frame : e.getStackTrace()) {
                    System.err.println(" at " + frame);
                }
            }
            return;
        }
        if (previous == null) {
            System.err.println("Exception in thread \"" + t.getName() + "\" "
                    + e.getClass().getName());
            for (StackTraceElement frame : e.getStackTrace()) {
                System.err.println(" at " + frame);
            }
        } else {
            previous.uncaughtException(t, e);
        }
    }
}
