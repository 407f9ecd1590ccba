/*
 * Records microphone audio with MediaRecorder into one fixed file on external storage, using a
 * 3GPP container with AAC encoding. The recording flag guards both directions: startRecording does
 * nothing while it is set, and stopRecording does nothing while it is clear. Each start builds a
 * fresh MediaRecorder and each stop resets and drops it. The start outcome goes to a listener
 * callback, while the stop outcome is the return value.
 */
package com.talsadex.patient.Utility;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.widget.Toast;

import java.io.IOException;

public class AudioRecorder {

    /**
     * Built once in the constructor; every recording writes to this same path and replaces the
     * previous one.
     */
    private String outputFile = null;
    private MediaRecorder myAudioRecorder;
    private boolean recording = false;
    private Context context;


    public interface RecordingStartedListener{
        void onRecordingStarted(boolean success);
    }

    public interface AudioMaxDurationReached{
        void onAudioMaxDurationReached();
    }

    public AudioRecorder(Context context){
        outputFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "//IHH/Media/messageAudio.wav";
        this.context = context;
    }

    public boolean isRecording(){
        return recording;
    }

    /**
     * The listener is called on the calling thread, with true after start succeeds and false if
     * prepare or start throws; it is not called at all when a recording is already running.
     */
    public void startRecording(final RecordingStartedListener Listener) {
        try {
            if(!recording){
                // Set before setup so a second call is ignored; both catch blocks clear it again
                // so a later call can retry.
                recording = true;
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Requests lasting focus on the music stream with no focus-change listener.
                am.requestAudioFocus(null,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
                Toast.makeText(context, "Started audio recording",
                        Toast.LENGTH_SHORT).show();
                myAudioRecorder = new MediaRecorder ();
                // MediaRecorder needs this order: source, output format, encoder, output file,
                // then prepare, then start; other orders throw IllegalStateException.
                myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                myAudioRecorder.setOutputFile(outputFile);
                System.out.println("audio recording start");
                myAudioRecorder .prepare();
                myAudioRecorder .start();
                Listener.onRecordingStarted(true);
            }
        }
        catch (java.lang.IllegalStateException e) {
            System.out.println("audio recording exception"+ e.toString());
            e.printStackTrace();
            recording = false;
            Listener.onRecordingStarted(false);
        }
        catch (IOException e) {
            e.printStackTrace();
            recording = false;
            Listener.onRecordingStarted(false);
        }
    }

    /**
     * Returns true only when stop completed.
     */
    public boolean stopRecording(){
        boolean success = false;
        if (recording) {
            System.out.println("audio recording pause");
            try {
                myAudioRecorder.stop ();
                success = true;
                Toast.makeText(context, "Stopped audio recording",
                        Toast.LENGTH_SHORT).show();
                System.out.println("audio recording stopped");
            }
            catch (RuntimeException stopException) {
                Toast.makeText(context, "The duration was too short to record.",
                        Toast.LENGTH_SHORT).show();
                System.out.println("audio recording pause runtime exception");
            }
            // Runs whether stop succeeded or not, so the next start always builds a new recorder.
            myAudioRecorder.reset();
            myAudioRecorder = null;
            recording = false;
        }
        return success;
    }

    /**
     * Valid only while recording; myAudioRecorder is null before the first start and after any
     * stop, so this call would throw NullPointerException.
     */
    public int getMaxAmplitude(){
        return myAudioRecorder.getMaxAmplitude();
    }

}
