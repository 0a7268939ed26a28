/*
 * Binds event rows from a database cursor into list items. newView inflates ota_event_list_item,
 * and bindView rebuilds an Event from the current row, shows its sorting date and title, and picks
 * the row background from its read state and whether it is the last row.
 */
package com.melrato.keybutler.ota.controller;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventInflater;
import com.melrato.keybutler.util.Dates;

import nfc.api.general_fun.LogException;

public class EventCursorAdapter extends CursorAdapter {
	private LayoutInflater mInflater;

	public EventCursorAdapter(Context context, Cursor cursor, int flags) {
		super(context, cursor, flags);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView tvTime = (TextView) view.findViewById(R.id.itemTime);
		TextView tvName = (TextView) view.findViewById(R.id.itemName);
		
		Event e = EventInflater.inflateFromDB(context, cursor);
		// A row that cannot be rebuilt keeps whatever the recycled view last showed.
		if (e == null) return;

		tvTime.setText(Dates.toString(e.getSortingDate(), "yyyy-MM-dd HH:mm:ss"));
        // If the title fails, the error is logged and the name field is left as it was.
        try {
            e.title();
            tvName.setText(e.title());
        }catch (Exception ex){
            new LogException(ex);
        }

		// Read rows use the same square background in both cases; only an unread last row gets
		// rounded bottom corners.
		if (e.isReadOnApp) {
			if (isLastOne(cursor)) {
				view.setBackgroundResource(R.drawable.event_list_item_bg_read_no_rounded);
			} else {
				view.setBackgroundResource(R.drawable.event_list_item_bg_read_no_rounded);
			}
		} else {
			if (isLastOne(cursor)) {
				view.setBackgroundResource(R.drawable.event_list_item_bg_unread_bottom_rounded);
			} else {
				view.setBackgroundResource(R.drawable.event_list_item_bg_unread_no_rounded);
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.ota_event_list_item, parent, false);
	}
	
	private boolean isLastOne(Cursor cursor) {
		// With 5 rows, position 4 is the last one, since positions start at 0.
		return (getCount() == (cursor.getPosition() + 1));
	}
}
