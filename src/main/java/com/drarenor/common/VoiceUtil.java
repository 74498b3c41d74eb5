/*
 * Static voice helpers that work through state in SHVar: text-to-speech with the shared TTS
 * engine, opening the speech-to-text activity, and starting or stopping the VoiceRecognizer
 * service. Speech is skipped while SHVar.isCalling is nonzero. On SDK 16 and lower, the activity
 * and the service are not started, and a short toast is shown instead.
 */
package com.drarenor.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.drarenor.smarton.DreamySTTActivity;

import java.util.HashMap;

public class VoiceUtil {

	private final String LOG_TAG = "[VoiceUtil]";
    /**
     * Uses the older speak overload that takes a HashMap of parameters. It sets dreamySpeaking
     * even when a call blocks speech, and QUEUE_FLUSH drops anything still queued.
     */
    public static void ttsUnder20(String string) {
        SHVar.get().dreamySpeaking = true;
        if(SHVar.isCalling == 0){
            HashMap<String, String> ttsParam = new HashMap<String, String>();
            ttsParam.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
            SHVar.get().myTTS.speak(string, TextToSpeech.QUEUE_FLUSH, ttsParam);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void ttsGreater21(Context context, String string) {
        if(SHVar.isCalling == 0) {
            SHVar.get().myTTS.speak(string, TextToSpeech.QUEUE_FLUSH, null, context.hashCode() + "");
        }
    }

    public static void startGoogleSTT(Context context) {
        if(Build.VERSION.SDK_INT > 16) {
            Intent intent = new Intent(context, DreamySTTActivity.class);
            // NEW_TASK is required because callers such as VoiceRecognizer pass a service, not an
            // activity. SINGLE_TOP reuses the activity if it is already on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }else{
            Toast.makeText(context, "\uc548\ub4dc\ub85c\uc774\ub4dc \ubc84\uc804\uc774 \ub0ae\uc544 \uc74c\uc131\uc778\uc2dd \uae30\ub2a5\uc744 \uc0ac\uc6a9\ud558\uc2e4 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    public static void startVoiceService(Context context) {
        if (Build.VERSION.SDK_INT > 16) {
            // The flag is raised before the service starts, so its callbacks do not tear it down
            // straight away.
            VoiceRecognizer.sphinxRecognizerService = true;
            Intent i = new Intent(context, VoiceRecognizer.class);
            context.startService(i);

        } else {
            // isSTTAlert is never reset here, so this toast appears only once while it stays true.
            if(!SHVar.isSTTAlert){
                SHVar.isSTTAlert = true;
                Toast.makeText(context,
                        "\uc548\ub4dc\ub85c\uc774\ub4dc \ubc84\uc804\uc774 \ub0ae\uc544 \uc74c\uc131\uc778\uc2dd \uae30\ub2a5\uc744 \uc0ac\uc6a9\ud558\uc2e4 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Clearing the flag makes any later recognizer callback stop the service. The null checks
     * allow this to be called before a recognizer or TTS engine exists.
     */
    public static void stopVoiceService(){
        DLog.d("[voiceutil]", "stopVoiceService");

        VoiceRecognizer.sphinxRecognizerService = false;
        if (SHVar.get().sphinxRecognizer != null){
        	SHVar.get().sphinxRecognizer.cancel();
        	SHVar.get().sphinxRecognizer.stop();
        }

        if(SHVar.get().myTTS != null){
            SHVar.get().myTTS.stop();
        }
    }
}
