/*
 * Lets the user view and edit a device's daylight-saving setting, kept as parameter "33" and a
 * DST_Enable flag for each DID. onCreateView reads the DID argument. initSetting then decodes the
 * stored 9-byte value, or a suggested one, into the start and end calendars and the text fields.
 * initData applies the 0–3 flag to the mode images and the enabled state of the rows, and
 * InitialSet wires up the title bar. The date dialogs, the hour picker handler and the mode toggle
 * update the static calendars and texts, and the save button runs SaveDST, which encodes them back
 * into the parameter row and the flag before leaving. The static fields are shared by every
 * instance, and the static helpers depend on get_DID_Str having been set in onCreateView.
 */
package com.melrato.keybutler.accessright;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import quaretor.param.GetParam;
import quaretor.server.time_zone.time_zone_handle;
import quaretor.server.time_zone.time_zone_scan;

import com.melrato.quaretor.showMsg.number_picker;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.ParamActivity_1;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.manager.Base;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Dates;
import com.melrato.keybutler.util.ui.DateTimeDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import nfc.api.API_AllActivity;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;

/**
 * A fragment that must be created with arguments holding a "DID" string; its whole view is built
 * in onCreateView.
 */
public class DayLightSave extends Fragment {

  /** DayLight Start Calendar */
  private static Calendar mBegin;

  /** DayLight End Calendar */
  private static Calendar mEnd;

  private TextView tv_daylight_startdate, tv_daylight_enddate;
  private static TextView tv_daylight_start_hr, tv_period;

  Calendar c;
  DatePicker datepicker;
  TimePicker timepicker;
  /**
   * Formats in the phone's default zone. toDeviceWallClock shifts the calendars beforehand so the
   * printed day matches the device's zone.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
  private LinearLayout ll;

  private ImageView img_dst_default, img_dst_enable;
  private LinearLayout ll_DayLight_default, ll_start_date, ll_end_date, ll_start_hr, ll_endable, ll_hide_disable,
      ll_hide_gateway;
  /**
   * Together with UseRecommandDST this encodes the DST_Enable flag: recommended and off is 0,
   * recommended and on is 1, custom and off is 2, custom and on is 3. initData reads the flag and
   * SaveDST writes it.
   */
  private static boolean DST_Enable; // DayLight Setting
  private static boolean UseRecommandDST = true;
  /**
   * Set from the fragment arguments in onCreateView. toDeviceWallClock and AdjstDST_TimeZone read
   * it, so they must not run before that.
   */
  private static String get_DID_Str = "";

  private FragmentActivity fa;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    fa = super.getActivity();
    ll = (LinearLayout) inflater.inflate(R.layout.daylight_save, container, false);
    tv_daylight_startdate = (TextView) ll.findViewById(R.id.tv_daylight_startdate);
    tv_daylight_enddate = (TextView) ll.findViewById(R.id.tv_daylight_enddate);

    // getArguments must hold a bundle with a "DID" entry; a fragment created without arguments
    // would throw here.
    Bundle bundle = getArguments();
    get_DID_Str = bundle.getString("DID");

    // check available of DID
    if (QuaretorMain_1.DID_Denounce(get_DID_Str))
      return null;

    // The order matters: initSetting binds the views and fills mBegin and mEnd, which initData
    // then reads. When the DID check above fails, the method returns no view and none of these
    // calls run.
    initSetting(false);
    initData();
    InitialSet();

    return ll;
  }

  @Override
  public void onResume() {
    super.onResume();
    // A new API_AllActivity is built with the host activity on every resume; the instance is not
    // kept.
    new API_AllActivity(fa);
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Binds the views and listeners, loads parameter "33" for the DID, and fills the hour, the
   * calendars and the period text. With useRecommandDst true the stored value is ignored and the
   * suggested period is shown instead; ShowUI calls it that way.
   */
  private void initSetting(boolean useRecommandDst) {
    ll_hide_gateway = (LinearLayout) ll.findViewById(R.id.ll_hide_gateway);
    ll_hide_disable = (LinearLayout) ll.findViewById(R.id.ll_hide_disable);
    ll_DayLight_default = (LinearLayout) ll.findViewById(R.id.ll_DayLight_default);
    ll_endable = (LinearLayout) ll.findViewById(R.id.ll_endable);
    ll_start_date = (LinearLayout) ll.findViewById(R.id.ll_start_date);
    ll_end_date = (LinearLayout) ll.findViewById(R.id.ll_end_date);
    ll_start_hr = (LinearLayout) ll.findViewById(R.id.ll_start_hr);

    img_dst_default = (ImageView) ll.findViewById(R.id.img_dst_default);
    img_dst_enable = (ImageView) ll.findViewById(R.id.img_dst_enable);
    tv_period = (TextView) ll.findViewById(R.id.tv_period);
    tv_daylight_start_hr = (TextView) ll.findViewById(R.id.tv_daylight_start_hr);



    ll_DayLight_default.setOnClickListener(onDST_Default);
    ll_endable.setOnClickListener(onDST_Enable);

    ll_start_date.setOnClickListener(onBeginHeaderClicked);
    ll_end_date.setOnClickListener(onEndHeaderClicked);
    ll_start_hr.setOnClickListener(onPickNumberClick);

    // set up DST
    String DST_Str = new GetParam().GetValue(get_DID_Str, "33");// get DST String form DST param
    byte[] DST;
    if (DST_Str != null) {
      // These strings count as "no DST set": null (the outer else), empty, "00", or any value of
      // 12 or more characters containing twelve zeros. The hex form of the all-zero 9-byte value
      // that SaveDST writes matches the last case.
      if (DST_Str.equals("") || DST_Str.equals("00") || ((DST_Str.length() >= 12) && DST_Str.contains("000000000000"))) {
        // The flag is only seeded when it is empty, so a flag written by SaveDST is kept. This
        // update matches every row for the DID.
        if (Infos.singleton().Is_DST_Enable(get_DID_Str).equals("")) {
          ContentValues DST_Enable_Value = new ContentValues();
          DST_Enable_Value.put("DST_Enable", "0");
              Infos.singleton().W_db_Open(
                      "Update", "DID_Str= ? ", new String[]{get_DID_Str}, MyApp.mContext, false, DST_Enable_Value, "tbDeviceList");
        }
        DST = null;
      } else {
        // The reads further down need at least 9 bytes here.
        DST = String_Byte.HextoByteArray(DST_Str); // transform DST string to byte array :byte[9] format
        if (Infos.singleton().Is_DST_Enable(get_DID_Str).equals("")) {
          ContentValues DST_Enable_Value = new ContentValues();
          DST_Enable_Value.put("DST_Enable", "1");
              Infos.singleton().W_db_Open(
                      "Update", "DID_Str= ? ", new String[]{get_DID_Str}, MyApp.mContext, false, DST_Enable_Value, "tbDeviceList");
        }
      }
    } else {
      if (Infos.singleton().Is_DST_Enable(get_DID_Str).equals("")) {
        ContentValues DST_Enable_Value = new ContentValues();
        DST_Enable_Value.put("DST_Enable", "0");
            Infos.singleton().W_db_Open(
                    "Update", "DID_Str= ? ", new String[]{get_DID_Str}, MyApp.mContext, false, DST_Enable_Value, "tbDeviceList");
      }
      DST = null;
    }

    // The pairing data's suggested period is used only when nothing usable is stored or a
    // suggestion is requested. The time zone's own period for this year is the last fallback.
    byte[] DST_tate_enddate = Infos.singleton().getPairDST(get_DID_Str);

    if (DST_Str == null || DST == null || useRecommandDst) { // suggest DST
      DST = DST_tate_enddate;
      if (DST == null) {
        DST = new time_zone_scan().ThisYearDST(Infos.singleton().getTimeZoneID(get_DID_Str));
      }
    }


    // Determine Start hour
    byte hr = DST[0];

    // Determine Start date
    byte[] daylight_startdate = {DST[1], DST[2], DST[3], DST[4],};
    // Layout of the 9 bytes: byte 0 is the start hour, bytes 1–4 are the start and bytes 5–8 are
    // the end, each as epoch seconds.
    int start_date = (int) String_Byte.BytesToInt(daylight_startdate);

    // Determine End date
    byte[] daylight_enddate = {DST[5], DST[6], DST[7], DST[8],};
    int end_date = (int) String_Byte.BytesToInt(daylight_enddate);

    // set Start hour
    tv_daylight_start_hr.setText(Integer.toString(hr));

    // set Start date
    Calendar calendar_begin = Calendar.getInstance();
    // Converts seconds to milliseconds in long arithmetic. For example, 1,000,000 s gives
    // 1,000,000,000 ms, and multiplying by 1000L keeps larger values from overflowing int.
    calendar_begin.setTimeInMillis(start_date * 1000L);
    // Shifts the instant so the calendar's fields, read in the phone's zone, show the device
    // zone's wall-clock time.
    toDeviceWallClock(calendar_begin);
    mBegin = calendar_begin;
    String str_daylight_startdate = dateFormat.format(calendar_begin.getTime());


    // set End date
    Calendar calendar_end = Calendar.getInstance();
    calendar_end.setTimeInMillis(end_date * 1000L);
    toDeviceWallClock(calendar_end);
    mEnd = calendar_end;
    // The hour becomes 11 plus AdjstDST_TimeZone's result. That is 11 when the date is outside
    // DST, or 11 plus byte 9 of the zone's DST period inside it. The start date string was already
    // formatted above, while the end string is formatted after this step.
    int a = AdjstDST_TimeZone(mBegin);
    mBegin.set(Calendar.HOUR_OF_DAY, a + 11);

    int b = AdjstDST_TimeZone(mEnd);
    mEnd.set(Calendar.HOUR_OF_DAY, b + 11);

    String str_daylight_enddate = dateFormat.format(calendar_end.getTime());

    try {
      // parse is the call that can throw the ParseException caught below.
      dateFormat.parse(str_daylight_startdate);
      str_daylight_startdate.substring(0, 4);
      str_daylight_startdate.substring(5, 7);
      str_daylight_startdate.substring(8, 10);

      // Here the two dates are joined with a line break, unlike in refreshDateTimeTexts.
      tv_period.setText(
          str_daylight_startdate.substring(0, 10) + "~\n" + str_daylight_enddate.substring(0, 10));
    } catch (ParseException e) {
      new LogException(e, "DayLightSave_initSetting");
    }
  }

  /**
   * Applies the stored 0–3 flag to the mode fields, the checkbox images and the gateway section.
   * Any other value leaves the static fields as they were.
   */
  private void initData() {
    String DST_Enable_mem = Infos.singleton().Is_DST_Enable(get_DID_Str);

    // set default or enable
    if (Infos.singleton().Is_DST_Enable(get_DID_Str).equals("0")) {
      UseRecommandDST = true;
      DST_Enable = false;
      ll_hide_gateway.setVisibility(View.GONE);

      img_dst_default.setImageResource(R.drawable.check_button_c);
      img_dst_enable.setImageResource(R.drawable.check_button_n);
    } else if (DST_Enable_mem.equals("1")) {
      UseRecommandDST = true;
      DST_Enable = true;
      ll_hide_gateway.setVisibility(View.VISIBLE);

      img_dst_default.setImageResource(R.drawable.check_button_c);
      img_dst_enable.setImageResource(R.drawable.check_button_n);
    } else if (DST_Enable_mem.equals("2")) {
      UseRecommandDST = false;
      DST_Enable = false;
      ll_hide_gateway.setVisibility(View.VISIBLE);

      img_dst_default.setImageResource(R.drawable.check_button_n);
      img_dst_enable.setImageResource(R.drawable.check_button_c);
    } else if (DST_Enable_mem.equals("3")) {
      UseRecommandDST = false;
      DST_Enable = true;
      ll_hide_gateway.setVisibility(View.VISIBLE);

      img_dst_default.setImageResource(R.drawable.check_button_n);
      img_dst_enable.setImageResource(R.drawable.check_button_c);
    }

    // In recommended mode the date and hour rows are disabled and their texts dimmed.
    if (UseRecommandDST) {
      ll_hide_disable.setEnabled(false);
      ll_start_date.setEnabled(false);
      ll_end_date.setEnabled(false);
      ll_start_hr.setEnabled(false);
      ChangeTxtColor(false);
    }

    // Fallback when either calendar is missing: begin at the current date and time, and end one
    // day later. Calendar.set is lenient, so day 31 plus one rolls over into the next month.
    if (mBegin == null || mEnd == null) {
      c = Calendar.getInstance();
      int year = c.get(Calendar.YEAR);
      int month = c.get(Calendar.MONTH);
      int day = c.get(Calendar.DAY_OF_MONTH);

      int hour = c.get(Calendar.HOUR_OF_DAY);
      int minute = c.get(Calendar.MINUTE);

      mBegin = new GregorianCalendar();
      mBegin.set(Calendar.YEAR, year);
      mBegin.set(Calendar.MONTH, month);
      mBegin.set(Calendar.DAY_OF_MONTH, day);
      mBegin.set(Calendar.HOUR_OF_DAY, hour);
      mBegin.set(Calendar.MINUTE, minute);

      mEnd = (Calendar) mBegin.clone();
      mEnd.set(Calendar.DAY_OF_MONTH, day + 1);
    }

    // set start hour file when init is null
    if ((tv_daylight_start_hr.getText().toString() == null) || tv_daylight_start_hr.getText().toString().equals("")) {
      // An empty hour text defaults to 0.
      tv_daylight_start_hr.setText("0");
    }

    // The date rows show only the day; the hour is kept in tv_daylight_start_hr.
    tv_daylight_startdate.setText(Dates.toString(mBegin, "yyyy/MM/dd"));
    tv_daylight_enddate.setText(Dates.toString(mEnd, "yyyy/MM/dd"));

  }

  /**
   * Sets the end one day after the start if both are equal, moves the end a year forward if it is
   * earlier than the start, and a year back if it lies more than a year after the start.
   */
  private void validateEnd() {
    // compareTo compares instants. For example, a begin in March of year Y with an end in January
    // of Y gives an end in January of Y+1. An end in January of Y+2 with a begin in March of Y
    // steps back to Y+1, since a year earlier still falls after the begin. Only one branch runs
    // per call.
    if (mBegin.compareTo(mEnd) == 0) {
      mEnd = (Calendar) mBegin.clone();
      mEnd.add(Calendar.DAY_OF_MONTH, 1);
      mEnd.set(Calendar.HOUR_OF_DAY, mEnd.get(Calendar.HOUR_OF_DAY));
      mEnd.set(Calendar.MINUTE, 0);
    } else if (mBegin.compareTo(mEnd) > 0) {
      int begin_year = mBegin.get(Calendar.YEAR);
      // The year is taken from the begin, not the end, so an end two years earlier also lands in
      // the year after the begin.
      mEnd.set(Calendar.YEAR, begin_year + 1);
    } else if (mEnd.get(Calendar.YEAR) > mBegin.get(Calendar.YEAR) && endYearBackStillAfterBegin()) {
      int End_year = mEnd.get(Calendar.YEAR);
      mEnd.set(Calendar.YEAR, End_year - 1);
    }
  }

  /**
   * Update date time texts for both calendars.
   */
  private void refreshDateTimeTexts() {
    tv_daylight_startdate.setText(Dates.toString(mBegin, "yyyy/MM/dd"));

    Calendar c = (Calendar) mEnd.clone();
    c.add(Calendar.DAY_OF_MONTH, 0);

    tv_daylight_enddate.setText(Dates.toString(c, "yyyy/MM/dd"));

    String daylight_start_date_str = tv_daylight_startdate.getText().toString();
    String daylight_end_date_str = tv_daylight_enddate.getText().toString();
    // Joined without a line break, replacing the text set by initSetting.
    tv_period.setText(daylight_start_date_str + "~" + daylight_end_date_str);

  }


  /**
   * Toggles between recommended and custom mode. Both mode rows call it, so a click on either
   * flips the mode whichever one was selected. Switching to custom turns DST on and unlocks the
   * date and hour rows. Switching to recommended turns DST off and reloads the suggested period
   * through initSetting(true).
   */
  private void ShowUI() {
    if (UseRecommandDST) {
      UseRecommandDST = false;
      DST_Enable = true;
      img_dst_enable.setImageResource(R.drawable.check_button_c);
      img_dst_default.setImageResource(R.drawable.check_button_n);

      if (DST_Enable) {
        ll_hide_gateway.setVisibility(View.VISIBLE);
        ll_hide_disable.setVisibility(View.VISIBLE);
        ll_hide_disable.setEnabled(true);
        ll_start_date.setEnabled(true);
        ll_end_date.setEnabled(true);
        ll_start_hr.setEnabled(true);
        ChangeTxtColor(true);
      } else {
        ll_hide_disable.setVisibility(View.GONE);
      }
    } else {
      UseRecommandDST = true;
      DST_Enable = false;
      img_dst_enable.setImageResource(R.drawable.check_button_n);
      img_dst_default.setImageResource(R.drawable.check_button_c);

      if (DST_Enable) {
        ll_hide_gateway.setVisibility(View.VISIBLE);
        ll_hide_disable.setVisibility(View.VISIBLE);
        ll_hide_disable.setEnabled(false);
        ll_start_date.setEnabled(false);
        ll_end_date.setEnabled(false);
        ll_start_hr.setEnabled(false);
        ChangeTxtColor(false);
      } else {
        ll_hide_disable.setVisibility(View.GONE);
      }

      // initSetting(true) rebinds the views and listeners and refills mBegin, mEnd, the hour and
      // the period from the suggestion. refreshDateTimeTexts then rewrites the date rows and the
      // period.
      initSetting(true);
      refreshDateTimeTexts();
    }
  }

  /**
   * Alpha 255 shows the texts opaque, while 100 out of 255 dims them to show that the rows are
   * locked.
   */
  private void ChangeTxtColor(boolean SetWhite) {
    if (SetWhite) {
      tv_daylight_startdate.setTextColor(tv_daylight_startdate.getTextColors().withAlpha(255));
      tv_daylight_enddate.setTextColor(tv_daylight_enddate.getTextColors().withAlpha(255));
      tv_daylight_start_hr.setTextColor(tv_daylight_start_hr.getTextColors().withAlpha(255));
    } else {
      tv_daylight_startdate.setTextColor(tv_daylight_startdate.getTextColors().withAlpha(100));
      tv_daylight_enddate.setTextColor(tv_daylight_enddate.getTextColors().withAlpha(100));
      tv_daylight_start_hr.setTextColor(tv_daylight_start_hr.getTextColors().withAlpha(100));
    }
  }

  /**
   * Encodes the on-screen state into parameter "33" and the DST_Enable flag, then marks the device
   * as changed. Value and Value_Str may be put more than once; the last put wins.
   */
  private void SaveDST() {
    // Save DST setting
    byte[] Param_value = new byte[9];
    ContentValues modalParam = new ContentValues();

    // Recommended mode first takes the suggested bytes. If DST is enabled they are rebuilt from
    // the fields below, and if it is disabled they are replaced by zeros.
    if (UseRecommandDST) {
      Param_value = Infos.singleton().getPairDST(get_DID_Str);
      if (Param_value == null) {
        String time_zone_ID_str = Infos.singleton().getTimeZoneID(get_DID_Str);
        Param_value = new time_zone_scan().ThisYearDST(time_zone_ID_str);
      }
      String Param_Value_Str = String_Byte.bytArrayToHex(Param_value);

      modalParam.put("Value", Param_value);
      modalParam.put("Value_Str", Param_Value_Str);

    }
    if (DST_Enable) {
      String DST_start_date = tv_daylight_startdate.getText().toString();
      String DST_end_date = tv_daylight_enddate.getText().toString();
      String time_zone_ID_str = Infos.singleton().getTimeZoneID(get_DID_Str);

      // Dates are parsed at midnight in the device's zone, not the phone's.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
      sdf.setTimeZone(TimeZone.getTimeZone(time_zone_ID_str));

      try {
        int new_start_hour = Integer.parseInt(tv_daylight_start_hr.getText().toString());

        // start date
        Date DST_start_date_date = sdf.parse(DST_start_date);
        // For example, start hour 2 adds 2 × 3600 × 1000 = 7,200,000 ms. This product is int
        // arithmetic, which stays in range for hours up to 24.
        long new_start_date_date =
            (DST_start_date_date.getTime() + (new_start_hour * 3600 * 1000));// Save start date

        time_zone_handle zhandle = new time_zone_handle();
        boolean checkDST = zhandle.IsInDST(time_zone_ID_str, DST_start_date_date);
        // One more hour is added when the parsed date falls inside DST for the zone.
        if (checkDST) {
          new_start_date_date += 1 * 3600 * 1000; // update new time day saving
        }
        // Stored as epoch seconds cut to int, the same 4-byte form that initSetting reads back.
        byte[] Param_start_date = String_Byte.IntToBytes((int) (new_start_date_date / 1000));


        // end date
        sdf.setTimeZone(TimeZone.getTimeZone(time_zone_ID_str));
        Date DST_end_date_date = sdf.parse(DST_end_date);
        // The end also uses the start hour; there is no separate end hour.
        long new_end_date_date =
            (DST_end_date_date.getTime() + (new_start_hour * 3600 * 1000));// Save end date

        boolean checkDST2 = zhandle.IsInDST(time_zone_ID_str, DST_end_date_date);
        if (checkDST2) {
          new_end_date_date += 1 * 3600 * 1000; // update new time day saving
        }
        byte[] Param_end_date = String_Byte.IntToBytes((int) (new_end_date_date / 1000));


        // test code
        long new_start_date_date_temp = String_Byte
            .BytesToInt(new byte[] {Param_start_date[0], Param_start_date[1], Param_start_date[2],
                Param_start_date[3],});
        long new_end_date_date_temp = String_Byte
            .BytesToInt(new byte[] {Param_end_date[0], Param_end_date[1], Param_end_date[2],
                Param_end_date[3],});

        // create Param
        Param_value[0] = (byte) (new_start_hour);

        for (int i = 0; i < 4; i++) {
          Param_value[i + 1] = Param_start_date[i];
        }
        for (int i = 0; i < 4; i++) {
          Param_value[i + 1 + 4] = Param_end_date[i];
        }

        String Param_Value_Str = String_Byte.bytArrayToHex(Param_value);

        modalParam.put("Value", Param_value);
        modalParam.put("Value_Str", Param_Value_Str);

      } catch (Exception e) {
        // Any failure, such as non-numeric hour text or an unparsable date, is only logged. The
        // rows below are still updated, with the suggested Value in recommended mode or with no
        // Value at all in custom mode.
        new LogException(e, "SaveDST()");
      }

    } else {
      // Disabled DST is stored as 9 zero bytes, which initSetting treats as "no DST".
      Param_value = new byte[] {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
          (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,};
      String Param_Value_Str = String_Byte.bytArrayToHex(Param_value);

      modalParam.put("Value", Param_value);
      modalParam.put("Value_Str", Param_Value_Str);
    }
    // ParamSync is set to 1 on every save, together with whatever Value columns were put.
    modalParam.put("ParamSync", "1");
        Infos.singleton().W_db_Open(
                "Update", "DID_Str= ? and ParamID_Str= ?", new String[]{get_DID_Str,"33"}, MyApp.mContext, false, modalParam, "tbModalParam");



    ContentValues DST_Enable_Value = new ContentValues();

    // The same 0–3 encoding that initData decodes.
    if (UseRecommandDST && !DST_Enable) {
      DST_Enable_Value.put("DST_Enable", "0");
    } else if (UseRecommandDST && DST_Enable) {
      DST_Enable_Value.put("DST_Enable", "1");
    } else if (!UseRecommandDST && !DST_Enable) {
      DST_Enable_Value.put("DST_Enable", "2");
    } else if (!UseRecommandDST && DST_Enable) {
      DST_Enable_Value.put("DST_Enable", "3");
    }

    // The admin's row, SN_Str '00' or '0000', is updated here, whereas initSetting writes every
    // row for the DID.
    Infos.singleton().W_db_Open(
        "Update", "DID_Str= ? and (SN_Str='00' or SN_Str='0000')", new String[]{get_DID_Str}, MyApp.mContext, false, DST_Enable_Value, "tbDeviceList");

    // Called once both updates have been issued.
    ParamActivity_1.MakeDeviceChange(get_DID_Str);



  }

  /**
   * True when the end moved back a full year would still be strictly after the begin. validateEnd
   * uses it so that stepping back never puts the end at or before the begin.
   */
  private static boolean endYearBackStillAfterBegin() {
    Calendar back = (Calendar) mEnd.clone();
    back.add(Calendar.YEAR, -1);
    return back.compareTo(mBegin) > 0;
  }

  /**
   * For example, a device zone at +8 h and a phone zone at 0 add 28,800,000 ms, so an instant at
   * 00:00 UTC reads 08:00 in the calendar's fields. Both offsets are taken at the original instant
   * t.
   */
  private static void toDeviceWallClock(Calendar cal) {
    TimeZone device = TimeZone.getTimeZone(Infos.singleton().getTimeZoneID(get_DID_Str));
    long t = cal.getTimeInMillis();
    cal.setTimeInMillis(t + device.getOffset(t) - cal.getTimeZone().getOffset(t));
  }

  /**
   * Returns byte 9 of the zone's DST period when the calendar's instant is in DST according to the
   * one-argument IsInDST, and 0 otherwise. The period array must have at least 10 bytes.
   */
  private static int AdjstDST_TimeZone(Calendar cal) {

    int isDST = 0;
    time_zone_handle zhandle = new time_zone_handle();
    String time_zone_ID_str = Infos.singleton().getTimeZoneID(get_DID_Str);
    byte[] Param_value = zhandle.getDST_Period(time_zone_ID_str);
    Date now = cal.getTime(); // current date
    Boolean checkDST = zhandle.IsInDST(now);

    if (checkDST) {
      isDST = Param_value[9];
    } else {
      isDST = 0;
    }

    return isDST;
  }

  // period
  private void showBeginPickers() {
    try {
      Calendar now = Calendar.getInstance();
      now.set(Calendar.HOUR_OF_DAY, 0);
      now.set(Calendar.MINUTE, 0);
      now.clear(Calendar.SECOND);
      now.clear(Calendar.MILLISECOND);
      // The dialog opens at mBegin, is capped by Base.getMaxCalendar and reports through
      // onBeginDialogConfirm. Any failure is only logged.
      DateTimeDialog dialog = new DateTimeDialog.Builder(fa).initialDate(mBegin)
          .maxDate(Base.getMaxCalendar()).isAllDay(false).title(fa.getString(R.string.start))
          .callback(onBeginDialogConfirm).build();
      dialog.hideTimePickerIfNeeded(true);
      dialog.show();
    } catch (Exception e) {
      new LogException(e, "showBeginPickers()");
    }
  }

  private void showEndPickers() {
    try {
      Calendar limitMin = (Calendar) mBegin.clone();
      limitMin.add(Calendar.MINUTE, 1);
      // When the end is exactly one minute after the begin, it is moved forward 10 seconds before
      // the dialog opens at it.
      if (mEnd.equals(limitMin)) {
        mEnd.add(Calendar.SECOND, 10);
      }
      DateTimeDialog dialog =
          new DateTimeDialog.Builder(fa).initialDate(mEnd).maxDate(Base.getMaxCalendar())
              .isAllDay(false).title(fa.getString(R.string.end)).callback(onEndDialogConfirm)
              .build();
      dialog.hideTimePickerIfNeeded(true);
      dialog.show();
    } catch (Exception e) {
      new LogException(e, "showEndPickers()");
    }
  }

  View.OnClickListener onBeginHeaderClicked = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      showBeginPickers();
    }
  };

  View.OnClickListener onEndHeaderClicked = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      showEndPickers();
    }
  };

  private DateTimeDialog.Callback onBeginDialogConfirm = new DateTimeDialog.Callback() {
    @Override
    public void onConfirm(Calendar cal) {
      // The dialog's calendar becomes mBegin itself and is truncated to midnight. The start hour
      // is kept separately in tv_daylight_start_hr.
      mBegin = cal;
      mBegin.set(Calendar.MINUTE, 0);
      mBegin.set(Calendar.HOUR_OF_DAY, 0);

      validateEnd();
      refreshDateTimeTexts();

    }
  };

  private DateTimeDialog.Callback onEndDialogConfirm = new DateTimeDialog.Callback() {
    @Override
    public void onConfirm(Calendar cal) {
      // Truncated to midnight like the begin; validateEnd then corrects the end against mBegin.
      mEnd = cal;
      mEnd.set(Calendar.MINUTE, 0);
      mEnd.set(Calendar.HOUR_OF_DAY, 0);
      validateEnd();
      refreshDateTimeTexts();
    }
  };

  View.OnClickListener onDST_Enable = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      ShowUI();
    }
  };

  View.OnClickListener onDST_Default = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      ShowUI();
    }
  };

  View.OnClickListener onPickNumberClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // "24" is passed to number_picker, and the chosen value arrives later in
      // NumberPickerHandler.
      callPicker("24");

    }
  };
  View.OnClickListener onConfirm = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Saves before leaving; onBackPress below leaves without saving.
      SaveDST();
      fa.getSupportFragmentManager().popBackStack();
    }
  };
  View.OnClickListener onBackPress = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      fa.getSupportFragmentManager().popBackStack();
    }
  };

  private NumberPickerHandler mMsg_picker;

  /**
   * callPicker_for_hr
   * 
   * @param after_pick_value
   */
  private void callPicker(String after_pick_value) {
    // Each call creates a new handler that replaces the previous one. It is created on the click's
    // thread and delivers the picked value there.
    mMsg_picker = new NumberPickerHandler();
    new number_picker(mMsg_picker, after_pick_value, 0, fa).show();
  }

  class NumberPickerHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      Bundle bundle = msg.getData();
      // The picked int, read under number_picker.setValue, becomes the start hour text that
      // SaveDST later parses.
      int valueNum = bundle.getInt(number_picker.setValue);
      tv_daylight_start_hr.setText(Integer.toString(valueNum));
      super.handleMessage(msg);
    }
  }

  private void InitialSet() {
    // Hides the shared header of QuaretorMain_1; this screen draws its own title bar.
    QuaretorMain_1.ll_head.setVisibility(View.GONE);

    ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);

    ImageButton btnSettings = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
    ImageButton btnBack = (ImageButton) ll.findViewById(R.id.leftMenuBtn);

    btnBack.setImageResource(R.drawable.a_back_n);
    btnBack.setVisibility(View.VISIBLE);
    btnBack.setOnClickListener(onBackPress);

    TextView title = (TextView) ll.findViewById(R.id.titleText);
    title.setText(R.string.DST_title);
    // The right button, hidden above, is shown again as the save button wired to onConfirm.
    btnSettings.setVisibility(View.VISIBLE);
    btnSettings.setImageResource(R.drawable.a_save_n);
    btnSettings.setOnClickListener(onConfirm);
  }

  public static void IsDID_Available() {
    if (QuaretorMain_1.DID_Denounce(get_DID_Str))
      return;
  }
}
