/*
 * Converts between Event objects and a backup record that carries a version and an int type
 * instead of a message or acceptance value. toEvent fills a fresh Event_Unknown and returns null
 * when Operation.fromBackup does not recognise the stored operation text. fromEvent copies the
 * same fields back, turning created_epoch text into an int.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;
import com.melrato.quaretor.backup.CreateOrUpdatable;
import com.melrato.quaretor.backup.Deletable;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.Event_Unknown;

public class WIFIEvent extends BackupModel implements CreateOrUpdatable, Deletable {

    public String uuid;

    public String operation;

    public int create_date;

    public boolean is_read;

    public String DID;

    public String lock_name;

    public String FID;

    public String user_name;

    public String user_email;

    public String version;

    public int type;

    /**
     * A null result means only that the stored operation is unknown; no other field is checked.
     */
    public Event toEvent() {
        Operation operation = Operation.fromBackup(this.operation);
        if (operation == null) return null;
        final Event event = new Event_Unknown();
        event.id = uuid;
        event.operation = operation.name();
        event.created_epoch = create_date + "";
        event.isReadOnApp = is_read;
        event.DID = DID;
        event.lock_name = lock_name;
        event.sender_uuid = FID;
        event.sender_name = user_name;
        event.sender_email = user_email;
        event.version = version;
        event.type = type;
        return event;
    }

    public static WIFIEvent fromEvent(Event event) {
        WIFIEvent e = new WIFIEvent();
        e.uuid = event.id;
        // getOperation() must return a value here, because its backupOp becomes the operation text
        // that toEvent reads back.
        e.operation = event.getOperation().backupOp;
        // Double parsing accepts a fractional part, which the cast drops, e.g. "1234.9" gives 1234.
        e.create_date = (int) Double.parseDouble(event.created_epoch);
        e.is_read = event.isReadOnApp;
        e.DID = event.DID;
        e.lock_name = event.lock_name;
        e.FID = event.sender_uuid;
        e.user_name = event.sender_name;
        e.user_email = event.sender_email;
        e.version = event.version;
        e.type = event.type;
        return e;
    }
}
