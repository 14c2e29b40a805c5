/*
 * Copies a process's standard output into a builder until the stream ends, in chunks of up to 4096
 * characters, on whatever thread runs it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/** Copies a process's output into a builder until the stream closes. */
public final class DispatchRunnable implements Runnable {
    private final Process process;
    private final StringBuilder out;

    /** The id names the variant; 6, the output reader, is the only one this app has. */
    public DispatchRunnable(int id, Process process, StringBuilder out) {
        this.process = process;
        this.out = out;
    }

    @Override
    public void run() {
        char[] buffer = new char[4096];
        // Bytes are decoded with the platform's default charset, and try-with-resources closes the
        // stream once reading stops.
        try (Reader reader = new InputStreamReader(process.getInputStream())) {
            int n;
            while ((n = reader.read(buffer)) != -1) {
                // Only the n characters just read are appended, not the rest of the buffer left
                // over from an earlier chunk.
                out.append(buffer, 0, n);
            }
        } catch (IOException e) {
            // The stream was closed under the reader, as when the process is killed: what was read stays.
        }
    }
}
