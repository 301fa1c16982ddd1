/*
 * Groups the controller, tag registry and timer that one session's tasks share.
 */
package bluetooth;

import java.util.Timer;

public final class BleSession {

    // 指向管理BLE的对像
    public TagBleController controller;

    // 会话的资源仓库
    public volatile TagRegistry registry;

    public Timer timer;


}
