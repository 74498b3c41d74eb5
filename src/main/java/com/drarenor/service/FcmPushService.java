/*
 * Handles incoming push messages. onMessageReceived reads the login record and collects the
 * payload's data fields. It drops repeats twice, first against the last seq kept in a static field
 * and then against seqs stored in the database, and it stops if the stored push setting is "N". An
 * accepted message has its seq saved and raises the badge count; only when both the push and
 * marketing preferences are true does it wake the screen and call generateNotification, which
 * opens a popup on a locked device and posts one status-bar notification.
 */
package com.drarenor.service;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.drarenor.common.DBManager;
import com.drarenor.common.DLog;
import com.drarenor.common.SHVar;
import com.drarenor.common.SharedPref;
import com.drarenor.data.LoginData;
import com.drarenor.data.PushCastData;
import com.drarenor.data.PushData;
import com.drarenor.smarton.GCM_notiPopup;
import com.drarenor.smarton.Intro;
import com.drarenor.smarton.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class FcmPushService extends FirebaseMessagingService
{
    private final String	TAG					= "[FcmPushService]";
    public static int		pushcast_badge_num	= 0;
    /**
     * Counts accepted messages for the life of the process; it rises once the database duplicate
     * check passes, whether or not a notification follows.
     */
    public static int		badge_num			= 0;
    /**
     * Last seq seen in this process; only back-to-back repeats are caught here, and older repeats
     * fall through to the database check.
     */
    public static String	pre_seq				= "";
    public String			pic_url				= "";
    public static PushCastData rcvCastData			= new PushCastData();

    /**
     * Called when message is received.
     *
     * @param message RemoteMessage object.
     */
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        // Read first because the corp comparison inside the loop needs corpName.
        LoginData logInfo = getLoginInfo();
        String from = message.getFrom();
        String msg = "";
        String sender_nick = "";
        String is_cost = "";
        String corp = "";
        String anal_id = "";
        String anal_pic_url = "";
        String seq = "";

        DLog.d(TAG, "Message : " + message);
        DLog.d(TAG, "Message from : " + from);
        DLog.d(TAG, "Message to : " + message.getTo());
        DLog.d(TAG, "Message getCollapseKey : " + message.getCollapseKey());
        DLog.d(TAG, "Message toString : " + message.toString());

        if (message.getNotification() != null)
        {
            DLog.d(TAG, "Message Notification Body: " + message.getNotification().getBody());
            message.getNotification().getTitle();
            message.getNotification().getBody();
        }

        // Push Key List populate
        for (Map.Entry<String, String> entry : message.getData().entrySet())
        {
            String key = entry.getKey();
            String value = entry.getValue();
            DLog.d(TAG, "onMessage / login : " + SHVar.get().bLogin);
            DLog.d("onMessage", "onMessage. 3 : " + value);

            // Returning here ends the whole handler, so nothing is stored or shown for a repeated
            // seq.
            if ("seq".equals(key))
            {
                if (pre_seq.equals(value))
                {
                    return;
                }
                pre_seq = value;
                seq = value;
            }

            if ("sender_nick".equals(key))
            {
                try
                {
                    // Values arrive URL-encoded in EUC-KR; if decoding fails, the field keeps its
                    // empty default.
                    sender_nick = URLDecoder.decode(value, "EUC-KR");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }

            if ("msg".equals(key))
            {
                try
                {
                    msg = URLDecoder.decode(value, "EUC-KR");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }

            if ("is_cost".equals(key))
            {
                is_cost = value;
            }

            if ("corp".equals(key))
            {
                // A corp mismatch is only logged; the value is still kept and the message still
                // goes on.
                if (!logInfo.corpName.equals(value))
                {
                    DLog.i(TAG, "cur_corp : " + logInfo.corpName + " push_corp : " + value + "return ~ ");
                }
                corp = value;

            }

            if ("anal_id".equals(key))
            {
                anal_id = value;
            }

            if ("anal_pic_url".equals(key))
            {
                anal_pic_url = value;
            }

            // CAST 계열 타입이 아닐 때 비로그인 상태면 로그만 남김
            if ("type".equals(key) && !"CAST".equals(value) && !"CAST_MQ".equals(value) && !"ALL_MQ".equals(value))
            {
                if (!SHVar.get().bLogin)
                {
                    DLog.d(TAG, "onMessage. no login : " + key + " : " + value);
                }
            }

            DLog.d(TAG, "onMessage. " + key + " : " + value);
            DLog.d(TAG, "key : " + key + " / value : " + value);
        }
        DLog.i(TAG, "onMessage ~ ");
        try
        {
            // getPushInfo also returns "N" when its query throws, so a database failure here ends
            // processing with no notification.
            if ("N".equals(getPushInfo()))
            {
                DLog.i(TAG, "This device is refused a notification service");
                return;
            }
        }
        catch (Exception e)
        {
        }

        // The marker follows the 24-hour hour: at 14:05:09 the hour is 14, so "오후" (PM) stays and
        // hh gives "yyyy.MM.dd 오후 02:05:09"; hours 0 to 11 switch to "오전" (AM).
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("HH");
        Date mDate = new Date();
        int hour = Integer.parseInt(mSimpleDateFormat.format(mDate));
        String format = "yyyy.MM.dd 오후 hh:mm:ss";
        if (hour >= 0 && hour < 12)
        {
            format = "yyyy.MM.dd 오전 hh:mm:ss";
        }

        SimpleDateFormat CurDateFormat = new SimpleDateFormat(format);
        String rcv_date = CurDateFormat.format(mDate);

        PushData rcvData = new PushData();
        rcvData.seq = seq;
        rcvData.sender_nick = sender_nick;
        rcvData.rcv_date = rcv_date;
        rcvData.noti_msg = msg;
        rcvData.is_cost = is_cost;
        rcvData.corp = corp;
        rcvData.anal_id = anal_id;
        rcvData.anal_pic_url = anal_pic_url;

        // An equal result means this seq was already handled earlier, possibly in another process.
        String chkPushSeq = getPushSeq(rcvData.seq);
        if (rcvData.seq.equals(chkPushSeq))
        {
            DLog.i(TAG, "seq is exist -> not push notification");
            return;
        }
		// The seq is saved before the preference check, so a message held back by the preferences
		// still counts as handled and is never shown later.
		savePushSeq(rcvData.seq);
        badge_num++;
        DLog.d("badgeNum", badge_num + "");
        pic_url = anal_pic_url;

        boolean OK_PUSH = SharedPref.getValue(getApplicationContext(), getString(R.string.COMMON_VAL_SP_OK_PUSH), false);
        boolean OK_MARKETING = SharedPref.getValue(getApplicationContext(), getString(R.string.COMMON_VAL_SP_OK_MARKETING), false);

        // Both flags default to false when absent, so a device with no saved choices gets no
        // notification.
        if (OK_PUSH && OK_MARKETING)
        {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken; the 3000 ms
            // timeout releases it automatically.
            PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "jusikon:TAG");
            mWakeLock.acquire(3000L);

            generateNotification(getApplicationContext(), msg, pic_url, "", sender_nick, rcv_date);
        }
    }

    /**
     * Builds LoginData from the first login row: column 0 is the id, column 2 is reg_id, and corp
     * comes from column 1 unless a play-site preference is set. With no row the object keeps its
     * defaults; errors are logged and swallowed.
     */
    public LoginData getLoginInfo()
    {
        DLog.i("GCMIntentService", "getLoginInfo");
        DBManager mDBMgr = new DBManager(this);
        String playSite = SharedPref.getValue(this, getString(R.string.COMMON_VAL_SP_PLAY_SITE), "");
        LoginData mLoginData = new LoginData();

        Cursor cursor = null;
        try
        {
            mDBMgr.onCreate(mDBMgr.getWritableDatabase());
            cursor = mDBMgr.select_loginInfo();
            if (cursor.moveToFirst())
            {
                mLoginData.id = cursor.getString(0);
                // A non-empty play site overrides the stored corp: "M1" gives M, "J1" gives J, and
                // any other value gives Y.
                if (null == playSite || "".equals(playSite))
                {
                    mLoginData.corp = cursor.getString(1);
                }
                else
                {
                    if ("M1".equals(playSite))
                    {
                        mLoginData.corp = "M";
                    }
                    else if ("J1".equals(playSite))
                    {
                        mLoginData.corp = "J";
                    }
                    else
                    {
                        mLoginData.corp = "Y";
                    }
                }
                // corpName is what onMessageReceived compares with the push's corp; any corp other
                // than J or M, including null, maps to "ys".
                if ("J".equals(mLoginData.corp))
                {
                    mLoginData.corpName = "jusik1";
                }
                else if ("M".equals(mLoginData.corp))
                {
                    mLoginData.corpName = "money1";
                }
                else
                {
                    mLoginData.corpName = "ys";
                }

                mLoginData.reg_id = cursor.getString(2);
                DLog.i("GCMIntentService", "getLoginInfo id : " + mLoginData.id);
                DLog.i("GCMIntentService", "getLoginInfo corp_cd : " + mLoginData.corp);
                DLog.i("GCMIntentService", "getLoginInfo reg_id : " + mLoginData.reg_id);
            }
            // The second close in finally covers the path where the select or a read throws.
            cursor.close();

            DLog.i("GCMIntentService", "get login info from DB === \n" + mLoginData.getString());
            mDBMgr.close();

        }
        catch (Exception e)
        {
            DLog.i("GCMIntentService", "select_loginInfo - DB ERROR / " + e.toString());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (!mDBMgr.equals(null))
            {
                mDBMgr.close();
            }
        }
        return mLoginData;
    }


	/**
	 * Each of these three helpers opens its own DBManager and closes it in finally, so no
	 * connection is held between calls; failures are swallowed.
	 */
	public void savePushSeq(String seq)
	{
		 DBManager mDBMgr = new DBManager(this);
		try
		{
			mDBMgr.insert_PushSeq(seq);
		}
		catch (Exception e)
		{
			mDBMgr.close();
		}
		finally
		{
			mDBMgr.close();
		 }
	}

	/**
	 * Returns the stored match for seq, or an empty string if the query throws.
	 */
	public String getPushSeq(String seq)
	{
		String ret = "";
		DBManager mDBMgr = new DBManager(this);
		try
		{
			ret = mDBMgr.select_pushSeq(seq);
		}
		catch (Exception e)
		{
			mDBMgr.close();
		}
		finally
		{
			mDBMgr.close();
		}
		return ret;
	}

	public String getPushInfo()
	{
		// This default comes back when the query throws, and the caller treats it as notifications
		// refused.
		String ret = "N";
		DBManager mDBMgr = new DBManager(this);
		try
		{
			ret = mDBMgr.select_pushInfo();
		}
		catch (Exception e)
		{
			mDBMgr.close();
		}
		finally
		{
			mDBMgr.close();
		}
		return ret;
	}


    /**
     * pic_url and type reach only the lock-screen popup, through its extras.
     */
    public static void generateNotification(Context context, String message, String pic_url, String type,
            String sender_nick, String rcv_date)
    {

        long when = System.currentTimeMillis();
        // The opt-out and support lines go only into the popup text; the status-bar notification
        // shows the plain message.
        String notiMessage = message
                + "\n수신거부: 설정에서 변경 가능\n고객센터: 0000-0000";

        DLog.d("pushpush", "pushpush : " + notiMessage);

        Bundle bundle = new Bundle();;
        if (sender_nick != null)
        {
            bundle.putString("sender_nick", sender_nick);
        }
        if (rcv_date != null)
        {
            bundle.putString("time", rcv_date);
        }

        bundle.putString("notiMessage", notiMessage);
        bundle.putString("pic_url", pic_url);
        bundle.putString("type", type);

        KeyguardManager keyGuardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // On a locked device the popup is started at once by sending the PendingIntent, which
        // FLAG_ONE_SHOT allows to be used once. When the device is unlocked, only the notification
        // below appears.
        if (keyGuardManager.inKeyguardRestrictedInputMode())
        {
            DLog.d("onMessage", "잠금화면 노티");
            Intent notiIntent = new Intent(context, GCM_notiPopup.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notiIntent.putExtras(bundle);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notiIntent, PendingIntent.FLAG_ONE_SHOT);
            try
            {
                pendingIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                DLog.e("generateNoti_pop Error", e.toString());
            }
        }
        else
        {
            DLog.d("onMessage", "비잠금화면 노티 - pass");
        }

        try
        {
            String title = context.getString(R.string.app_name);
            try
            {
                Notification.Builder notificationBuilder;
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                Intent notificationIntent = new Intent(context, Intro.class);
                PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

                // From Android O on, a notification needs a channel, so "emoney_ys" is created
                // first; creating it again does not add a second one. Only this branch sets
                // auto-cancel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    NotificationChannel channel = new NotificationChannel("emoney_ys", "emoney_test",
                            NotificationManager.IMPORTANCE_HIGH);

                    notificationManager.createNotificationChannel(channel);
                    notificationBuilder = new Notification.Builder(context, "emoney_ys").setContentIntent(intent)
                            .setSmallIcon(R.drawable.ic_stat_gcm).setContentTitle(title).setContentText(message)
                            .setAutoCancel(true).setDefaults(19).setTicker("DSM 알리미 - 소식 왔어요!");
                }
                else
                {
                    notificationBuilder = new Notification.Builder(context).setContentIntent(intent)
                            .setSmallIcon(R.drawable.ic_stat_gcm).setContentTitle(title).setContentText(message)
                            .setDefaults(19).setTicker("DSM 알리미 - 소식 왔어요!");
                }

                Notification notification = notificationBuilder.build();
                // The fixed id 1111 makes each new notification replace the previous one instead
                // of stacking.
                notificationManager.notify(1111, notification);
            }
            catch (Exception e)
            {
                DLog.e("push generateNoti Error", e.toString());
            }
        }
        catch (Exception e)
        {
            DLog.e("push generateNoti Error", e.toString());
        }
    }

}
