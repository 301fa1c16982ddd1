/*
 * Drives the phone side of the tag link as a state machine in which each run call is one 50 ms
 * tick. One cycle checks that Bluetooth is on, publishes the Uart service on the phone's GATT
 * server, scans, connects auto-connect tags, sends the shared SendQueue entries to connected tags,
 * optionally reads RSSI, and waits before starting again. All Bluetooth handles, the tag registry
 * and the scanning flag live on controller, and tag states tie the steps together: states 4 and 3
 * are connected, state 1 is set after connectGatt, and state 2 is required before sending or
 * reading RSSI. Each step that changes state returns before the tick counters advance, so the next
 * state begins with its elapsed time at zero.
 */
package bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import update.BleUtils;

/**
 *
 * 用状态机来管理，每个tick为50ms
 * 状态1  ==>> 判断手机蓝牙是否开着的，
 * 状态2  ==>> 如果没打开，就去打开它
 * 状态3  ==>> 然后再把Uart服务添加到手机的Gatt中
 * 状态4  ==>> 然后再把BLE Scan 打开
 * 状态5  ==>> 然后再把扫描到的Tag，尝试都连接
 * 状态6  ==>> 然后把队列里的数据，发到连接上的Tag，再出队列
 * 状态7  ==>> 每N毫秒，依次读Tag的RSSI，每次间隔200ms
 * 状态8  ==>> 等待一个周期后回到状态1
 *
 */

public final class ScanStateTask extends TimerTask {
    /**
     * The timer this task is scheduled on; run itself never reads it.
     */
    public Timer timer;
    /**
     * Source of the adapter, GATT server and callbacks, scanning flag, activity for permission
     * checks, and the session registry of tags; every state but 8 dereferences it.
     */
    public TagBleController controller;

    public long  scanDuration  = 3 * 1000;  // 状态4中扫描的最长时间

    public long  cycleDuration = 3 * 1000;  // 状态8等待的时间
    /**
     * Ticks spent in the current state. setState zeroes it and the end of run increments it, and
     * stickDate is derived from it.
     */
    public long  stateTicks=0;
    public long  totalTicks=0;                // 全局tick计数


    /**
     * Starts with no scan time and RSSI reads turned off. state is left at 0, which no case
     * handles, so ticks only advance the counters until setState picks a state.
     */
    public ScanStateTask(){
        busy = false;
        scanRemaining = 0 ;  // 不主动连接就不需要主动扫描
        rssiInterval=-1; //默认不给我读RSSI
    }
    /**
     * The current step, 1 to 8. Only setState should change it, so that stateTicks is reset along
     * with it.
     */
    public int state;   // 状态机步骤
    /**
     * Set while states 5 and 7 block in their per-tag sleeps; run returns before touching any
     * counter while it is set.
     */
    public boolean busy;

    /**
     * Milliseconds of scanning still requested. 0 means none and -1 means no time limit; state 4
     * subtracts 50 per tick from positive values, stopping at 0.
     */
    public long scanRemaining;
    /**
     * Milliseconds between RSSI rounds, tested against cycleDate in state 7. Zero or negative
     * turns the reads off.
     */
    public int  rssiInterval;

    /**
     * A real change of state always zeroes stateTicks. bReset also zeroes it when the state is
     * unchanged, which restarts that state's timing.
     */
    public final void setState(int _s,boolean bReset){
        if(_s!=state) {
            state=_s;
            stateTicks=0;
        }
        if(bReset) stateTicks=0;
    }

    @Override
    public final void run()
    {

        // Skipped ticks are not counted, so time blocked inside states 5 and 7 does not advance
        // stickDate or cycleDate.
        if(busy) return;

        // Converts tick counts to milliseconds. For example, stateTicks 40 gives a stickDate of
        // 2000, and cycleDate does the same for the total tick count.
        long stickDate = stateTicks * 50;
        long cycleDate = totalTicks * 50;
        // Each state that leaves itself increments totalTicks and returns before the counters at
        // the end. The next state's first tick therefore sees stickDate 0, which states 1, 2, 3
        // and 4 use to act once on entry.
        switch(state){
            case 1:
                // 每20秒检查一次蓝牙状态
                if((stickDate % (20*1000))==0){
                    if(controller.adapter!=null) {
                        if (controller.adapter.isEnabled()) setState(4,false);
                        else setState(2,false);
                        totalTicks++;
                        return;
                    }else{
                        Log.d("BleTagLib","【异常】_bt._adapter是NULL");
                        return;
                    }
                }
                break;
            case 2:  // 手机蓝牙打开
                // enable is called only on the entry tick. The adapter is then polled every 10
                // ticks (500 ms) with no time limit, until it reports enabled.
                if(stickDate==0&&controller.adapter!=null) {
                    controller.adapter.enable();
                    Log.d("BleTagLib", "蓝牙没开，现在打开它。。。\n");
                }
                if ((stickDate % 500) == 0) {
                    if(controller.adapter!=null&&controller.adapter.isEnabled()) {
                        Log.d("BleTagLib", "蓝牙已打开，即将添加服务到手机Gatt");
                        setState(3,false);
                        totalTicks++;
                        return;
                    }
                }
                break;
            case 3: // 先把UART服务加到手机上
                // The work runs once on the entry tick, and every outcome goes on to state 4. A
                // GATT server opened on an earlier pass counts as success without re-adding the
                // service. A missing permission only triggers the request, and nothing is added on
                // that pass.
                if(stickDate==0) {
                    boolean bSuccess = false;
                    try {
                        if (controller.gattServer != null) {
                            bSuccess = true;
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                && ContextCompat.checkSelfPermission(controller.activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            BleUtils.requestPermission(0, Manifest.permission.BLUETOOTH_CONNECT);
                        } else if ((controller.gattServer = controller.bluetoothManager.openGattServer(controller.activity, controller.gattServerCallback)) == null) {
                            Log.d("BleTagLib", "open Gatt Server failed! XXX");
                        } else {
                            // Pauses 100 ms after opening the server before the service is built
                            // and added.
                            Thread.sleep(100);
                            // The service and characteristic UUIDs are built by replacing each 'z'
                            // in the literal with 'a'. State 6 builds the same UUIDs to find the
                            // tag's service, so the two places must stay in step.
                            BluetoothGattService service = new BluetoothGattService(
                                    UUID.fromString("6e400001-b5z3-f393-e0z9-e50e24dccz9e".replace('z', 'a')),
                                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
                            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                                    UUID.fromString("6e400002-b5z3-f393-e0z9-e50e24dccz9e".replace('z', 'a')),
                                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                            if (!service.addCharacteristic(characteristic)) {
                                Log.d("BleTagLib", "失败了 ==> mobileUartSvc.addCharacteristic(mobileUartChar)");
                            } else if (controller.gattServer.addService(service)) {
                                Log.d("BleTagLib", "成功 ==> 给手机Gatt添加Uart服务");
                                bSuccess = true;
                            } else {
                                Log.d("BleTagLib", "失败了 ==> _gattMobile.addService(mobileUartSvc)");
                            }
                        }
                    }catch(Exception e){
                        Log.d("BleTagLib", "出现异常：给手机Gatt添加Uart服务时");
                    }
                    Log.d("BleTagLib", "手机添加服务到gatt。。。" + (bSuccess ? "成功。。。" : "失败 ！！！"));
                    setState(4,false);
                    totalTicks++;
                    return;
                }
                break;
            case 4: // BLE扫描

                // With no scan time left but auto-connect tags still in state 4 or 1, a new scan
                // is requested. It uses scanConfig.scanDuration when a config exists, and -1
                // otherwise. If scanRemaining is still 0 after that call, the check below stops
                // scanning and moves on to state 5.
                if(scanRemaining==0) { // 扫描时间完了 要有一些Tag连不上？
                    ArrayList<BleTag> tags = new ArrayList<>();
                    for (BleTag tag : new ArrayList<BleTag>(controller.session.registry.tags.values())) {
                        int tagState = tag.state;
                        if (tag.autoConnect && (tagState == 4 || tagState == 1)) {
                            tags.add(tag);
                        }
                    }
                    if (tags.size() > 0) {  // 有Tag等扫描再到位
                        Log.w("BleTagLib", "上层要求的扫描时间已经用完了，还有Tag没有连接上，因此Lib主动添加一个扫描窗口的时间长度来扫描");
                        long duration = -1;
                        if (BleUtils.controller!=null&&BleUtils.controller.scanConfig!=null) duration = BleUtils.controller.scanConfig.scanDuration;
                        BleUtils.scan(duration);
                    }
                }

                // 没有剩余的扫描时间（-1表示不限时），停止扫描
                if (scanRemaining <= 0 && scanRemaining != -1) {
                    if (controller.scanning) {
                        controller.stopScan();
                        Log.d("BleTagLib", "停止扫描 - 上层应用没要求扫描，或者要求的扫描时间已经完成了");
                    }
                    setState(5,false);
                    totalTicks++;
                    return;
                }

                // 在扫描窗口时间内 要扫描到事件结束
                if (!controller.scanning) {
                    if(!controller.scanning&&controller.adapter!=null) {
                        // Without BLUETOOTH_SCAN on Android 12 and later, only the request is
                        // made. scanning stays false, so the start is tried again on the next
                        // tick.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                && ContextCompat.checkSelfPermission(controller.activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                            BleUtils.requestPermission(0, Manifest.permission.BLUETOOTH_SCAN);
                        } else if (controller.adapter.startLeScan(controller.scanCallback)) {
                            controller.scanning = true;
                            Log.d("BleTagLib", "启动BLE扫描成功！");
                        }else{
                            Log.d("BleTagLib", "启动BLE扫描失败！");
                        }
                    }
                    Log.d("BleTagLib", "启动扫描=====>");
                }

                // 剩余时间没完，继续

                if (scanRemaining > 0) {
                    scanRemaining = scanRemaining - 50;
                    if (scanRemaining < 0) scanRemaining = 0;
                }

                long scanTime = scanDuration;

                // One pass of state 4 lasts at most scanDuration, and leftover scanRemaining
                // carries into the next cycle. Starting with 10000 and a 3000 ms window, 61 ticks
                // run (stickDate 0 to 3000), leaving 6950.
                if (stickDate >= scanTime) {
                    if (controller.scanning) {
                        controller.stopScan();
                        Log.d("BleTagLib", "<======停止扫描");
                    }
                    setState(5,false);
                    totalTicks++;
                    return;
                }

                break;
            case 5: // 连接所有的搜到Tag
                // busy stays set for the whole loop, because each tag costs a 200 ms sleep. Five
                // tags block for about a second.
                busy=true;
                ArrayList<BleTag> tags = new ArrayList<>();
                for (BleTag tag : new ArrayList<BleTag>(controller.session.registry.tags.values())) {
                    int tagState = tag.state;
                    // Candidates are auto-connect tags in state 4 or 3. State 1 tags are left
                    // alone here so that a connection already under way is not restarted.
                    if (tag.autoConnect && (tagState == 4 || tagState == 3)) {
                        tags.add(tag);
                    }
                }
                for(BleTag tag:tags) {
                    String address = tag.address;
                    // break connect skips the rest of the attempt for this tag when permission is
                    // missing. The log line and the 200 ms sleep below still run.
                    connect:
                    if (controller.adapter != null) {
                        BleTag target = controller.session.registry.getTag(address);
                        if (target != null) {
                            try {
                                BluetoothDevice device = target.device;
                                if (device == null) {
                                    // A tag with no cached device is looked up by its address
                                    // through the adapter.
                                    device = controller.adapter.getRemoteDevice(target.address);
                                }
                                if (device != null) {
                                    if (target.gatt != null) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                                && ContextCompat.checkSelfPermission(controller.activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                            BleUtils.requestPermission(0, Manifest.permission.BLUETOOTH_CONNECT);
                                            break connect;
                                        }
                                        // Any previous GATT is closed before reconnecting, so that
                                        // a tag never holds two open connections from this code.
                                        target.gatt.close();
                                        target.gatt = null;
                                    }
                                    // The autoConnect argument is false; connection events are
                                    // delivered to controller.gattCallback.
                                    BluetoothGatt gatt = device.connectGatt(controller.activity, false, controller.gattCallback);
                                    if (gatt != null) {
                                        // The tag is fetched from the registry again, and the
                                        // registry entry gets the new GATT. setState(1) posts a
                                        // state notification to listeners.
                                        BleTag current = controller.session.registry.getTag(address);
                                        if (current != null) {
                                            current.gatt = gatt;
                                            current.setState(1);
                                        }
                                        target.gatt = gatt;
                                        target.device = device;
                                    } else {
                                        // A null GATT from connectGatt is reported to the
                                        // controller's handleConnectFailure with the tag's
                                        // address.
                                        controller.handleConnectFailure(target.address);
                                    }
                                }
                            } catch (Exception e) {
                                Log.d("BleTagLib", e.getMessage() != null ? e.getMessage() : "");
                            }
                        }
                    }
                    Log.d("BleTagLib", "连接Tag："+tag.address);
                    try {
                        Log.d("BleTagLib", "连接Tag时休眠200ms，再连接下一个");
                        Thread.sleep(200);
                    }catch(InterruptedException e){
                        e.printStackTrace();
                    }
                }
                busy=false;
                setState(6,false);
                totalTicks++;
                return;
            case 6: // 把数据发送到TAG
                 int tickIndex=0;
                 // The size is re-read on every pass, so entries added while the loop runs are
                 // tried in the same pass. Entries whose tag is missing or not in state 2 are
                 // skipped without any delay.
                 while(tickIndex<SendQueue.getInstance().queue.size()){
                     SendQueue queueOwner=SendQueue.getInstance();
                     QueuedWrite td=null;
                     if(tickIndex>=0&&tickIndex<queueOwner.queue.size()){
                         td=(QueuedWrite) queueOwner.queue.get(tickIndex);
                     }
                     if(td!=null){

                         BleTag tag=BleUtils.getBluetoothTagByMac(td.address);
                         if(tag!=null && 2==tag.state) {
                             boolean bSend=false;
                             try {
                                 BleTag target = controller.session.registry.getTag(td.address);
                                 if (target == null) {
                                     Log.d("BleTagLib", "找不到Tag，所以发送数据失败！");
                                 } else {
                                     BluetoothGattService service = target.gatt.getService(
                                             UUID.fromString("6e400001-b5z3-f393-e0z9-e50e24dccz9e".replace('z', 'a')));
                                     if (service == null) {
                                         Log.d("BleTagLib", "Tag不支持Uart服务，发送数据失败");
                                     } else {
                                         BluetoothGattCharacteristic characteristic = service.getCharacteristic(
                                                 UUID.fromString("6e400002-b5z3-f393-e0z9-e50e24dccz9e".replace('z', 'a')));
                                         if (characteristic == null) {
                                             Log.d("BleTagLib", "Tag不支持CHAR_RX，发送数据失败");
                                         } else {
                                             // The queued bytes are written to the tag's Uart
                                             // characteristic, found by the same UUIDs that state
                                             // 3 publishes.
                                             characteristic.setValue(td.value);
                                             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                                     && ContextCompat.checkSelfPermission(controller.activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                                 BleUtils.requestPermission(0, Manifest.permission.BLUETOOTH_CONNECT);
                                             } else {
                                                 bSend = target.gatt.writeCharacteristic(characteristic);
                                                 Log.d("BleTagLib", bSend ? "写Chara--成功" : "写Chara--失败");
                                             }
                                         }
                                     }
                                 }
                             } catch (Exception e) {
                                 Log.d("BleTagLib", "sendBytesToTag: 异常 ==> " + e.getMessage());
                             }
                             // A successful entry is removed. cursor is lowered when the removed
                             // index is before it, so it keeps pointing at the same entry.
                             // tickIndex is stepped back so the increment revisits this index: in
                             // a queue of A, B, C, sending A at index 0 leads next to B at index
                             // 0.
                             if(bSend){
                                 SendQueue sendQueue=SendQueue.getInstance();
                                 if(tickIndex>=0&&tickIndex<sendQueue.queue.size()){
                                     sendQueue.queue.remove(tickIndex);
                                     if(tickIndex<sendQueue.cursor) sendQueue.cursor--;
                                 }
                                 tickIndex--;
                                 Log.d("BleTagLib", "发送数据（成功）："+td.address+BleUtils.bytesToHex(td.value,0,td.value.length,null));
                             }else{
                                 // A failed entry stays queued for a later cycle; the next entry is
                                 // tried now.
                                 Log.d("BleTagLib", "发送数据（失败）："+td.address+BleUtils.bytesToHex(td.value,0,td.value.length,null));
                             }
                             // Each attempt on a connected tag waits 100 ms, whether it succeeded
                             // or failed.
                             try {
                                 Thread.sleep(100);
                             }catch(InterruptedException e){
                                 throw new RuntimeException(e);
                             }
                         }
                     }
                     tickIndex++;

                 }
                 setState(7,false);
                 totalTicks++;
                 return;

            case 7: // 读RSSI
                // Skipped entirely while rssiInterval is 0 or negative, which is the default of
                // -1.
                if(rssiInterval>0) {

                    busy = true;
                    // cycleDate must be an exact multiple of rssiInterval. With 1000, the reads
                    // run only if totalTicks is a multiple of 20 on the tick the cycle reaches
                    // this state; a cycle that lands elsewhere skips them.
                    if ((cycleDate % rssiInterval) == 0) {
                        ArrayList<BleTag> items = new ArrayList<>();
                        for (BleTag tag : new ArrayList<BleTag>(controller.session.registry.tags.values())) {
                            // Only tags with a device and a GATT that have been in state 2 for
                            // more than 3000 ms are read, so a link that has just connected is
                            // left to settle.
                            if (tag.device != null && tag.gatt != null
                                    && (tag.state == 2 && System.currentTimeMillis() - tag.stateChangedAt > 3000)) {
                                items.add(tag);
                            }
                        }
                        for (BleTag tag : items) {
                            if (tag != null && tag.gatt != null) {
                                {
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                                        if (ContextCompat.checkSelfPermission(controller.activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) { // 没申请GRANT以前，不要执行这个
                                            BleUtils.requestPermission(0, Manifest.permission.BLUETOOTH_CONNECT);
                                            // This break leaves the loop over items, so no further
                                            // tag is read in this pass.
                                            break;
                                        }
                                    }
                                    try {
                                        // Requests a remote RSSI read on the tag's GATT, then
                                        // sleeps 200 ms before the next tag.
                                        tag.gatt.readRemoteRssi();
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            }

                        }
                    }

                    busy = false;
                }
                setState(8,false);
                totalTicks++;
                return;
            case 8:
                // Waits cycleDuration (60 ticks at the default 3000 ms), then returns to state 1.
                // State 1 checks Bluetooth again at once, because its stickDate starts at 0.
                if(stickDate>=cycleDuration){
                    setState(1,false);
                    totalTicks++;
                    return;
                }
                break;
        }

        // Reached only by ticks that stay in the same state; both counters advance by one 50 ms
        // tick.
        stateTicks++;
         totalTicks++;
    }
}
