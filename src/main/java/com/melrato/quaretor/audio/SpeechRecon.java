/*
 * Runs continuous English speech recognition and reports each final transcript to the context
 * passed in, which must implement SpeechApiCallback. The constructor asks for microphone
 * permission when it is missing, mutes notification and system sounds, starts a recognizer and
 * schedules a restart check. Listener callbacks set or clear trigger_listen, and the shared
 * Run_Speech task builds a fresh recognizer only while that flag is set. End of speech and errors
 * therefore lead to a restart, while incoming audio, events or partial results hold it off. A
 * final result is delivered and listening starts again at once.
 */
package com.melrato.quaretor.audio;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.Toast;

import com.melrato.ble.quaretor.MyApp;

import java.util.ArrayList;

public class SpeechRecon extends Activity implements RecognitionListener {

    /**
     * Static, so one recognizer is shared by all instances; PrepareSpeech destroys the previous
     * one before replacing it.
     */
    private static SpeechRecognizer speech;
    private Intent recognizerIntent;

    private static final int RQS_VOICE_RECOGNITION = 1;

    public String Result_Str;

    private Activity mActivity;
    private Context mContext;

    /**
     * Set true by onEndOfSpeech and onError, and cleared by audio buffers, partial results, events
     * and PrepareSpeech; Run_Speech restarts only while it is true.
     */
    private boolean trigger_listen;
    /**
     * Created when the class is first loaded, so it posts to that thread's Looper and every
     * delayed restart runs there.
     */
    private static Handler handler=new Handler();

    public SpeechApiCallback mCallback;

    private static final int REQUEST_RECORD_PERMISSION = 100;

    public SpeechRecon(Context context, Activity activity) {
        mContext = context;
        mActivity = activity;
        // Throws ClassCastException unless the context implements SpeechApiCallback.
        mCallback = (SpeechApiCallback) mContext;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mActivity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {

                // Listening still starts below without waiting for the answer; on a grant,
                // onRequestPermissionsResult starts listening again with the recognizer and intent
                // built there.
                mActivity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                        REQUEST_RECORD_PERMISSION);
               // Return: onRequestPermissionsResult()
            }
            }

        Context appContext = MyApp.mContext;

        AudioManager mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
        mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
        PrepareSpeech();
        // Removing first keeps at most one pending Run_Speech; after 2000 ms it restarts only if
        // end of speech or an error has set the flag in the meantime.
        handler.removeCallbacks(Run_Speech);
        handler.postDelayed(Run_Speech, 2000);
    }

    private Runnable Run_Speech = new Runnable(){
        @Override
        public void run(){
            if(trigger_listen==true){
                trigger_listen=false;
                PrepareSpeech();
            }
        }
    };

    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_RECORD_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Relies on the constructor having already run PrepareSpeech, which set speech
                    // and recognizerIntent before this result can arrive.
                    speech.startListening(recognizerIntent);
                } else {
                    Toast.makeText(mContext, "Permission Denied!", Toast
                            .LENGTH_SHORT).show();
                }
        }
    }


    @Override
    public void onBeginningOfSpeech() {}

    @Override
    public void onBufferReceived(byte[] buffer) {
        //就聽到這家算了，audio
       trigger_listen=false;
    }

    /**
     * Only sets the flag; nothing is posted here, so the restart happens when an already pending
     * Run_Speech fires.
     */
    @Override
    public void onEndOfSpeech() {
        //中段
        trigger_listen=true;
    }

    @Override
    public void onError(int error) {
        //找不到
        //重開
        trigger_listen=true;
        // Replaces any pending check with one due in 500 ms; the flag set above makes that run
        // restart listening.
        handler.removeCallbacks(Run_Speech);
        handler.postDelayed(Run_Speech, 500);
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        //事件
        trigger_listen=false;
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        //結果buff
        trigger_listen=false;
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        //start
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String text = "";
        // Every match is followed by a newline, so ["on", "one"] becomes "on\none\n"; at most
        // three matches are asked for through EXTRA_MAX_RESULTS.
        for (String result : matches)
            text += result + "\n";
        Result_Str=text;
        mCallback.SpeechComplete(text);
        // Listening resumes straight away after each final result, without the Run_Speech delay.
        PrepareSpeech();
    }

    @Override
    public void onRmsChanged(float rmsdB) {}

    private void PrepareSpeech(){
        // Cleared first so a Run_Speech already queued does not build yet another recognizer on
        // top of this one.
        trigger_listen=false;

        try {
            // Each call destroys the previous recognizer, then makes a new one and replaces the
            // static one.
            if (speech != null) speech.destroy();
            speech = SpeechRecognizer.createSpeechRecognizer(mContext);
        } catch (Exception e) {
            e.toString();
        }

        speech.setRecognitionListener(this);
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,"en");
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,3);

        speech.startListening(recognizerIntent);
    }

}
