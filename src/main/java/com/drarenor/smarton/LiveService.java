/*
 * Runs a live session in the background: a start intent supplies the server address, ports and
 * user and room fields, and the service opens a voice connection and a chat connection through
 * VoiceLib and ChatLib. onStartCommand builds the two delegates before either library is
 * initialized with them, and those delegates route library events back to whichever ICallback a
 * bound client has registered through MyBinder. Incoming chat messages go to that callback while
 * it reports being on its activity, and are also buffered in chatArr whenever isAirOpenView is
 * false. The event name "2" from either library, and destruction of the service, ask the client to
 * finish.
 */
package com.drarenor.smarton;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Messenger;
import android.widget.RemoteViews;

import com.drarenor.common.DLog;

import kr.co.belbevo.ChatLib;
import kr.co.belbevo.VoiceLib;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveService extends Service {

    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_SEND_TO_ACTIVITY = 4;
    public static final int MSG_SEND_TO_SERVICE = 3;

    private Messenger mClient = null;
    private boolean serviceOn = false;

    private VoiceLib audioLib;
    VoiceLib.VoiceDelegate audioDelegate = null;
    private ChatLib chatLib;
    ChatLib.ChatDelegate chatDelegate = null;

    /**
     * These defaults are overwritten by the start intent's extras in onStartCommand before any
     * connection is made.
     */
    private String IP = "live.stream.example";        //방송서버 IP
    private int PORT_CHAT = 13650;          //채팅 소켓 포트
    private int PORT_VIDEO = 13660;         //스트리밍 소켓 포트
    private int PORT_AUDIO = 13670;
    private String _user_id = "guest";
    private String _user_nick = "드로이드";
    private String _position;
    private String _roomnum;
    private String _isCost;
    private String _isAdmin;
    private String _route;
    private String _anal_id;
    private String _anal_name;
    private String _isSubHost;
    private String _isMobile;
    private ICallback mCallback;

    /**
     * The same binder is returned to every client, so all of them reach this one service instance.
     */
    IBinder mBinder = new MyBinder();
    private JSONArray chatArr;
    /**
     * Starts true, so chat messages are not buffered until a client calls setIsAirOpenView(false).
     */
    private boolean isAirOpenView = true;

    public class MyBinder extends Binder {
        public LiveService getLiveService() {
            return LiveService.this;
        }
    }

    @Override
    public void onCreate() {
        DLog.w("[LiveService]", "onCreate : ");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DLog.w("[LiveService]", "onStartCommand : ");
        if (intent != null) {
            IP = intent.getStringExtra("ip");
            PORT_AUDIO = intent.getIntExtra("aport",0);
            PORT_CHAT = intent.getIntExtra("cport",0);
            _user_id = intent.getStringExtra("user_id");
            _user_nick = intent.getStringExtra("user_nick");
            _position = intent.getStringExtra("position");
            _roomnum = intent.getStringExtra("roomnum");
            _isCost = intent.getStringExtra("isCost");
            _isAdmin = intent.getStringExtra("isAdmin");
            _route = intent.getStringExtra("route");
            _anal_id= intent.getStringExtra("anal_id");
            _anal_name= intent.getStringExtra("anal_name");
            _isSubHost = intent.getStringExtra("isSubHost");
            _isMobile = intent.getStringExtra("isMobile");

            // Must run before setBELBEVOStart, because the libraries are initialized with the
            // delegate fields and would otherwise receive null.
            setBELBEVOInit();

            setBELBEVOStart();
        } else {
            stopSelf();
        }

        return START_STICKY;
    }

    public void liveNotificationStart() {
        Intent noti_intent = new Intent(this, AirOpenView.class);
        noti_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        noti_intent.putExtra("type", "restart");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing PendingIntent for this
        // target and refreshes its extras.
        PendingIntent pi = PendingIntent.getActivity(this, 0, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_foreground);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a notification needs a channel; creating a channel whose id already exists
        // leaves it in place, so repeated calls are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel("live_view", "noti_live", NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(channel);

            builder = new Notification.Builder(this, "live_view");
            builder.setAutoCancel(true);
        } else {
            builder = new Notification.Builder(this);
            builder.setAutoCancel(true);
        }

        builder
                .setSmallIcon(R.drawable.ic_launcher)
                .setContent(contentView)

                .setContentTitle("한빛 투자교실 방송을 시청중입니다.")
                .setContentText("방송화면으로 돌아갑니다.")

                .setContentIntent(pi);

        Notification n = builder.build();
        // Calling this again with the same id replaces the shown notification rather than adding
        // another.
        startForeground(0x458, n);

    }

    public void liveNotificationStop() {
        // Passing true also removes the foreground notification before the service stops itself.
        stopForeground(true);
        stopSelf();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Only one callback is kept; a later registration replaces the earlier one.
     */
    public void registerCallback(ICallback callback) {
        this.mCallback = callback;
    }

    @Override
    public void onDestroy() {
        DLog.d("[LiveService]", "end service");
        setBELBEVOFin();
        if(mCallback != null) {
            mCallback.finishAct();
        }
        super.onDestroy();
    }

    private void setBELBEVOInit() {
        DLog.w("[LiveService]", "setBELBEVOInit : ");
        audioDelegate = new VoiceLib.VoiceDelegate() {

            @Override
            public void VoiceEvent(String eventName) {
                DLog.d("[LiveService]", "VoiceDelegate : " + eventName);
                // Only the event name "2", compared case-insensitively, closes the client; every
                // other event is only logged.
                if (eventName.equalsIgnoreCase("2")) {
                    if(mCallback != null)
                    mCallback.finishAct();
                }
            }
        };

        chatDelegate = new ChatLib.ChatDelegate() {

            @Override
            public void ChatEvent(String eventName) {
                DLog.w("[LiveService]", "chatDelegate ChatEvent : " + eventName);
                if (eventName.equalsIgnoreCase("2")) {
                    if(mCallback != null)
                    mCallback.finishAct();
                }
            }

            @Override
            public void ChatRecvEvent(JSONObject chatMsg) {
                try {
                    // Messages without a "cmd" field, or whose cmd is "userlist", are ignored
                    // entirely; JSON read errors land in the catch below.
                    if (chatMsg.has("cmd") && !chatMsg.getString("cmd").equalsIgnoreCase("userlist")) {
                        DLog.w("[LiveService]", "chatDelegate ChatRecvEvent : " + chatMsg);
                        DLog.w("[LiveService]", "chatDelegate ChatRecvEvent : " + chatMsg);

                        // Delivery is skipped while the client reports it is not on its activity,
                        // so such messages reach it only through chatArr.
                        if(mCallback != null && mCallback.getIsOnActivity())
                            mCallback.recvChatData(chatMsg);

                        // chatArr must already have been created by makeChatArr or setChatArr
                        // before this branch can store the message.
                        if (!isAirOpenView) {
                            DLog.e("check", "jsonArray 생성 중..");
                            chatArr.put(chatMsg);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

    }

    public void setIsAirOpenView(boolean isAirOpenView) {
        this.isAirOpenView = isAirOpenView;
    }

    public JSONArray getChatArr() {
        return chatArr;
    }

    /**
     * Discards any buffered messages and starts an empty buffer.
     */
    public void makeChatArr() {
        chatArr = new JSONArray();
    }

    public void setChatArr(JSONArray jsonArray) {
        this.chatArr = jsonArray;
    }

    /**
     * Requires chatArr to be non-null, so makeChatArr or setChatArr has to be called first.
     */
    public void addChat(JSONObject json) {
        this.chatArr.put(json);
    }

    /**
     * After this, buffering and addChat need a new array from makeChatArr before they can store
     * anything again.
     */
    public void clearChatArr() {
        if (chatArr != null) {
            DLog.e("[LiveService] check", "clear chatArr");
            chatArr = null;
        }
    }

    private void setBELBEVOStart() {
        BELBEVOAudio();
        BELBEVOChat();
    }

    private void setBELBEVOFin() {
        DLog.w("[LiveService]", "setBELBEVOFin : ");
        BELBEVOAudioFin();
        BELBEVOChatFin();
    }

    private void BELBEVOAudio() {
        DLog.w("[LiveService]", "setBELBEVOStart : ");
        // The voice connection is created once per service instance; later start commands keep the
        // first connection and the address it was opened with.
        if (audioLib == null) {
            audioLib = new VoiceLib();
            audioLib.Initialize(IP, PORT_AUDIO, _user_id, _user_nick, audioDelegate);
        }
    }

    private void BELBEVOChat() {
        // Any previous ChatLib is finalized, so a repeated start command replaces the instance the
        // delegates talk to without leaving its connection open.
        if(chatLib != null) chatLib.Finalize();
        chatLib = new ChatLib();
        // Try to connect to the chat server up to 5 times
        for (int i = 0; i < 5; i++) {
            int nRst = chatLib
                    .Initialize(IP, PORT_CHAT, _user_id, _user_nick, _position,
                            _roomnum, _isCost,  _isAdmin, _route, _anal_id,
                            _anal_name, _isSubHost, _isMobile, chatDelegate);
            if (nRst > 0) {
                break;
            }
        }
    }

    private void BELBEVOAudioFin() {
        if (audioLib != null) {
            audioLib.Finalize();
        }
    }

    private void BELBEVOChatFin() {
        if (chatLib != null) {
            chatLib.Finalize();
        }
    }

    public void sendChatData(JSONObject params) {
        // Does nothing before the first start command has created chatLib.
        if(chatLib != null) chatLib.SendChat_X1(params);
    }

    public void fromActivityCall() {

    }


    /**
     * Implemented by the bound client: the service calls finishAct to close it, asks
     * getIsOnActivity before each chat delivery and passes messages to recvChatData.
     */
    public interface ICallback {
        public void finishAct();
        public boolean getIsOnActivity();
        public void recvChatData(final JSONObject chatMsg);
        public void sendHandlerMsg(int type);
    }
}
