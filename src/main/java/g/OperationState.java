/*
 * Holds a link flag and wakes every thread waiting on this object.
 */
package g;

public class OperationState {
    public volatile boolean connected = true;

    public synchronized void notifyStateChanged() {
        notifyAll();
    }
}
