/*
 * Relays short text commands between apps through ACTION_SEND intents and uses them to set
 * GlobalVar.BlockSync. Hotel_OpenGate2 reads the command; "Open" lifts the block and arms the
 * shared timer_OpenGate runnable on the caller's Handler, which re-blocks and sets
 * GlobalVar.ErrorStatus to "NoFeedBack" unless "Control" cancels it within 20 seconds.
 */
package ota.api.OpenGate;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.melrato.ble.quaretor.MyApp;

import nfc.api.GlobalVar;

/**
 * Passes text commands through ACTION_SEND intents of type "melrato/odin" and toggles
 * GlobalVar.BlockSync.
 */
public class OpenGate {
    public static void PutData(Context mContext,Intent mIntent){
        Intent Openit = new Intent();
        // The chooser wraps Openit, and startActivity is called on the chooser, which lets the
        // user pick the target.
        Intent intent = Intent.createChooser(Openit, "BLE CALL NFC");
        Openit.setPackage("com.melrato.mfg");
        Openit.setAction(Intent.ACTION_SEND);
        Openit.putExtra(Intent.EXTRA_TEXT, "gghhiijjkkll");
        Openit.setType("melrato/odin");
        mContext.startActivity(intent);
    }

    public static void Hotel_OpenGate(Context mContext, Intent mIntent){
        String action = mIntent.getAction();
        String type = mIntent.getType();
        String temp;
        if (type!=null && type.indexOf("pkinnomercy/*")>-1) {
           temp=mIntent.getStringExtra(Intent.EXTRA_TEXT);
            PutData(MyApp.mContext,mIntent);
        }
    }

    public static void Hotel_OpenGate2(Context mContext, Intent mIntent, Handler mHandler,SQLiteDatabase DB){
        String action = mIntent.getAction();
        String type = mIntent.getType();
        String temp;
        // Only ACTION_SEND intents with a non-null "melrato/odin" type are handled; anything else
        // is ignored without changing BlockSync.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("melrato/odin".equals(type)) {

                temp=mIntent.getStringExtra(Intent.EXTRA_TEXT);
                if (temp == null) return;

                if(temp.equals("Open")) {
                    GlobalVar.BlockSync=false;
                    // Each "Open" removes any earlier pending timer before posting a new one, so
                    // only the latest post fires.
                    mHandler.removeCallbacks(timer_OpenGate);
                    // 20000 ms, so BlockSync returns to true 20 seconds after the latest "Open"
                    // unless "Control" removes the callback first.
                    mHandler.postDelayed(timer_OpenGate, 20000);
                }
                else if(temp.equals("Control")){
                    // removeCallbacks only reaches posts on this Handler, so callers must pass the
                    // same Handler used for "Open".
                    mHandler.removeCallbacks(timer_OpenGate);
                    GlobalVar.BlockSync=true;
                }
                else if(temp.equals("Stop")){

                }
                else if(temp.equals("TimeOut")){
                    // Unlike "Control", "TimeOut" leaves any pending timer in place, so it can
                    // still fire later and set ErrorStatus.
                    GlobalVar.BlockSync=true;

                }
            }
        }
    }

    /**
     * One static instance, so removeCallbacks in Hotel_OpenGate2 matches the exact runnable that
     * postDelayed queued.
     */
    private static Runnable timer_OpenGate=new Runnable(){
        @Override
        public void run() {
            GlobalVar.BlockSync=true;
            GlobalVar.ErrorStatus="NoFeedBack";
        }
    };
    public static void PutData(){
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_TEXT,GlobalVar.ErrorStatus);
    }

}
