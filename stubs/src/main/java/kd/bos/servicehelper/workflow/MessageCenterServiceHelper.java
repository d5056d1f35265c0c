/*
 * Stand-in for the host platform's message center, written from its callers in this project: a
 * sent message is recorded as one row of msg_message per receiver.
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    public static void sendMessage(MessageInfo message) {
        List<DynamicObject> rows = new ArrayList<>();
        Date now = new Date();
        for (Long userId : message.getUserIds()) {
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("msg_message"));
            row.set("title", message.getTitle());
            row.set("content", message.getContent());
            row.set("receiver", userId);
            row.set("entitynumber", message.getEntityNumber());
            row.set("bizdataid", message.getBizDataId());
            row.set("tag", message.getTag());
            row.set("sendtime", now);
            rows.add(row);
        }
        DB.save(rows.toArray(new DynamicObject[0]));
    }
}
