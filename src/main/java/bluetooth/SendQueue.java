/*
 * Holds the one shared send queue and its cursor; BT.clearSendingBuffer empties the queue and
 * resets the cursor to 0.
 */
package bluetooth;

import java.util.ArrayList;

public final class SendQueue {
    public volatile ArrayList queue;
    public int cursor;
    public static SendQueue instance;

    // 单例
    public static SendQueue getInstance() {
        if (SendQueue.instance == null) {
            SendQueue sendQueue = new SendQueue();
            sendQueue.queue = new ArrayList();
            sendQueue.cursor = 0;
            SendQueue.instance = sendQueue;
        }

        return SendQueue.instance;
    }
}
