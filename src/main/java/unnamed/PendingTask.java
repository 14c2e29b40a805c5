package unnamed;

/** A task posted on the main thread that is removed when its activity is destroyed. */
public interface PendingTask extends Runnable {
}
