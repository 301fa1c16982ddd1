/*
 * Carries an event's payload, active flag and tag. Kind 1 leaves the fields for the caller to
 * fill; any other kind starts with an empty HashMap payload.
 */
package bluetooth;

import java.io.Serializable;
import java.util.HashMap;

/**
* 事件对像
 */
public final class TagEvent{
    public Serializable payload;
    public boolean active;
    public BleTag tag;

    // kind为1时不初始化字段，由调用方自己填写
    public TagEvent(int kind){
        if (kind != 1) {
            payload=new HashMap();
            active=false;
            tag=null;
        }
    }
}
