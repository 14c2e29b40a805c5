/*
 * Waits for and forcibly ends processes, with time limits given in whole seconds.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

public final class ProcessUtils {
    private ProcessUtils() {
    }

    /** Returns true when the process ended within the given seconds, false otherwise. */
    public static boolean waitFor(Process process, int seconds) throws InterruptedException {
        // This returns true at once if the process has already exited, and with zero seconds it
        // only checks, without waiting.
        return process.waitFor(seconds, TimeUnit.SECONDS);
    }

    /** Kills the process. */
    public static void destroy(Process process) {
        // The call returns without waiting for the process to end.
        process.destroyForcibly();
    }
}
