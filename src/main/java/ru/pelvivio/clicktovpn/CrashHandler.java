/*
 * Logs every uncaught exception under the tag CrashHandler, then passes it to the default handler
 * that was in place when the first CrashHandler was built. The constructor does not install itself
 * as the handler.
 */
package ru.pelvivio.clicktovpn;

import ru.pelvivio.clicktovpn.log.Logger;

/**
 * The process's uncaught-exception handler: it logs the crash and hands it on to the handler that
 * was there before the first CrashHandler, so installing it again does not log twice.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping an existing CrashHandler keeps the chain one step deep. With system handler S,
        // a first handler A gets S; a second handler built while A is the default also gets S, not
        // A.
        previous = current instanceof CrashHandler ? ((CrashHandler) current).previous : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Logger.errorWithThrowable("CrashHandler", "Uncaught exception in thread " + thread.getName(), e);
        if (previous != null) previous.uncaughtException(thread, e);
    }
}
