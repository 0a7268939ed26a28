/*
 * Mirrors BPSEvent's conversions for a smaller event record. toEvent rebuilds an Event_Unknown
 * from the stored fields and returns null for operation text that Operation.fromBackup does not
 * know, while fromEvent flattens an Event back into this record. A linked credential is kept only
 * by its uuid, in credential_uuid, and toEvent does not look it up again.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;
import com.melrato.quaretor.backup.CreateOrUpdatable;
import com.melrato.quaretor.backup.Deletable;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.TriBoolean;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.Event_Unknown;

public class OTAEvent extends BackupModel implements CreateOrUpdatable, Deletable {

    public String uuid;

    public String operation;

    public int create_date;

    public boolean is_read;

    public String DID;

    public String lock_name;

    public String FID;

    public String user_name;

    public String user_email;

    public String message;

    public int is_accepted;

    public String credential_uuid;

    public final Credential credential = null;

    /**
     * Callers must handle a null result for an unrecognised operation.
     */
    public Event toEvent() {
        Operation operation = Operation.fromBackup(this.operation);
        if (operation == null) return null;
        final Event event = new Event_Unknown();
        event.id = uuid;
        event.operation = operation.name();
        // created_epoch gets the int as decimal text, e.g. 42 gives "42".
        event.created_epoch = create_date + "";
        event.isReadOnApp = is_read;
        event.DID = DID;
        event.lock_name = lock_name;
        event.sender_uuid = FID;
        event.sender_name = user_name;
        event.sender_email = user_email;
        event.message = message;
        event.isAccepted = TriBoolean.fromBackup(is_accepted);
        event.credential = credential;
        return event;
    }

    public static OTAEvent fromEvent(Event event) {
        OTAEvent e = new OTAEvent();
        e.uuid = event.id;
        e.operation = event.getOperation().backupOp;
        // The text is parsed as a double and truncated toward zero, so "99.7" gives 99. Null or
        // non-numeric text throws, and values past int range clamp to Integer.MAX_VALUE or
        // Integer.MIN_VALUE.
        e.create_date = (int) Double.parseDouble(event.created_epoch);
        e.is_read = event.isReadOnApp;
        e.DID = event.DID;
        e.lock_name = event.lock_name;
        e.FID = event.sender_uuid;
        e.user_name = event.sender_name;
        e.user_email = event.sender_email;
        e.message = event.message;
        // is_accepted keeps 0 when the event has no acceptance value.
        if (event.isAccepted != null) e.is_accepted = event.isAccepted.backupCode;
        if (event.credential != null) e.credential_uuid = event.credential.uuid;
        return e;
    }
}
