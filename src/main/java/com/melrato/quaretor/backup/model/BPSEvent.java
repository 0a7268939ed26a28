/*
 * Converts between the app's Event objects and a flat backup record of the same notification.
 * toEvent copies the stored fields onto a fresh Event_Unknown and yields null when
 * Operation.fromBackup does not recognise the stored operation text. fromEvent goes the other way,
 * turning the epoch text into an int and the roll text into a number. Values written by fromEvent
 * are read back by toEvent, except type and odin_error_type, which neither method touches, and the
 * BLE error type, of which only its presence survives.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;
import com.melrato.quaretor.backup.CreateOrUpdatable;
import com.melrato.quaretor.backup.Deletable;
import com.melrato.keybutler.ota.model.BleErrorType;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.TriBoolean;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.Event_Unknown;

import nfc.api.general_fun.Number_Check;

public class BPSEvent extends BackupModel implements CreateOrUpdatable, Deletable {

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

    public String version;

    public String url;

    public int roll;

    public String ble_error_type;

    public int is_accepted;

    public String gateway_name;

    public String gateway_id;

    public int serial;

    public int initiator;

    public String type;

    public String odin_error_type;

    /**
     * Returns null rather than throwing for an unknown operation, so callers must check the result
     * before using it.
     */
    public Event toEvent() {
        Operation operation = Operation.fromBackup(this.operation);
        if (operation == null) return null;
        final Event event = new Event_Unknown();
        event.id = uuid;
        event.operation = operation.name();
        // The int epoch becomes decimal text, e.g. 1700 gives "1700", which fromEvent parses back.
        event.created_epoch = create_date + "";
        event.isReadOnApp = is_read;
        event.DID = DID;
        event.lock_name = lock_name;
        event.sender_uuid = FID;
        event.sender_name = user_name;
        event.sender_email = user_email;
        event.message = message;
        event.version = version;
        event.action_url = url;
        // roll is always written, so a record whose roll was never set gives "0" here.
        event.roll_number = Integer.toString(roll);
        // the stored error type is not mapped back; a fixed value is used
        if (ble_error_type != null) event.bleErrorType = BleErrorType.InvalidRSSI;
        event.isAccepted = TriBoolean.fromBackup(is_accepted);
        event.gatewayNM = gateway_name;
        event.gateway_id = gateway_id;
        event.serial = serial;
        event.initiator = initiator;
        return event;
    }

    public static BPSEvent fromEvent(Event event) {
        BPSEvent e = new BPSEvent();
        e.uuid = event.id;
        e.operation = event.getOperation().backupOp;
        // Double parsing accepts a fractional part, which the cast drops, e.g. "1234.9" gives 1234;
        // null or non-numeric text throws.
        e.create_date = (int) Double.parseDouble(event.created_epoch);
        e.is_read = event.isReadOnApp;
        e.DID = event.DID;
        e.lock_name = event.lock_name;
        e.FID = event.sender_uuid;
        e.user_name = event.sender_name;
        e.user_email = event.sender_email;
        e.message = event.message;
        e.version = event.version;
        e.url = event.action_url;
        // A missing or non-numeric roll_number leaves roll at 0 instead of throwing.
        if (event.roll_number != null && Number_Check.isNumeric(event.roll_number)) e.roll = Integer.parseInt(event.roll_number);
        if (event.bleErrorType != null) e.ble_error_type = "12";
        // Without an acceptance value is_accepted stays 0, and that 0 is what toEvent later hands
        // to TriBoolean.fromBackup.
        if (event.isAccepted != null) e.is_accepted = event.isAccepted.backupCode;
        e.gateway_name = event.gatewayNM;
        e.gateway_id = event.gateway_id;
        e.serial = event.serial;
        e.initiator = event.initiator;
        return e;
    }
}
