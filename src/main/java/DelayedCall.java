/**
 * Thread started by its constructor that sleeps delayMs milliseconds, then calls onDelayElapsed on
 * that thread when a callback exists.
 */
public final class DelayedCall extends Thread {
    public int delayMs;
    public CameraListener callback;

    public DelayedCall(CameraListener callback, int delayMs) {
        this.callback = callback;
        this.delayMs = delayMs;
        start();
    }

    public final void run() {
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException ignored) {
        }

        if (callback != null) {
            callback.onDelayElapsed();
        }
    }
}
