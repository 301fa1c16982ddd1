/*
 * Builds an active TagEvent whose payload is the tag address and whose tag is the given BleTag. It
 * then passes the event to each listener in the session controller's list, in list order, on
 * whichever thread runs this task.
 */
package bluetooth;

import java.util.ArrayList;

public final class TagEventTask implements  Runnable{
    public final String tagAddress;
    public final BleTag tag;
    public final BleSession session;
    public TagEventTask(BleSession session ,String address ,BleTag tag){
        this.session=session;
        this.tagAddress=address;
        this.tag=tag;

    }

    @Override
    public final void run() {

        TagEvent event = new TagEvent(1);
        event.active=true;
        event.payload=tagAddress;
        event.tag=tag;

        for (BleListener listener : (ArrayList<BleListener>) session.controller.listeners) {
              listener.onEvent(event);
        }
    }
}
