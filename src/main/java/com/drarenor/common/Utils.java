/*
 * Static helpers that mute or unmute five audio streams together, log a string under every pair of
 * five encodings, briefly wake the screen, adjust a shared thread counter and look up the top
 * activity's class name.
 */
package com.drarenor.common;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;

import java.io.UnsupportedEncodingException;

public class Utils {

    // 소리 음소거
    public static void muteSound(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
        audio.setStreamMute(AudioManager.STREAM_ALARM, true);
        audio.setStreamMute(AudioManager.STREAM_MUSIC, true);
        audio.setStreamMute(AudioManager.STREAM_RING, true);
        audio.setStreamMute(AudioManager.STREAM_SYSTEM, true);
    }
    // 소리 음소거 해제
    public static void unmuteSound(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
        audio.setStreamMute(AudioManager.STREAM_ALARM, false);
        audio.setStreamMute(AudioManager.STREAM_MUSIC, false);
        audio.setStreamMute(AudioManager.STREAM_RING, false);
        audio.setStreamMute(AudioManager.STREAM_SYSTEM, false);
    }

    /*
     * String 의 encoding을 확인하는 방법.
     * 인코딩 조합별로 변환한 결과를 로그로 출력한다.
     */
    public static void checkEncoding(String str) {
        String[] encodingtypes = { "utf-8", "euc-kr", "ksc5601", "iso-8859-1",
                "x-windows-949" };

        for (int i = 0; i < encodingtypes.length; i++) {
            for (int j = 0; j < encodingtypes.length; j++) {
                try {
                    DLog.d("getDreamyTTS", "[" + encodingtypes[i] + "," + encodingtypes[j] + "] = " + new String(str.getBytes(encodingtypes[i]), encodingtypes[j]));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Acquires a bright wake lock that turns the screen on and releases it at once;
     * ON_AFTER_RELEASE keeps the screen lit for the normal timeout after release.
     */
    public static void wakeUpScreen(Context context) {
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "FAIL");
        wakeLock.acquire();
        if(wakeLock != null) {
            wakeLock.release();
        }
    }

    /**
     * Only "+" and "-" change SHVar.THREAD_COUNT; any other string leaves it as is but still logs
     * the current count.
     */
    public static void calThreadCount(String calType) {
        // 전역 thread count 증감 처리
        switch (calType) {
            case "+":
                SHVar.THREAD_COUNT++;
                break;
            case "-":
                SHVar.THREAD_COUNT--;
                break;
        }
        DLog.d("[UTIL]", "Thread Count : "+SHVar.THREAD_COUNT);
    }

    //최상단 액티비티
    public static String getTopActivity(Context context) {
        String className;
        try {
            ActivityManager mngr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Any failure, including an empty task list, makes the result an empty string rather
            // than an exception, so callers compare against "".
            className = mngr.getRunningTasks(1).get(0).topActivity.getClassName().trim().toString();
            DLog.d("Top activity", className);
        } catch (Exception e) {
            className = "";
        }
        return className;
    }

}
