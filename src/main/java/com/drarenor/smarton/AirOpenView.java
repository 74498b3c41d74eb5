/*
 * Runs the live-broadcast viewing screen. It plays video through a VideoHLib view, shows and sends
 * chat through a bound LiveService, and offers a text-message list, favorites and a star-candy
 * gift popup. onCreate looks up the broadcast in SHVar by the anal_id extra, derives the server
 * ports and the user identity, then binds the service and fetches earlier chat. onStart and onStop
 * start and stop the video. HTTP worker threads and service callbacks pass their results to
 * mainHandler as numbered messages, which are handled on the main thread. Shared fields hold the
 * room and identity values sent with every chat, the chat size type, and flags that decide whether
 * leaving the screen finishes it or keeps a notification running.
 */
package com.drarenor.smarton;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.drarenor.common.ChatEditText;
import com.drarenor.common.DBManager;
import com.drarenor.common.DLog;
import com.drarenor.common.RecycleUtils;
import com.drarenor.common.RequestHttpURLConnection;
import com.drarenor.common.SHPre;
import com.drarenor.common.SHPro;
import com.drarenor.common.SHVar;
import com.drarenor.common.SharedPref;
import com.drarenor.data.BroadData;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.belbevo.ChatLib;
import kr.co.belbevo.VideoHLib;
import kr.co.belbevo.VoiceLib;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirOpenView extends Activity {
	/**
	 * Default address only; setLiveData replaces it with the broadcast's live_server_ip before the
	 * video library and the service receive it.
	 */
	String IP = "stream.example";
	/**
	 * Defaults only; setLiveData builds all three ports by appending a suffix to anal_seq, e.g.
	 * anal_seq "12" gives chat 1250, video 1260 and audio 1270.
	 */
	private int PORT_CHAT = 9201;
	private int PORT_VIDEO = 9301;
	private int PORT_AUDIO = 9302;
	/**
	 * Placeholder identity; setUserInfo overwrites _user_id and _user_nick before the service is
	 * started, using a generated guest identity when not logged in.
	 */
	String _user_id = "y";
	String _user_nick = "드로이드";
	/**
	 * These room and identity values are copied into every outgoing chat JSON and into the
	 * service's start extras; setLiveData and setUserInfo fill them.
	 */
	String _position;
	String _roomnum;
	String _isCost;
	String _isAdmin;
	String _route;
	String _anal_id;
	String _anal_name;
	String _isSubHost;
	String _isMobile;

	private DBManager dbHelper;

	/**
	 * True while the screen is wider than tall; resizeChatList uses it to pick landscape heights,
	 * and together with bEditScale it blocks showButtons.
	 */
	boolean bLand = false;

	VideoHLib videoLib = null;
	VoiceLib audioLib = null;
	ChatLib chatLib = null;
	ImageViewTouch.VideoDelegate videoDelegate = null;

	/**
	 * Tracks whether the top bar and bottom controls are shown, so a touch on the video can toggle
	 * between showButtons and hideButtons.
	 */
	boolean mButtonsVisible = true;

	/**
	 * Written by alertDlg and read later by alertClick, so the shared button handler knows which
	 * dialog was tapped.
	 */
	int alertType = 0;

	FrameLayout layout_top = null;
	ImageView top_img = null;

	FrameLayout layout_bottom = null;

	SeekBar seek_volumn;

	RelativeLayout layout_playview = null;

	ChatEditText edit_chat;

	ScrollView layout_chat_scroll;
	LinearLayout layout_chat;

	FrameLayout layout_chat_frame;

	private LinearLayout ll_starcandy_count_frame;
	private TextView tv_starcandy_having_msg;
	private TextView tv_starcandy_buy_msg;
	private EditText et_starcandy_count;
	private FrameLayout fl_starcandy_frame;
	private ImageView btn_starcandy_present;
	private ImageView btn_starcandy_ad;
	private ImageView btn_starcandy_box_close;
	private ImageView btn_starcandy_cancel;
	private ImageView iv_starcandy_pop;

	private ScrollView layout_sms_scroll;
	private LinearLayout layout_sms;
	private LinearLayout ll_play_view_frame;
	private LinearLayout ll_sms_frame;
	private TextView tv_sms_chat_change;

	private ImageView btn_enlarge;
	private ImageView btn_chat_size_up;
	ImageView btn_chat_close;

	private TimerTask mTask;
	private Timer mTimer;

	/**
	 * Selects the short chat height in setScrollSize; handler message 2 resets it to false and
	 * re-applies the size.
	 */
	boolean bEditScale = false;

	boolean isKeybordActive = false;

	int sWidth;
	int sHeight;

	boolean reqLoginPop = false;

	AudioManager am = null;

	ProgressBar loading = null;

	boolean isShowActivity = false; // activityfor를 호출 하였는가 여부

	DialogInterface PopupDlg = null;

	private RequestManager GlideManager = null;

	/**
	 * While true, leaving the screen (login flow or purchase page) keeps the activity alive and
	 * starts the service notification instead of finishing in onStop.
	 */
	private boolean isExceptionPage;
	private boolean isLogin;
	/**
	 * True between onPause and onResume; the network-failure toasts are suppressed while it is
	 * set, but the screen still finishes.
	 */
	private boolean pauseFlag = false;
	/**
	 * Reported to the service through mCallback.getIsOnActivity; cleared in onPause and set again
	 * by onCreate and setUserInfo.
	 */
	private boolean isOnActivity = false;
	private boolean chkBackExit = false;
	private String nowPlaySite = "";

	/**
	 * Holds one of the CHAT_VIEW_SIZE_* values; resizeChatList stores it so a rotation can
	 * re-apply the same size with the new orientation's heights.
	 */
	private int nowChatScrollViewSizeType = 0;
	/**
	 * Passed as arg1 of handler message 90 by RequestThread, so case 90 knows which parser to run
	 * on the response text.
	 */
	private final int CMD_DOWNLOAD_LAST_CHAT = 0;
	private final int CMD_DOWNLOAD_SMS_LIST = 1;
	private final int CMD_CALL_API_GET_STARCANDY_CNT = 2;
	private final int CMD_CALL_API_SEND_STARCANDY = 3;

	private boolean isChatAppear = true;
	/**
	 * Loaded from SHPre for this anal_id in setUserInfo; decides whether member-only text messages
	 * show their content.
	 */
	private boolean isCharged = false;
	/**
	 * The last balance read by resultStarCandyCount; sendStarCandy checks the requested amount
	 * against it before calling the server.
	 */
	private int myStarCandyCount = 0;

	private final int CHAT_VIEW_SIZE_HIDDEN = 0;
	private final int CHAT_VIEW_SIZE_NORMAL = 1;
	private final int CHAT_VIEW_SIZE_LARGE = 2;

	/**
	 * Background threads, the service callback and the edit view post numbered messages here, so
	 * their results reach the views on the main thread.
	 */
	private Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: {
					// 버튼 감추기
					hideButtons();
					break;
				}
				case 2: {
					// 채팅창 크기 재설정
					bEditScale = false;
					// The size is applied in a separate message, so setScrollSize reads the flag
					// only after it has been cleared.
					mainHandler.sendEmptyMessage(3);
					break;
				}
				case 3: {
					// 채팅창 크기 재설정 UI
					setScrollSize();
					break;
				}
				case 4: {
					// 로그인 화면 요청
					reqLoginPop = true;
					// Popup3 answers through onActivityResult with REQ_LOGIN_POPUP; on OK, case 5
					// then opens the real login screen.
					showActivityForResult(Popup3.class, REQ_LOGIN_POPUP);
					break;
				}
				case 5: {
					// 로그인 화면 요청
					reqLoginPop = true;
					showActivityForResult(LoginActivity.class, REQ_LOGIN);
					break;
				}
				case 10: {
					// 채팅 메시지 받기
					recvChat((JSONObject) msg.obj);
					break;
				}
				case 11: {
					// 채팅 메시지 스크롤
					recvChatScroll();
					break;
				}
				case 49: {
					// 중복접속
					alertDlg(5);
					break;
				}
				case 50: {
					// 종료
					alertDlg(1);
					break;
				}
				case 51: {
					// loading progressbar 해제
					if (loading != null) {
						loading.setVisibility(View.GONE);
						layout_playview.setVisibility(View.VISIBLE);
					}
					break;
				}
				case 52: {
					// 강퇴
					alertDlg(2);
					break;
				}
				case 70: {
					// 네트워크 불규칙
					if (pauseFlag == false) {
						Toast.makeText(getApplicationContext(), "네트워크가 불규칙합니다. 방송을 다시 시청해주세요. (영상)", Toast.LENGTH_SHORT).show();
					}
					finish();
					break;
				}
				case 71: {
					// 네트워크 불규칙
					if (pauseFlag == false) {
						Toast.makeText(getApplicationContext(), "네트워크가 불규칙합니다. 방송을 다시 시청해주세요. (음성)", Toast.LENGTH_SHORT).show();
					}
					finish();
					break;
				}
				case 72: {
					// 네트워크 불규칙
					if (pauseFlag == false) {
						Toast.makeText(getApplicationContext(), "네트워크가 불규칙합니다. 방송을 다시 시청해주세요. (채팅)", Toast.LENGTH_SHORT).show();
					}
					// Only the chat failure clears the see-live flag here; the video and audio
					// cases leave that to onDestroy.
					SHPre.setSeeLive(getApplicationContext(), false);
					finish();
					break;
				}
				// Result of a RequestThread: arg1 carries the CMD_* code and obj the response
				// text. Null or empty responses are dropped, but the spinner is hidden in every
				// case.
				case 90: {
					if (msg.obj != null) {
						String response = (String) msg.obj;
						if (response != null && !"".equals(response)) {
							switch (msg.arg1) {
								case CMD_DOWNLOAD_LAST_CHAT: {
									makeLastChat(response);
									break;
								}
								case CMD_DOWNLOAD_SMS_LIST: {
									makeSmsList(response);
									break;
								}
								case CMD_CALL_API_GET_STARCANDY_CNT: {
									resultStarCandyCount(response);
									break;
								}
								case CMD_CALL_API_SEND_STARCANDY: {
									resultStarCandySend(response);
									break;
								}
							}
						}
					}
					if (loading != null) {
						loading.setVisibility(View.GONE);
					}
					break;
				}
				case 99: {
					// 토스트 보여주기
					Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				}
				case 100: {
					// 화면 종료
					RecycleUtils.recursiveRecycle(getWindow().getDecorView());
					finish();
					break;
				}
			}
		}
	};

	/**
	 * Request codes passed to showActivityForResult; onActivityResult switches on them.
	 */
	public final int REQ_LOGIN = 0;
	public final int REQ_LOGIN_POPUP = 1;
	/**
	 * The controls auto-hide this many ms after being shown; the loading spinner is cleared after
	 * LOADING_DELAY ms.
	 */
	private final int HIDEBUTTON_DELAY = 4000;
	private final int LOADING_DELAY = 10000;

	/**
	 * Builds the dialog for a type and records the type in alertType for alertClick. alertMode 0
	 * is a plain OK dialog, 1 a non-cancelable OK dialog, and 2 an OK/cancel pair. For types 1, 2
	 * and 5 a Timer also dismisses the dialog, clears the see-live flag and finishes after 3000
	 * ms, so the screen closes without a tap. Type 3 waits for OK, which alertClick turns into
	 * finish.
	 */
	private void alertDlg(int type) {
		String title = null;
		String okText;
		String cancelText = null;

		int alertMode = 0;

		this.alertType = type;

		switch (type) {
			case 0: {
				// 종료 확인
				okText = "확인";
				cancelText = "취소";
				title = "방송을 종료 하시겠습니까?";
				alertMode = 2;
				break;
			}
			case 1: {
				// 방송종료됨
				okText = "확인";
				title = "방송이 종료되었습니다.";
				alertMode = 1;
				break;
			}
			case 2: {
				// 강퇴
				okText = "확인";
				title = "방송에서 강제퇴장 되었습니다.";
				alertMode = 1;
				break;
			}
			case 3: {
				// 포트번호 받아오기 실패
				okText = "확인";
				title = "포트번호 획득 실패, 방송을 종료합니다.";
				alertMode = 1;
				break;
			}
			case 4: {
				// 채팅서버 연결 실패
				alertMode = 0;
				okText = "확인";
				title = "채팅서버 연결 실패";
				break;
			}
			case 5: {
				// 중복접속
				okText = "확인";
				title = "동일한 아이디로 2중 접속하신 관계로 현재 방송을 닫습니다.";
				alertMode = 1;
				break;
			}
			// Unknown types fall back to a plain dialog with no message and no button label.
			default: {
				okText = null;
				alertMode = 0;
				break;
			}
		}

		if (alertMode == 0) {
			new AlertDialog.Builder(this)
					.setTitle(null)
					.setMessage(title)
					.setPositiveButton(okText, null)
					.show();
		}
		else if (alertMode == 1) {
			final AlertDialog aDial = new AlertDialog.Builder(this)
					.setTitle(null)
					.setMessage(title)
					.setPositiveButton(okText, alertClick)
					.setCancelable(false).show();

			if (this.alertType == 1 || this.alertType == 2 || this.alertType == 5) {
				mTask = new TimerTask() {
					@Override
					public void run() {
						aDial.dismiss();
						SHPre.setSeeLive(getApplicationContext(), false);
						finish();
					}
				};

				mTimer = new Timer();
				mTimer.schedule(mTask, 3000);
			}
		}
		else if (alertMode == 2) {
			new AlertDialog.Builder(this)
					.setTitle(null)
					.setMessage(title)
					.setPositiveButton(okText, alertClick)
					.setNegativeButton(cancelText, alertClick)
					.show();
		}
	}

	/**
	 * BUTTON1 and BUTTON2 are the positive and negative buttons. Only exit confirmation (type 0)
	 * and port failure (type 3) act on OK; cancel, and OK on any other type, just close the
	 * dialog.
	 */
	DialogInterface.OnClickListener alertClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON1) {

				switch (alertType) {
					case 0: {
						// Marks that this exit came from the back-button confirmation.
						chkBackExit = true;
						SHPre.setSeeLive(getApplicationContext(), false);
						RecycleUtils.recursiveRecycle(getWindow().getDecorView());
						finish();
						break;
					}
					case 3: {
						SHPre.setSeeLive(getApplicationContext(), false);
						RecycleUtils.recursiveRecycle(getWindow().getDecorView());
						finish();
						break;
					}
					default:
						break;
				}
			} else if (which == DialogInterface.BUTTON2) {
				switch (alertType) {
					case 0: {
						break;
					}
					default:
						break;
				}
			}
		}
	};

	/**
	 * Set by conn once binding completes and null until then; sendChatData and the lifecycle
	 * callbacks depend on it.
	 */
	private LiveService liveService;

	/**
	 * Static, so the value outlives this instance; conn sets it on connect and clears it on
	 * disconnect.
	 */
	public static boolean isLiveService = false;

	/**
	 * The order matters here. A LiveService still running from an earlier screen is unbound and
	 * stopped first, and then the see-live flag is set. A "restart" type extra returns before any
	 * UI is built, which leaves layout_playview null, so onStart skips the video. Otherwise
	 * createUI needs bdata, setLiveData fills the IP, ports and room fields, and connectRoom and
	 * downloadLastChatData then use them. A broadcast missing from BroadList finishes the screen
	 * through message 100.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DLog.d("★★★★★", "onCreate");
		DLog.e("[AirOpenView] check", "onCreate");

		if (isLiveServiceRunning() == true) {
			audioService(false);
		}

		GlideManager = Glide.with(this);

		setContentView(R.layout.airopenview);

		chkBackExit = false;

		isOnActivity = true;

		SHVar.get().setConfigUrl(this);
		SHPre.setSeeLive(getApplicationContext(), true);

		// 재시작 요청이면 화면 구성 생략
		String type = getIntent().getExtras().getString("type");
		DLog.i("[AirOPenView]", "getExtras type : " + type);
		// getExtras() must be non-null, since its result is used here without a check.
		if ("restart".equals(type)) {
			return;
		}

		nowPlaySite = SharedPref.getValue(this, getString(R.string.COMMON_VAL_SP_PLAY_SITE), "");
		nowChatScrollViewSizeType = CHAT_VIEW_SIZE_NORMAL;

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		sWidth = display.getWidth();
		sHeight = display.getHeight();

		// The initial orientation comes from the raw display size; onConfigurationChanged keeps
		// bLand current afterwards.
		if (sWidth > sHeight)
			bLand = true;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		edit_chat = (ChatEditText) findViewById(R.id.edit_chat);

		Bundle extras = getIntent().getExtras();

		String anal_id = "";
		if (extras != null) {
			anal_id = extras.getString("anal_id");
		}

		// The anal_id extra is the BroadList key; with no entry the else branch closes the screen.
		bdata = SHVar.get().BroadList.get(anal_id);
		if (bdata != null) {
			createUI();

			setLiveData();

			connectRoom();

			downloadLastChatData();

			// dbHelper is created after createUI, but only the favorite button's click uses it,
			// and that cannot run before onCreate returns.
			dbHelper = new DBManager(this);
		} else {
			mainHandler.sendEmptyMessage(100);
		}
	}

	/**
	 * The spinner is looked up on every start. Each start schedules the control auto-hide and the
	 * loading timeout, then builds a fresh video view; onStop finalizes it, so video runs only
	 * while the screen is visible.
	 */
	@Override
	protected void onStart() {
		DLog.d("★★★★★", "onStart");

		loading = (ProgressBar) findViewById(R.id.loading);

		// Without the screen createUI builds (a restart request, or no broadcast data), there is
		// no play view for the video nor buttons to hide.
		if (layout_playview == null) {
			super.onStart();
			return;
		}

		// Controls hide after 4 s and the spinner is cleared after 10 s, unless something else
		// handles them first.
		mainHandler.sendEmptyMessageDelayed(1, HIDEBUTTON_DELAY);
		mainHandler.sendEmptyMessageDelayed(51, LOADING_DELAY);

		DLog.d("isadmin : ", _isAdmin);
		DLog.d("user_type : ", SHVar.get().myData.user_type);

		DLog.e("[AirOpenView]\u00a0check", "onStart");

		DLog.e("[AirOpenView]\u00a0check", "방송 화면 isExceptionPage = false");
		isExceptionPage = false;
		isLogin = false;

		DLog.e("[AirOpenView]\u00a0check", "videoTaskStart");
		videoTaskStart();

		super.onStart();
	}

	/**
	 * Feeds every entry of liveService.getChatArr() through recvChat, clears that array, tells the
	 * service the screen is back, and stops the notification that onStop may have started. In
	 * radio mode, or after an exception page, the identity is rebuilt unless a login already did
	 * it (isLogin).
	 */
	@Override
	protected void onRestart() {
		DLog.d("★★★★★", "onRestart");
		super.onRestart();

		DLog.e("[AirOpenView] check", "onRestart");

		if (liveService != null) {
			// 메시지
			if (liveService.getChatArr() != null) {
				JSONArray json = liveService.getChatArr();
				try {
					for (int a = 0; a < json.length(); a++) {
						recvChat(json.getJSONObject(a));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			liveService.setIsAirOpenView(true);
			liveService.clearChatArr();

			liveService.liveNotificationStop(); // 알림 끄기
		}

		if (SHPre.getRadioMode() == true || isExceptionPage == true) {
			if (isLogin == false) {
				setUserInfo();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		DLog.d("★★★★★", "onNewIntent");
		super.onNewIntent(intent);
	}

	/**
	 * Clearing pauseFlag turns the network-failure toasts back on; the rest is memory logging.
	 */
	@Override
	public void onResume() {
		DLog.d("★★★★★", "onResume");

		DLog.i("★", "memory size : " + ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryClass());
		DLog.i("★", "dalvik heap 최대크기 : " + Runtime.getRuntime().maxMemory());
		DLog.i("★", "dalvik heap 영역크기 : " + Runtime.getRuntime().totalMemory());
		DLog.i("★", "dalvik heap 여유 공간 : " + Runtime.getRuntime().freeMemory());
		DLog.i("★", "dalvik heap 할당된 크기 : " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));

		DLog.i("★", "getNativeHeapSize : " + Debug.getNativeHeapSize());
		DLog.i("★", "getNativeHeapFreeSize : " + Debug.getNativeHeapFreeSize());
		DLog.i("★", "getNativeHeapAllocatedSize : " + Debug.getNativeHeapAllocatedSize());

		pauseFlag = false;

		DLog.d("[Airopenview]", "onresume reqLoginPop : " + reqLoginPop);
		super.onResume();
	}

	/**
	 * Dismisses any dialog held in PopupDlg and reports to the service that the screen is no
	 * longer in the foreground.
	 */
	@Override
	public void onPause() {
		DLog.d("★★★★★", "onPause");
		pauseFlag = true;

		DLog.d("act", "onPause reqLoginPop : " + reqLoginPop);

		if (PopupDlg != null) {
			PopupDlg.dismiss();
		}

		this.isOnActivity = false;

		super.onPause();
	}

	/**
	 * The service is told to collect chat before the video stops. Unless radio mode is on or the
	 * user left for an exception page, the activity finishes here; otherwise it stays alive and
	 * the service shows its notification.
	 */
	@Override
	protected void onStop() {
		DLog.d("★★★★★", "onStop");

		DLog.e("[AirOpenView] check", "onStop");
		if (liveService != null) {
			liveService.makeChatArr();
			liveService.setIsAirOpenView(false);
		}

		videoTaskStop();

		if (SHPre.getRadioMode() == false) {
			if (isExceptionPage == false) {
				DLog.e("[AirOpenView] check", "홈 화면으로 이동");
				this.finish();
			} else if (liveService != null) {
				liveService.liveNotificationStart();
			}
		} else if (liveService != null) {
			liveService.liveNotificationStart();
		}

		if (PopupDlg != null) {
			PopupDlg.dismiss();
		}

		super.onStop();
	}

	/**
	 * Closes the dialog and the database, unbinds and stops the service, then reports the exit
	 * with the current identity. An exception in any step skips the later steps and is only
	 * logged.
	 */
	@Override
	protected void onDestroy() {
		DLog.d("★★★★★", "onDestroy");
		DLog.e("[AirOpenView] check", "onDestroy");

		try {
			if (PopupDlg != null) {
				PopupDlg.dismiss();
			}
			if (dbHelper != null) {
				dbHelper.close();
			}

			SHPre.setSeeLive(getApplicationContext(), false);
			audioService(false);
			SHPro.putExitLive(_anal_id, _roomnum, _user_id, _route);
		} catch (Exception e) {
			DLog.d("[AirOpenView]", "onDestroy - error : " + e.getMessage());
		}

		super.onDestroy();
	}

	/**
	 * Back never leaves directly; it closes the gift popup and asks for confirmation with dialog
	 * type 0.
	 */
	@Override
	public void onBackPressed() {
		DLog.d("onBackPressed", "back_Btn_Pressed");
		// 백버튼 눌렀을 때 수행 내용

		closeStarcandyPop();
		alertDlg(0);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		DLog.d("onHomePressed", "home_Btn_Pressed");
	}

	/**
	 * REQ_LOGIN OK: the exit is first reported for the guest identity still in the fields, then
	 * after 1 s reconnectRoom switches to the logged-in identity; isLogin stops onRestart from
	 * overwriting it. REQ_LOGIN_POPUP OK: marks an exception page so onStop keeps the screen, then
	 * opens LoginActivity through message 5.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DLog.d("[openview]", "activity result : " + requestCode);
		switch (requestCode) {
			case REQ_LOGIN: {
				if (resultCode == RESULT_OK) {
					DLog.e("[AirOpenView] check", "RESULT_OK");
					if (SHVar.get().bLogin) {
						DLog.e("[AirOpenView] check", "bLogin OK");
						SHPro.putExitLive(_anal_id, _roomnum, _user_id, _route);
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								DLog.e("[AirOpenView] check", "로그인 성공 후 reconnectRoom");
								reconnectRoom();
							}
						}, 1000);
						isLogin = true;
					}
				}
				isShowActivity = false;
				break;
			}
			case REQ_LOGIN_POPUP: {
				if (resultCode == RESULT_OK) {
					DLog.e("[AirOpenView] check", "로그인 화면으로 이동");
					isExceptionPage = true;

					DLog.e("[AirOpenView] check", "REQ_LOGIN_POPUP OK");
					mainHandler.sendEmptyMessage(5);
				}
				isShowActivity = false;
				break;
			}
		}
	}

	/**
	 * Updates bLand and the video orientation, re-applies the current chat size so the heights for
	 * the new orientation are used, and scrolls the chat to its end.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		DLog.d("[config change]", "config : " + newConfig.orientation);
		int heightDp = 173;
		switch (newConfig.orientation) {
			case Configuration.ORIENTATION_PORTRAIT: {
				bLand = false;
				heightDp = 173;
				if (videoLib != null) {
					videoLib.setOrientation(true);
				}
				break;
			}
			case Configuration.ORIENTATION_LANDSCAPE: {
				bLand = true;
				heightDp = SHVar.get().isScreenBig ? 110 : 55;
				if (videoLib != null) {
					videoLib.setOrientation(false);
				}
				break;
			}
		}

		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, getResources().getDisplayMetrics());

		resizeChatList(nowChatScrollViewSizeType);

		mainHandler.sendEmptyMessage(11);
	}

	/**
	 * Looks up the views and wires their listeners. It reads bdata and SHVar.get().liveData, so it
	 * must run after bdata is set. layout_playview is assigned near the end, and onStart uses it
	 * to tell whether this method ran.
	 */
	private void createUI() {
		DLog.e("[AirOpenView] check", "createUI");

		// 전체 프레임
		layout_top = (FrameLayout) findViewById(R.id.layout_top);
		layout_bottom = (FrameLayout) findViewById(R.id.layout_bottom);

		// 문자 / 채팅 프레임
		tv_sms_chat_change = (TextView) findViewById(R.id.tv_sms_chat_change);
		ll_sms_frame = (LinearLayout) findViewById(R.id.ll_sms_frame);
		layout_sms_scroll = (ScrollView) findViewById(R.id.layout_sms_scroll);
		layout_sms = (LinearLayout) findViewById(R.id.layout_sms);

		// 별사탕 선물 팝업창
		ll_starcandy_count_frame = (LinearLayout) findViewById(R.id.ll_starcandy_count_frame);
		fl_starcandy_frame = (FrameLayout) findViewById(R.id.fl_starcandy_frame);
		fl_starcandy_frame.setVisibility(View.GONE);
		tv_starcandy_having_msg = (TextView) findViewById(R.id.tv_starcandy_having_msg);
		tv_starcandy_buy_msg = (TextView) findViewById(R.id.tv_starcandy_buy_msg);
		et_starcandy_count = (EditText) findViewById(R.id.et_starcandy_count);
		btn_starcandy_present = (ImageView) findViewById(R.id.btn_starcandy_present);
		btn_starcandy_box_close = (ImageView) findViewById(R.id.btn_starcandy_box_close);
		iv_starcandy_pop = (ImageView) findViewById(R.id.iv_starcandy_pop);

		btn_starcandy_box_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeStarcandyPop();
			}
		});

		// 별사탕 충전 광고 버튼
		btn_starcandy_ad = (ImageView) findViewById(R.id.btn_starcandy_ad);
		// The same play_site value hides both the buy-ad button and the gift button; INVISIBLE
		// keeps their space in the layout.
		String tempPlaySite = SharedPref.getValue(getApplicationContext(), "play_site", "");
		if ("YS".equals(tempPlaySite)) {
			btn_starcandy_ad.setVisibility(View.INVISIBLE);
		}
		else {
			btn_starcandy_ad.setVisibility(View.VISIBLE);
		}
		btn_starcandy_ad.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SHVar.get().bLogin) {
					openStarcandyBuyPop();
				}
				else {
					mainHandler.sendEmptyMessage(4);
				}
			}
		});

		btn_chat_size_up = (ImageView) findViewById(R.id.btn_chat_size_up);
		btn_chat_size_up.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resizeChatList(CHAT_VIEW_SIZE_NORMAL);
			}
		});

		// 플레이 뷰 프레임
		ll_play_view_frame = (LinearLayout) findViewById(R.id.ll_play_view_frame);
		top_img = (ImageView) findViewById(R.id.top_bg_img);

		// sms 확인 버튼(채팅 / 문자 전환)
		final ImageView sms_btn = (ImageView) findViewById(R.id.btn_sms_check);
		// Switches between the chat list and the text-message list. The message list is downloaded
		// again each time it is shown, and makeSmsList clears the old rows first.
		sms_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isChatAppear) {
					tv_sms_chat_change.setText("채팅 확인하기");
					sms_btn.setImageResource(R.drawable.btn_talk_chat);
					layout_chat_scroll.setVisibility(View.GONE);
					layout_sms_scroll.setVisibility(View.VISIBLE);
					isChatAppear = false;
					downloadSmsData();
				}
				else {
					tv_sms_chat_change.setText("문자 확인하기");
					sms_btn.setImageResource(R.drawable.btn_sms_chat);
					layout_chat_scroll.setVisibility(View.VISIBLE);
					layout_sms_scroll.setVisibility(View.GONE);
					isChatAppear = true;
				}
			}
		});

		// 채팅 크기조절 버튼
		btn_enlarge = (ImageView) findViewById(R.id.btn_enlarge);
		// Each tap cycles NORMAL → LARGE → HIDDEN → NORMAL; while hidden, btn_chat_size_up is the
		// other way back to NORMAL.
		btn_enlarge.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DLog.d("[btn enlarge]", "check");
				switch (nowChatScrollViewSizeType) {
					case CHAT_VIEW_SIZE_HIDDEN:
						resizeChatList(CHAT_VIEW_SIZE_NORMAL);
						break;
					case CHAT_VIEW_SIZE_NORMAL:
						resizeChatList(CHAT_VIEW_SIZE_LARGE);
						break;
					case CHAT_VIEW_SIZE_LARGE:
						resizeChatList(CHAT_VIEW_SIZE_HIDDEN);
						break;
				}
			}
		});

		// 별사탕 버튼
		ImageButton btn_starcandy = (ImageButton) findViewById(R.id.btn_starcandy);
		String tempPlaySite2 = SharedPref.getValue(getApplicationContext(), "play_site", "");
		if ("YS".equals(tempPlaySite2)) {
			btn_starcandy.setVisibility(View.INVISIBLE);
		}
		else {
			btn_starcandy.setVisibility(View.VISIBLE);
		}
		btn_starcandy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SHVar.get().bLogin) {
					openStarcandyPresentPop();
				}
				else {
					mainHandler.sendEmptyMessage(4);
				}
			}
		});

		// 거래창 이동 버튼
		ImageView btn_goto_heroes = (ImageView) findViewById(R.id.go_kiwoom);
		// Both trade buttons pass the same code; only the click name used for counting differs.
		btn_goto_heroes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				active_heroes("jusikon2", "039490");
			}
		});

		// 거래창 이동 버튼 2
		ImageView btn_goto_heroes2 = (ImageView) findViewById(R.id.btn_kiwoom);
		btn_goto_heroes2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				active_heroes("jusikon3", "039490");
			}
		});

		// 전화 이벤트 버튼
		ImageView btn_call = (ImageView) findViewById(R.id.btn_callnum);
		btn_call.setImageResource(R.drawable.btn_info);
		btn_call.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The CALL action dials at once rather than opening the dialer, and it needs the
				// call-phone permission.
				startActivity(new Intent("android.intent.action.CALL", Uri.parse("tel:0000-0000")));
			}
		});

		ImageView thumb = (ImageView) findViewById(R.id.img_thumb);
		// The thumbnail is cached on disk but kept out of the memory cache.
		GlideManager.load(bdata.anal_image_m).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true).into(thumb);

		TextView txt_name = (TextView) findViewById(R.id.txt_name);
		txt_name.setText(SHVar.get().liveData.anal_nick);

		TextView txt_name2 = (TextView) findViewById(R.id.txt_name2);
		if (bdata.is_cost.equals("N"))
			txt_name2.setText(" 공개방송");
		else
			txt_name2.setVisibility(View.GONE);

		// 뒤로
		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDlg(0);
			}
		});

		// 즐겨찾기
		ImageButton btn = (ImageButton) findViewById(R.id.btn_favorite);
		btn.setVisibility(View.VISIBLE);

		// Pre-selects the favorite button when this broadcast's anal_id is already in AirFavor.
		for (int a = 0; a < SHVar.get().AirFavor.size(); a++) {
			BroadData data = SHVar.get().AirFavor.get(a);
			if (data.anal_id.compareTo(bdata.anal_id) == 0) {
				btn.setSelected(true);
				break;
			}
		}

		DialogInterface.OnClickListener favorAlert = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		// Duplicates are refused by the same anal_id check. A new favorite is written to the
		// database by site_anal_id and nickname and added to AirFavor. The single builder is
		// reused, and each click replaces its message.
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int a = 0; a < SHVar.get().AirFavor.size(); a++) {
					BroadData data = SHVar.get().AirFavor.get(a);
					if (data.anal_id.compareTo(bdata.anal_id) == 0) {
						alert.setMessage("즐겨찾기에 이미 등록되어있습니다.")
								.setPositiveButton("확인", favorAlert)
								.show();
						return;
					}
				}
				dbHelper.insert(bdata.site_anal_id, bdata.anal_nick);
				SHVar.get().AirFavor.add(bdata);
				((ImageButton) v).setSelected(true);
				alert.setMessage("즐겨찾기에 등록 되었습니다.")
						.setPositiveButton("확인", favorAlert)
						.show();
			}
		});

		edit_chat.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// 채팅창
		edit_chat.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {

				// Only the ACTION_DOWN of Enter sends and is consumed; the matching ACTION_UP
				// returns false.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						// enter키
						sendChat();
						return (true);
					}
				}
				return (false);
			}
		});
		// Lets ChatEditText post its own messages to mainHandler.
		edit_chat.setHandler(mainHandler);

		edit_chat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DLog.d("[edit chat]", "blogin : " + SHVar.get().bLogin);
				// Guests cannot type: the keyboard is hidden and the login popup is requested
				// through message 4.
				if (SHVar.get().bLogin == false) {
					isKeybordActive = false;
					// 안보이게 세팅
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edit_chat.getWindowToken(), 0);

					mainHandler.sendEmptyMessage(4);
				}
				else {
					isKeybordActive = true;
				}

				// Tapping the input shrinks a LARGE chat list back to NORMAL.
				if (nowChatScrollViewSizeType == CHAT_VIEW_SIZE_LARGE) {
					resizeChatList(CHAT_VIEW_SIZE_NORMAL);
				}
			}
		});

		ImageButton chat_btn = (ImageButton) findViewById(R.id.btn_chat);
		chat_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendChat();
			}
		});

		initChatLayout();

		// VOLUMN Seek
		am = (AudioManager) getSystemService(this.AUDIO_SERVICE);

		seek_volumn = (SeekBar) findViewById(R.id.seek_volumn);
		// Moving or touching the slider cancels the pending auto-hide, and releasing it re-arms
		// the 4 s delay, so the controls stay visible while volume is being changed.
		SeekBar.OnSeekBarChangeListener listener2 = new OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mainHandler.removeMessages(1);
				AirOpenView.this.setVolumn(progress);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				mainHandler.removeMessages(1);
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				mainHandler.sendEmptyMessageDelayed(1, HIDEBUTTON_DELAY);
			}
		};
		seek_volumn.setOnSeekBarChangeListener(listener2);
		// The slider starts at the current music volume expressed as a percentage.
		seek_volumn.setProgress(getVolumn());

		// Play Layout
		layout_playview = (RelativeLayout) findViewById(R.id.layout_playview);
		// Returns false, so the touch is not consumed by this listener.
		layout_playview.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (mButtonsVisible) {
					hideButtons();
				} else {
					showButtons();
				}
				return false;
			}
		});
	}

	/**
	 * The touch listener tests whether the list is scrolled to its end: child bottom + bottom
	 * padding − (height + scrollY) is 0 there, e.g. bottom 1200, padding 0, height 400, scrollY
	 * 800. Reaching the end is only logged.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initChatLayout() {
		layout_chat_frame = (FrameLayout) findViewById(R.id.layout_chat_frame);

		layout_chat = (LinearLayout) findViewById(R.id.layout_chat);
		layout_chat_scroll = (ScrollView) findViewById(R.id.layout_chat_scroll);
		layout_chat_scroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (layout_chat_scroll != null) {
					if (layout_chat_scroll.getChildAt(layout_chat_scroll.getChildCount() - 1).getBottom() + layout_chat_scroll.getPaddingBottom()
							- (layout_chat_scroll.getHeight() + layout_chat_scroll.getScrollY()) == 0) {
						// 최하단 도달
						DLog.d("[layout_chat_scroll]", "scroll bottom");
					}
				}
				return false;
			}
		});
	}

	/**
	 * Posts anal_id, live_id (the room number), user_id, user_nick and corp_cd as a UTF-8 form on
	 * a new thread; the response is read line by line and only logged.
	 */
	public void callEnterLive() {
		String enterLiveUrl = SHVar.get().enterLiveUrl;

		Thread trd = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient client;
				InputStream is = null;
				String result = "";

				ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("anal_id", _anal_id));
				nameValuePairs.add(new BasicNameValuePair("live_id", _roomnum));
				nameValuePairs.add(new BasicNameValuePair("user_id", _user_id));
				nameValuePairs.add(new BasicNameValuePair("user_nick", _user_nick));
				nameValuePairs.add(new BasicNameValuePair("corp_cd", SHVar.get().userRoute));
				try {
					client = new DefaultHttpClient();
					HttpPost post = new HttpPost(enterLiveUrl);
					post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					HttpResponse res = client.execute(post);
					HttpEntity en = res.getEntity();
					is = en.getContent();

				} catch (Exception e) {
					e.printStackTrace();
				}
				// If the request failed, is is still null, so this read throws and its catch only
				// logs it.
				try {
					BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
					StringBuilder buf = new StringBuilder();
					String line = null;
					while ((line = br.readLine()) != null) {
						buf.append(line + "\n");
					}
					is.close();

					result = buf.toString();
					DLog.e("=== enterLive.do ===", " - result : " + result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		trd.start();
	}

	/**
	 * Does nothing if the controls are already visible, or in landscape while bEditScale is set.
	 * Otherwise it clears the negative margin left by hideButtons, slides the bar down from
	 * −height to 0, refreshes the volume slider and re-arms the auto-hide.
	 */
	private void showButtons() {
		if (mButtonsVisible != true) {
			if (bLand && bEditScale) {

			} else {
				mainHandler.removeMessages(1);

				mButtonsVisible = true;

				LayoutParams params = (LayoutParams) layout_top.getLayoutParams();
				params.setMargins(0, 0, 0, 0);
				layout_top.setLayoutParams(params);

				TranslateAnimation mTranslate = new TranslateAnimation(0, 0, 0 - top_img.getHeight(), 0);
				mTranslate.setDuration(200);
				mTranslate.setFillEnabled(true);
				layout_top.startAnimation(mTranslate);

				seek_volumn.setProgress(getVolumn());

				layout_bottom.setVisibility(View.VISIBLE);

				mainHandler.sendEmptyMessageDelayed(1, HIDEBUTTON_DELAY);
			}
		}
	}

	/**
	 * The animation alone does not keep the bar off screen, so its end listener moves the bar up
	 * by its own height with a negative top margin; showButtons resets that margin.
	 */
	private void hideButtons() {
		if (mButtonsVisible) {
			mButtonsVisible = false;

			TranslateAnimation mTranslate = new TranslateAnimation(0, 0, 0, 0 - top_img.getHeight());
			mTranslate.setDuration(200);
			mTranslate.setFillEnabled(true);
			mTranslate.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					LayoutParams params = (LayoutParams) layout_top.getLayoutParams();
					params.setMargins(0, 0 - top_img.getHeight(), 0, 0);
					layout_top.setLayoutParams(params);
				}
			});
			layout_top.startAnimation(mTranslate);

			layout_bottom.setVisibility(View.GONE);
		}
	}

	/**
	 * isShowActivity marks a pending child activity until onActivityResult clears it.
	 */
	private void showActivityForResult(Class<?> cls, int code) {
		isShowActivity = true;

		Intent i = new Intent(this, cls);
		startActivityForResult(i, code);
	}

	/**
	 * Opens Popup2 with the given text in the "msg" extra.
	 */
	private void showPopup(String msg) {
		Intent popup = new Intent(this, Popup2.class);
		popup.putExtra("msg", msg);
		startActivity(popup);
	}

	/**
	 * Guests get the keyboard closed and the login popup. For a logged-in user, non-empty text
	 * goes out through sendChatData as msg_send and the field is cleared; empty text sends nothing
	 * and leaves the field as it is.
	 */
	private void sendChat() {
		DLog.d("[sendChat]", "blogin : " + SHVar.get().bLogin);
		// 채팅 보내기 버튼 클릭 시 실행되는 항목
		if (SHVar.get().bLogin == false) {
			isKeybordActive = false;
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit_chat.getWindowToken(), 0);
			hideKeyboard(this, edit_chat);
			mainHandler.sendEmptyMessage(4);
			return;
		}

		isKeybordActive = true;
		String msg = edit_chat.getEditableText().toString();

		if (msg.length() > 0) {
			JSONObject obj = new JSONObject();
			try {
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

				String format1 = sdf.format(cal.getTime());

				obj.put("cmd", "msg_send");
				obj.put("user_id", _user_id);
				obj.put("user_nick", _user_nick);
				DLog.i("link", _user_nick);
				obj.put("position", _position);
				obj.put("roomnum", _roomnum);
				obj.put("isCost", _isCost);
				obj.put("isAdmin", _isAdmin);
				obj.put("route", _route);
				obj.put("anal_id", _anal_id);
				obj.put("anal_name", _anal_name);
				obj.put("isSubHost", _isSubHost);
				obj.put("font_color", "#000000");
				obj.put("target_name", "everyone");
				obj.put("time", format1);
				obj.put("msg", msg);

				DLog.d("[sendChatData]", obj.toString());

				sendChatData("msg_send", msg);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			edit_chat.setText("");
		}
	}

	/**
	 * Dispatches on cmd, and objects without cmd are ignored. Lock and ban commands apply only to
	 * non-admin viewers ("N"). forced_out closes the screen only when the target nickname equals
	 * ours. An exit from position "1" means a duplicate login if its user_id matches our account,
	 * and the end of the broadcast otherwise.
	 */
	private void recvChat(JSONObject json) {
		// 채팅 메시지를 리스트에 보여주기
		try {
			DLog.d("[recvChat]", json.toString());
			if (!json.has("cmd")) {
				return;
			}

			String cmd = json.getString("cmd");

			// join, out, userlist, notice_call 은 처리하지 않음
			if (cmd.equalsIgnoreCase("join")) {
			} else if (cmd.equalsIgnoreCase("out")) {
			} else if (cmd.equalsIgnoreCase("userlist")) {
			} else if (cmd.equalsIgnoreCase("notice_call")) {
			} else if (cmd.equalsIgnoreCase("chat_freeze")) {
				// A room-wide freeze disables input for non-admins.
				if ("N".equals(_isAdmin)) {
					changeEditChat(false);
					edit_chat.setHint("채팅 잠금 상태입니다.");
				}
			} else if (cmd.equalsIgnoreCase("chat_thaw")) {
				if ("N".equals(_isAdmin)) {
					// A thaw re-enables input only if this user is not blocked individually;
					// otherwise input stays disabled with the ban hint.
					if ("Y".equals(SHVar.get().liveData.live_block_chat) == false) {
						changeEditChat(true);
						edit_chat.setHint("채팅 내용을 입력하세요.");
					} else {
						changeEditChat(false);
						edit_chat.setHint("채팅 금지 상태입니다.");
					}
				}
			} else if (cmd.equalsIgnoreCase("chattin_out")) {
				if ("N".equals(_isAdmin)) {
					// Individual ban and unban leave the input alone while a room-wide freeze is
					// on, so they never undo the freeze.
					if ("Y".equals(SHVar.get().liveData.chat_freeze) == false) {
						changeEditChat(false);
						edit_chat.setHint("채팅 금지 상태입니다.");
					}
				}
			} else if (cmd.equalsIgnoreCase("chattin_out_cancel")) {
				if ("N".equals(_isAdmin)) {
					if ("Y".equals(SHVar.get().liveData.chat_freeze) == false) {
						changeEditChat(true);
						edit_chat.setHint("채팅 내용을 입력하세요.");
					}
				}
			} else if (cmd.equalsIgnoreCase("forced_out")) {
				if ("N".equals(_isAdmin)) {
					String str_name = SHPre.getID();
					// With no stored ID the command is ignored.
					if (str_name == null) {

					} else {
						str_name = json.getString("target_name");
						if (str_name.equals(_user_nick)) {
							mainHandler.sendEmptyMessage(52);
						}
					}
				}
			} else if (cmd.equalsIgnoreCase("exit")) {
				String pos = json.getString("position");
				String user_id = "";

				if (json.has("user_id"))
					user_id = json.getString("user_id");

				// Only an exit from position "1" matters; an empty or absent user_id is treated as
				// the broadcast ending.
				if (pos.equals("1")) {
					if ("".equals(user_id) == false && SHVar.get().myData.accnt_id.equals(user_id)) {
						// 중복접속 확인
						mainHandler.sendEmptyMessage(49);
					}
					else {
						mainHandler.sendEmptyMessage(50);
					}
				}
			} else if (cmd.equalsIgnoreCase("msg_send")) {
				addChatInView(json);
			} else if (cmd.equalsIgnoreCase("starcandy")) {
				// Gift lines also fade in the gift image, which hides again after 3 s.
				addChatInView(json);
				appearStarCandyGiftPopImg();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void recvChatScroll() {
		layout_chat_scroll.fullScroll(View.FOCUS_DOWN);
	}

	/**
	 * Maps 0–100 onto the system volume steps, truncating: 50 with a maximum of 15 gives 750 / 100
	 * = 7. The result is clamped to the range 0 to the maximum, and FLAG_REMOVE_SOUND_AND_VIBRATE
	 * changes the volume silently.
	 */
	private void setVolumn(int val) {
		int maxVal = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		int nowVol = 0;
		nowVol = val * maxVal / 100;

		if (nowVol > maxVal)
			nowVol = maxVal;
		if (nowVol < 0)
			nowVol = 0;

		am.setStreamVolume(AudioManager.STREAM_MUSIC, nowVol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}

	/**
	 * Example: step 7 of 15 gives (700 + 14) / 15 = 47, and setVolumn(47) gives 705 / 100 = 7
	 * again.
	 */
	private int getVolumn() {
		int maxVal = 0;
		int nowVol = 0;
		maxVal = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		nowVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);

		// Rounded up, so that setVolumn(getVolumn()) gives back the same volume step.
		int nowper = (nowVol * 100 + maxVal - 1) / maxVal;

		return nowper;
	}

	/**
	 * With bEditScale the height is 110 dp on big screens and 55 dp otherwise; without it the
	 * height is 173 dp, e.g. 346 px at density 2.0. New FrameLayout params replace the old ones,
	 * and message 11 then scrolls to the end.
	 */
	private void setScrollSize() {
		int heightDp = bEditScale ? (SHVar.get().isScreenBig ? 110 : 55) : 173;
		int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, getResources().getDisplayMetrics());
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, heightPx);
		layout_chat_scroll.setLayoutParams(param);

		mainHandler.sendEmptyMessage(11);
	}

	// 채팅 메시지의 종목명(종목코드)을 영웅문 링크로 변환
	private SpannableStringBuilder ch_chat_msg_to_link(String raw_text) {
		// Each match is a run of letters, Hangul or digits followed by a six-digit code in
		// parentheses. For "ABC(123456)" the match spans 0..11: eidx−8 = 3 gives the name "ABC",
		// and eidx−7..eidx−1 = 4..10 gives "123456". The whole match becomes clickable, colored
		// and underlined, and a click passes the code to active_heroes. The search resumes at the
		// end of the match.
		int idx = 0;
		Pattern p = Pattern.compile("[a-zA-Z가-힣0-9]+\\([0-9]{6}\\)"); // aaa(123456)
		Matcher m = p.matcher(raw_text);
		SpannableStringBuilder builder = new SpannableStringBuilder(raw_text);

		String code_name = "";
		String code = "";

		while (m.find(idx)) {
			int sidx = m.start();
			int eidx = m.end();

			code_name = raw_text.substring(sidx, eidx - 8);
			code = raw_text.substring(eidx - 7, eidx - 1);

			final String jongmok_code = code;

			builder.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View view) {
					active_heroes("jusikon4", jongmok_code);
				}
			}, sidx, eidx, 0);

			builder.setSpan(new ForegroundColorSpan(Color.rgb(40, 190, 250)), sidx, eidx,
					android.text.Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			builder.setSpan(new UnderlineSpan(), sidx, eidx, android.text.Spanned.SPAN_INCLUSIVE_INCLUSIVE);

			idx = eidx;
		}

		return builder;
	}

	// 영웅문 이동
	private void active_heroes(String click_name, String jongmok_code) {
		// Each tap is counted under click_name. If the target app is installed, a deep link
		// carrying the code opens it in a new task. Otherwise a dialog asks whether the user has
		// an account: yes offers the store page, and no opens a web guide. PopupDlg keeps the
		// dialog so onPause, onStop and onDestroy can dismiss it.
		SHPro.Send_countup(click_name);

		DLog.e("chat", "active_heroes button : " + click_name);

		DLog.e("chat", "active_heroes code : " + jongmok_code);

		if (SHPre.getAvailableTargetApp("com.linkzen.app", this)) {
			DLog.e("chat", "active_heroes start");
			Uri eventUri = Uri.parse("kiwoomheros://kiwoomheroshost?menu=0002&code=" + jongmok_code + "&from=jusikon");
			Intent eventIntent = new Intent(Intent.ACTION_VIEW, eventUri);
			eventIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
			eventIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			startActivity(eventIntent);
		} else {

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("안녕하세요 고객님.\n키움증권 계좌가 있으신가요?")
					.setIcon(R.drawable.ic_launcher).setPositiveButton("계좌 보유",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							AlertDialog.Builder alert2 = new AlertDialog.Builder(AirOpenView.this);
							alert2.setTitle("키움증권 영웅문S를 설치하시겠습니까?")
									.setIcon(R.drawable.ic_launcher)
									.setPositiveButton("확인", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											Uri eventUri = Uri.parse("market://details?id=com.linkzen.app");
											Intent eventIntent = new Intent(Intent.ACTION_VIEW, eventUri);
											startActivity(eventIntent);
										}
									})
									.setNegativeButton("취소", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									}).show();
						}
					}).setNegativeButton("계좌 미보유", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Uri eventUri = Uri
							.parse("https://m.kiwoom.com/jsp/nkm/mobile/guidance/GuidAcctInitGuid.jsp?mlogac=APP_jusikon");
					Intent eventIntent = new Intent(Intent.ACTION_VIEW, eventUri);
					startActivity(eventIntent);
				}
			});
			PopupDlg = alert.show();
		}

		DLog.e("chat", "active_heroes end");
	}

	/**
	 * All four flags are toggled together, so a disabled field can neither be clicked nor take
	 * focus.
	 */
	private void changeEditChat(boolean enable) {
		edit_chat.setClickable(enable);
		edit_chat.setEnabled(enable);
		edit_chat.setFocusable(enable);
		edit_chat.setFocusableInTouchMode(enable);
	}

	private String setUserAdmin() {
		String result = "";

		// 사용자 ADMIN 구분
		if (SHVar.get().myData.user_type == "A" || SHVar.get().myData.user_type == "E")
			result = "Y";
		else
			result = "N";

		return result;
	}

	/**
	 * The ports are string concatenations, e.g. anal_seq "7" gives 750, 760 and 770. A non-numeric
	 * or null anal_seq makes the parse throw, which shows dialog type 3. Room fields are then
	 * copied from liveData, and bdata must already be set.
	 */
	private void setLiveData() {
		String anal_seq = "";

		try {
			anal_seq = SHVar.get().liveData.anal_seq;
			DLog.i("link", "Anal_seq : " + anal_seq);
			IP = SHVar.get().liveData.live_server_ip;
			PORT_CHAT = Integer.valueOf(anal_seq + String.valueOf(50));
			PORT_VIDEO = Integer.valueOf(anal_seq + String.valueOf(60));
			PORT_AUDIO = Integer.valueOf(anal_seq + String.valueOf(70));
		} catch (Exception e) {
			e.printStackTrace();
			alertDlg(3);
		}

		DLog.i("link", "PORT_CHAT : " + PORT_CHAT);

		_position = "0";

		_roomnum = SHVar.get().liveData.roomnum;
		_isCost = SHVar.get().liveData.isCost;
		_anal_id = SHVar.get().liveData.anal_id;
		_anal_name = SHVar.get().liveData.anal_nick;
		_isSubHost = SHVar.get().liveData.sub_anal;
		_isMobile = "Y";

		// bFree is true exactly when the broadcast's is_cost is "N".
		SHVar.get().liveData.bFree = bdata.is_cost.equals("N");

		try {
			// The checks are exclusive in this order: a kick wins over a room-wide freeze, and a
			// freeze wins over an individual block.
			if ("Y".equals(SHVar.get().liveData.live_block_kick)) {
				// 강퇴시킴
				alertDlg(2);
			}
			else if ("Y".equals(SHVar.get().liveData.chat_freeze)) {
				// 전체 채팅금지
				changeEditChat(false);
				edit_chat.setHint("채팅 금지 상태입니다.");
			}
			else if ("Y".equals(SHVar.get().liveData.live_block_chat)) {
				// 채팅 차단
				changeEditChat(false);
				edit_chat.setHint("채팅 잠금 상태입니다.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			alertDlg(3);
		}
	}

	/**
	 * Builds the delegate handed to the video library. Event value "2" is posted as message 70,
	 * which ends the screen; other values are only logged. A single tap toggles the controls, as
	 * the play-view touch listener does.
	 */
	private void setBELBEVOInit() {
		videoDelegate = new ImageViewTouch.VideoDelegate() {

			@Override
			public void VideoEvent(String _value) {
				DLog.w("[AirOpenView]", "VideoDelegate : " + _value);

				if (_value.equalsIgnoreCase("2")) {
					Message msg = mainHandler.obtainMessage(70, 0, 0, _value);
					mainHandler.sendMessage(msg);
				} else {
				}

			}

			@Override
			public void VideoSingleTapUp(MotionEvent e) {
				if (mButtonsVisible) {
					hideButtons();
				}
				else {
					showButtons();
				}
			}
		};
	}

	/**
	 * Service callbacks are turned into handler messages so the UI work runs on the main thread.
	 * sendHandlerMsg lets the service trigger any mainHandler case by its code, and
	 * getIsOnActivity reports the foreground flag.
	 */
	private LiveService.ICallback mCallback = new LiveService.ICallback() {
		@Override
		public void recvChatData(JSONObject object) {
			Message msg = mainHandler.obtainMessage(10, 0, 0, object);
			mainHandler.sendMessage(msg);
		}

		@Override
		public void finishAct() {
			DLog.w("[AirOpenView]", "mCallback finishAct");
		}

		@Override
		public void sendHandlerMsg(int what) {
			DLog.w("[AirOpenView]", "sendHandlerMsg what : " + what);
			Message msg = mainHandler.obtainMessage(what, 0, 0, null);
			mainHandler.sendMessage(msg);
		}

		@Override
		public boolean getIsOnActivity() {
			return isOnActivity;
		}
	};

	/**
	 * On connect, the binder supplies liveService and the callback is registered; on disconnect,
	 * the views are recycled and the screen finishes.
	 */
	ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			DLog.w("[AirOpenView]", "onServiceConnected : ");

			LiveService.MyBinder mb = (LiveService.MyBinder) binder;
			liveService = mb.getLiveService();
			liveService.registerCallback(mCallback); // 콜백

			isLiveService = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			DLog.i("[AirOpenView]", "onServiceDisconnected");
			isLiveService = false;

			RecycleUtils.recursiveRecycle(getWindow().getDecorView());
			finish();
		}
	};

	/**
	 * true binds with BIND_AUTO_CREATE and also starts the service, passing the room and identity
	 * extras, so those fields must be set first (connectRoom runs setUserInfo before this).
	 * Because the service is started as well as bound, the false branch both unbinds and calls
	 * stopService. Exceptions, such as unbinding a connection that is not bound, are only logged.
	 */
	private void audioService(boolean action) {
		try {
			Intent i = new Intent(this, LiveService.class);

			if (action == true) {
				i.putExtra("ip", IP);
				i.putExtra("aport", PORT_AUDIO);
				i.putExtra("cport", PORT_CHAT);
				i.putExtra("user_id", _user_id);
				i.putExtra("user_nick", _user_nick);
				i.putExtra("position", _position);
				i.putExtra("roomnum", _roomnum);
				i.putExtra("isCost", _isCost);
				i.putExtra("isAdmin", _isAdmin);
				i.putExtra("route", _route);
				i.putExtra("anal_id", _anal_id);
				i.putExtra("anal_name", _anal_name);
				i.putExtra("isSubHost", _isSubHost);
				i.putExtra("isMobile", _isMobile);

				DLog.d("[airopenview]", "service : " + isLiveServiceRunning());

				bindService(i, conn, Context.BIND_AUTO_CREATE);
				startService(i);

			} else {
				unbindService(conn);

				stopService(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans the running services for one whose class name matches LiveService.
	 */
	public boolean isLiveServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (LiveService.class.getName().equals(service.service.getClassName())) {
				DLog.d("[AirOpenView]", "onResume isLiveServiceRunning true");
				return true;
			}
		}
		DLog.d("[AirOpenView]", "onResume isLiveServiceRunning false");
		return false;
	}

	/**
	 * Wraps the body in brackets, so the history file is read as comma-separated JSON objects:
	 * "{…},{…}" becomes a two-element array. A parse error drops the whole history.
	 */
	private void makeLastChat(String body) {
		try {
			JSONArray json = new JSONArray("[" + body + "]");
			DLog.d("[sms btn]", "[makeLastChat] size : " + json.length());

			for (int a = 0; a < json.length(); a++) {
				addChatInView(json.getJSONObject(a));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The body must be a JSON array. The rows are cleared before parsing, so a failed parse leaves
	 * the list empty.
	 */
	private void makeSmsList(String body) {
		try {
			layout_sms.removeAllViews(); // 초기화

			JSONArray json = new JSONArray(body);

			DLog.d("[sms btn]", "[makeSms] size : " + json.length());

			for (int a = 0; a < json.length(); a++) {
				addSmsInView(json.getJSONObject(a));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * All seven keys are required; a missing one throws and the line is skipped. Only msg_send and
	 * starcandy rows are inflated, and the whole line goes into tv_msg while tv_nick stays hidden.
	 * A normal line reads "[12:30] nick : text". A gift line reads "[12:30] nick" plus the gift
	 * suffix with the count. Position 1, or an admin at position 0, gets red text with clickable
	 * stock codes.
	 */
	private void addChatInView(JSONObject json_object) {
		String time; // 시각
		String cmd; // 명령어
		String user_nick; // 유저네임
		String msg; // 메시지
		String admin = "N";
		int position;
		String route;

		try {
			cmd = json_object.getString("cmd");
			user_nick = json_object.getString("user_nick");
			msg = json_object.getString("msg");
			admin = json_object.getString("isAdmin");
			position = json_object.getInt("position");
			route = json_object.getString("route");
			time = json_object.getString("time");

			if ("msg_send".equals(cmd) || "starcandy".equals(cmd)) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				RelativeLayout _layout = (RelativeLayout) inflater.inflate(R.layout.airopenview_line, null);

				TextView tv_nick = (TextView) _layout.findViewById(R.id.txt_name);
				TextView tv_msg = (TextView) _layout.findViewById(R.id.txt_msg);
				String msg_result = "";

				tv_nick.setVisibility(View.GONE);

				msg_result = String.format("[%s] %s : ", time, user_nick);

				if ("starcandy".equalsIgnoreCase(cmd)) {
					msg_result = String.format("[%s] %s", time, user_nick);
					tv_nick.setTextColor(getResources().getColor(R.color.yellow_for_starcandy_chat));
					tv_msg.setTextColor(getResources().getColor(R.color.yellow_for_starcandy_chat));
					msg_result = msg_result + "님이 별사탕 " + msg + "개 선물!";
					tv_msg.setText(msg_result);
				}
				else if (position == 1 || (position == 0 && "Y".equals(admin))) {
					tv_nick.setTextColor(getResources().getColor(R.color.red_for_expert_chat));
					tv_msg.setTextColor(getResources().getColor(R.color.red_for_expert_chat));
					tv_msg.setText(new SpannableStringBuilder(msg_result).append(ch_chat_msg_to_link(msg)), TextView.BufferType.SPANNABLE);
					// LinkMovementMethod is what lets the ClickableSpans receive taps.
					tv_msg.setMovementMethod(LinkMovementMethod.getInstance());
				}
				else {
					tv_nick.setTextColor(Color.WHITE);
					tv_msg.setTextColor(Color.WHITE);
					msg_result = msg_result + msg;
					tv_msg.setText(msg_result);
				}

				tv_nick.setText(user_nick);
				layout_chat.addView(_layout);
				mainHandler.sendEmptyMessage(11); // 채팅창 최하단으로 스크롤
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * All six keys are required, or the message is skipped. A member-only message ("Y") shows its
	 * text only when isCharged; otherwise it shows a fixed notice.
	 */
	private void addSmsInView(JSONObject json_object) {
		String anal_id;
		String anal_nick;
		String msg;
		String send_date;
		String page;
		String is_cost;

		try {
			anal_id = json_object.getString("anal_id");
			anal_nick = json_object.getString("anal_nick");
			msg = json_object.getString("msg");
			send_date = json_object.getString("send_date");
			page = json_object.getString("page");
			is_cost = json_object.getString("is_cost");

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout _layout = (RelativeLayout) inflater.inflate(R.layout.airopenview_line, null);

			TextView tv_nick = (TextView) _layout.findViewById(R.id.txt_name);
			TextView tv_msg = (TextView) _layout.findViewById(R.id.txt_msg);

			tv_nick.setTextColor(getResources().getColor(R.color.gray));
			tv_msg.setTextColor(getResources().getColor(R.color.gray));

			String msg_result = "";
			msg_result = String.format("[%s] %s / %s ", send_date, msg, is_cost);

			tv_nick.setText(send_date);

			// The date goes into tv_nick, which this method never hides.
			if ("Y".equals(is_cost)) {
				// 회원전용문자
				if (isCharged) {
					tv_msg.setText(msg);
				}
				else {
					tv_msg.setText("회원전용문자가 발송되었습니다.");
				}
			}
			else {
				// 일반문자
				tv_msg.setText(msg);
			}

			layout_sms.addView(_layout);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 채팅창 사이즈 재정의 (NORMAL -> LARGE -> HIDDEN)
	private void resizeChatList(int type) {
		// Stores the type, then sets visibility and heights from dimension resources per
		// orientation; the chat and text lists always get the same height. HIDDEN keeps the
		// previous heights and shows btn_chat_size_up instead.
		DLog.d("[enlarge]", "nowChatScrollViewSizeType : " + nowChatScrollViewSizeType);
		DLog.d("[enlarge]", "height : " + layout_chat_scroll.getLayoutParams().height);

		nowChatScrollViewSizeType = type;

		switch (type) {
			case CHAT_VIEW_SIZE_HIDDEN: {
				layout_chat_frame.setVisibility(View.GONE);
				ll_sms_frame.setVisibility(View.GONE);
				btn_chat_size_up.setVisibility(View.VISIBLE);
				break;
			}
			case CHAT_VIEW_SIZE_NORMAL: {
				layout_chat_frame.setVisibility(View.VISIBLE);
				ll_sms_frame.setVisibility(View.VISIBLE);
				btn_chat_size_up.setVisibility(View.GONE);
				btn_enlarge.setImageResource(R.drawable.btn_up);
				if (bLand) {
					layout_chat_scroll.getLayoutParams().height = (int)getResources().getDimension(R.dimen.chat_scroll_view_height_small_landscape);
					layout_sms_scroll.getLayoutParams().height = (int)getResources().getDimension(R.dimen.chat_scroll_view_height_small_landscape);
				}
				else {
					layout_chat_scroll.getLayoutParams().height = (int)getResources().getDimension(R.dimen.chat_scroll_view_height_small_portrait);
					layout_sms_scroll.getLayoutParams().height = (int)getResources().getDimension(R.dimen.chat_scroll_view_height_small_portrait);
				}
				break;
			}
			case CHAT_VIEW_SIZE_LARGE: {
				btn_enlarge.setImageResource(R.drawable.btn_down);
				layout_chat_frame.setVisibility(View.VISIBLE);
				ll_sms_frame.setVisibility(View.VISIBLE);
				btn_chat_size_up.setVisibility(View.GONE);
				if (bLand) {
					layout_chat_scroll.getLayoutParams().height = (int)getResources().getDimension(R.dimen.chat_scroll_view_height_large_landscape);
					layout_sms_scroll.getLayoutParams().height = (int)getResources().getDimension(R.dimen.chat_scroll_view_height_large_landscape);
				}
				else {
					layout_chat_scroll.getLayoutParams().height = (int)getResources().getDimension(R.dimen.chat_scroll_view_height_large_portrait);
					layout_sms_scroll.getLayoutParams().height = (int)getResources().getDimension(R.dimen.chat_scroll_view_height_large_portrait);
				}
				break;
			}
		}

		// The heights were changed on the existing params in place, so these calls are what apply
		// them.
		layout_chat_scroll.requestLayout();
		layout_sms_scroll.requestLayout();
	}

	/**
	 * Builds liveWebServer/vod/live/<anal_id>/<room>/total_chat.txt, where <room> is _roomnum
	 * after the first anal_id-length + 1 characters: anal_id "abc" and roomnum "abc_42" give "42".
	 * _roomnum must be at least that long. The response is decoded as EUC-KR. When onCreate calls
	 * this, onStart has not yet assigned loading, so no spinner appears on that first call.
	 */
	private void downloadLastChatData() {
		DLog.e("[AirOpenView] check", "downloadLastChatData");
		// 마지막 채팅 다운로드
		if (loading != null) {
			loading.setVisibility(View.VISIBLE);
		}

		DLog.d("[DOWNLOAD LAST CHAT]", String.format("[ip : %s][anal_id : %s][roomnum : %s]", IP, _anal_id, _roomnum));
		String request_url = String.format("%s/vod/live/%s/%s/total_chat.txt", SHVar.get().liveWebServer, _anal_id, _roomnum.substring(_anal_id.length() + 1, _roomnum.length()));
		DLog.d("[DOWNLOAD LAST CHAT]", "chat url : " + request_url);

		RequestThread reqThread = new RequestThread(CMD_DOWNLOAD_LAST_CHAT, request_url, null, "euc-kr");
		reqThread.start();
	}

	/**
	 * Always asks for page 1 of the anal's messages, decoded as UTF-8.
	 */
	private void downloadSmsData() {
		// 문자 목록 다운로드
		if (loading != null) {
			loading.setVisibility(View.VISIBLE);
		}

		DLog.d("[DOWNLOAD SMS]", String.format("[ip : %s][anal_id : %s][roomnum : %s]", IP, _anal_id, _roomnum));
		String request_url = String.format("%s&anal_id=%s&next_page=%d", SHVar.get().analSmsUrl, _anal_id, 1);
		DLog.d("[DOWNLOAD SMS]", "SMS url : " + request_url);

		RequestThread reqThread = new RequestThread(CMD_DOWNLOAD_SMS_LIST, request_url, null, "utf-8");
		reqThread.start();
	}

	//----------------------- 별사탕 관련 부분 ----------------------
	private void openStarcandyPresentPop() {
		// Chat input stays disabled while the popup is open, and closeStarcandyPop turns it back
		// on. The count field stays disabled, with a balance of 0 shown, until
		// resultStarCandyCount confirms the real balance. Guests get no present action at all.
		edit_chat.setEnabled(false);
		fl_starcandy_frame.setVisibility(View.VISIBLE);
		tv_starcandy_buy_msg.setVisibility(View.GONE);
		ll_starcandy_count_frame.setVisibility(View.VISIBLE);
		btn_starcandy_present.setImageResource(R.drawable.btn_gift);
		if (SHVar.get().bLogin == false) {
			tv_starcandy_having_msg.setText("로그인이 필요한 서비스 입니다.");
			et_starcandy_count.setText("");
			et_starcandy_count.setEnabled(false);
			btn_starcandy_present.setOnClickListener(null);
		}
		else {
			tv_starcandy_having_msg.setText("보유 별사탕 0개");
			et_starcandy_count.setText("");
			et_starcandy_count.setEnabled(false);
			btn_starcandy_present.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (et_starcandy_count.getText().toString().equals("") == true || et_starcandy_count.getText() == null) {
						showBasicToast("별사탕 개수를 정확히 입력해 주세요.");
					}
					else {
						// Non-numeric input makes parseInt throw, and the catch shows the same
						// prompt as empty input.
						try {
							sendStarCandy(myStarCandyCount, Integer.parseInt(et_starcandy_count.getText().toString()));
						} catch (Exception e) {
							e.printStackTrace();
							showBasicToast("별사탕 개수를 정확히 입력해 주세요.");
						}
					}
				}
			});
			getStarCandyCount();
		}
	}

	/**
	 * Buy mode hides the count row. The click marks an exception page so onStop keeps the screen,
	 * opens the payment URL with the URL-encoded nickname appended, and closes the popup. The
	 * balance is refreshed as well.
	 */
	private void openStarcandyBuyPop() {
		fl_starcandy_frame.setVisibility(View.VISIBLE);
		tv_starcandy_buy_msg.setVisibility(View.VISIBLE);
		ll_starcandy_count_frame.setVisibility(View.GONE);
		btn_starcandy_present.setImageResource(R.drawable.btn_candypay);
		btn_starcandy_present.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					DLog.e("[AirOpenView] check", "별사탕 구매 버튼 클릭");
					isExceptionPage = true;

					String userNick = URLEncoder.encode(SHVar.get().myData.nickname, "UTF-8");
					DLog.d("[URL ENC]", "nick : " + userNick);

					Uri eventUri = Uri.parse(SHVar.get().starCandyPaymentUrl + userNick);
					Intent eventIntent = new Intent(Intent.ACTION_VIEW, eventUri);
					startActivity(eventIntent);
					closeStarcandyPop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		getStarCandyCount();
	}

	/**
	 * Returns early when createUI never ran, which leaves fl_starcandy_frame null; onBackPressed
	 * can reach this in that case.
	 */
	private void closeStarcandyPop() {
		if (fl_starcandy_frame == null) {
			return;
		}
		edit_chat.setEnabled(true);
		fl_starcandy_frame.setVisibility(View.GONE);
	}

	/**
	 * Requests getStarCandyCountUrl/<accnt_id>; the reply comes back as message 90 with
	 * CMD_CALL_API_GET_STARCANDY_CNT.
	 */
	private void getStarCandyCount() {
		DLog.d("[GET STARCANDY COUNT]", String.format("get"));
		if (loading != null) {
			loading.setVisibility(View.VISIBLE);
		}

		String request_url = String.format("%s/%s", SHVar.get().getStarCandyCountUrl, SHVar.get().myData.accnt_id);
		DLog.d("[STARCANDY COUNT]", "STARCANDY get url : " + request_url);

		RequestThread reqThread = new RequestThread(CMD_CALL_API_GET_STARCANDY_CNT, request_url, null, "utf-8");
		reqThread.start();
	}

	/**
	 * Validation happens locally: a shortage is checked first, then a count below 1. With a
	 * balance of 3, a request of 5 shows the shortage message, 0 asks for a count, and 2 sends a
	 * GET with the account, anal id and count.
	 */
	private void sendStarCandy(int nMyStarcandyCount, int nSendStarcandyCount) {
		DLog.d("[SEND STARCANDY]", String.format("send"));

		if (nMyStarcandyCount < nSendStarcandyCount) {
			String content = "보유 별사탕 " + nMyStarcandyCount + "개\n보유 별사탕이 부족합니다.";
			tv_starcandy_having_msg.setText(content);
		}
		else if (nSendStarcandyCount < 1) {
			String content = "보유 별사탕 " + nMyStarcandyCount + "개\n선물하실 별사탕 개수를 입력해주세요.";
			tv_starcandy_having_msg.setText(content);
		}
		else {
			if (loading != null) {
				loading.setVisibility(View.VISIBLE);
			}

			String request_url = String.format("%s?user_accnt_id=%s&expert_anal_id=%s&cnt=%d", SHVar.get().sendStarCandyUrl, SHVar.get().myData.accnt_id, _anal_id, nSendStarcandyCount);
			DLog.d("[STARCANDY SEND]", "STARCANDY send url : " + request_url);

			RequestThread reqThread = new RequestThread(CMD_CALL_API_SEND_STARCANDY, request_url, null, "utf-8");
			reqThread.start();
		}
	}

	/**
	 * Expects {"code":"0000","data":{"user_account":…,"amount":…}}. Any other code shows the
	 * server's msg. The balance applies only when the account matches the current accnt_id, so a
	 * reply for another account changes nothing. This is the only place that enables the count
	 * field; a parse error disables it.
	 */
	private void resultStarCandyCount(String nowResult) {
		try {
			JSONObject res = new JSONObject(nowResult);
			String resCode = res.getString("code");
			if ("0000".equals(resCode)) {
				JSONObject resData = res.getJSONObject("data");
				String accountId = resData.getString("user_account");
				String count = resData.getString("amount");
				if (accountId.equals(SHVar.get().myData.accnt_id)) {
					myStarCandyCount = Integer.parseInt(count);
					String content = "보유 별사탕 " + count + "개";
					tv_starcandy_having_msg.setText(content);
					et_starcandy_count.setText("");
					et_starcandy_count.setEnabled(true);
					// The IME "next" action is consumed, so it does nothing on this field.
					et_starcandy_count.setOnEditorActionListener(new OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							if (actionId == EditorInfo.IME_ACTION_NEXT) {
								return (true);
							}
							return false;
						}
					});
				}
			}
			else {
				tv_starcandy_having_msg.setText(res.getString("msg"));
				et_starcandy_count.setText("");
			}
		} catch (Exception e) {
			e.printStackTrace();
			tv_starcandy_having_msg.setText("별사탕 개수를 확인하는데 실패했습니다.");
			et_starcandy_count.setText("");
			et_starcandy_count.setEnabled(false);
		}
	}

	/**
	 * A result of 1 means success: the popup closes, the present action is removed so it cannot
	 * fire again until the popup is reopened, and a "starcandy" chat carrying the typed count is
	 * sent. Closing only hides the frame, so the field still holds the count when it is read. Any
	 * other result shows its code and disables the field.
	 */
	private void resultStarCandySend(String nowResult) {
		try {
			int resNum = (new JSONObject(nowResult)).getInt("result");
			if (1 == resNum) {
				closeStarcandyPop();
				btn_starcandy_present.setOnClickListener(null);
				sendChatData("starcandy", et_starcandy_count.getText().toString());
			}
			else {
				tv_starcandy_having_msg.setText("별사탕을 선물하는데 실패했습니다(" + resNum + ").");
				et_starcandy_count.setText("");
				et_starcandy_count.setEnabled(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The 3 s fade-out is scheduled before the fade-in starts; each gift schedules its own hide.
	 */
	private void appearStarCandyGiftPopImg() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				disappearStarCandyGiftPopImg();
			}
		}, 3000);

		iv_starcandy_pop.setVisibility(View.VISIBLE);
		DLog.d("[starcandy fade img]", "fade-in");
		Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		iv_starcandy_pop.startAnimation(fadeIn);
	}

	/**
	 * The listener is attached after the animation starts but still receives onAnimationEnd, which
	 * sets GONE so the image stops taking space.
	 */
	private void disappearStarCandyGiftPopImg() {
		DLog.d("[starcandy fade img]", "fade-out");
		Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		iv_starcandy_pop.startAnimation(fadeOut);
		fadeOut.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				iv_starcandy_pop.setVisibility(View.GONE);
			}
		});
	}

	//---------------------------------------------------------------

	private void sendChatData(String cmd, String msg) {
		// The fields match the chat payload, with time as local HH:mm. liveService must already be
		// bound by conn, and only JSONException is caught here.
		JSONObject json_object = new JSONObject();

		try {
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			String format1 = sdf.format(cal.getTime());

			json_object.put("cmd", cmd);
			json_object.put("user_id", _user_id);
			json_object.put("user_nick", _user_nick);
			DLog.i("link", _user_nick);
			json_object.put("position", _position);
			json_object.put("roomnum", _roomnum);
			json_object.put("isCost", _isCost);
			json_object.put("isAdmin", _isAdmin);
			json_object.put("route", _route);
			json_object.put("anal_id", _anal_id);
			json_object.put("anal_name", _anal_name);
			json_object.put("isSubHost", _isSubHost);
			json_object.put("font_color", "#000000");
			json_object.put("target_name", "everyone");
			json_object.put("time", format1);
			json_object.put("msg", msg);

			liveService.sendChatData(json_object);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The toast is shown through mainHandler message 99, so this can be called from any thread.
	 */
	private void showBasicToast(String str) {
		Message msg = mainHandler.obtainMessage(99, 0, 0, str);
		mainHandler.sendMessage(msg);
	}

	private void hideKeyboard(Activity ctx, View view) {
		InputMethodManager mgr = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Shows the spinner, unbinds and stops the service, then calls connectRoom 1.5 s later on the
	 * main thread.
	 */
	private void reconnectRoom() {
		if (loading != null) {
			loading.setVisibility(View.VISIBLE);
		}

		disconnectRoom();

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				connectRoom();
			}
		}, 1500);
	}

	private void disconnectRoom() {
		audioService(false);
	}

	/**
	 * setUserInfo must run before audioService(true), because the service extras and the
	 * enter-live form read the identity fields.
	 */
	private void connectRoom() {
		setUserInfo();

		audioService(true);
		callEnterLive();
	}

	/**
	 * Runs one HTTP request through RequestHttpURLConnection off the main thread and hands the raw
	 * result to mainHandler as message 90, with cmd in arg1. values is passed through and is null
	 * in every call here.
	 */
	class RequestThread extends Thread {

		String url;
		ContentValues values;
		String res_char_set;
		int cmd;

		public RequestThread(int cmd, String url, ContentValues values, String res_char_set) {
			this.cmd = cmd;
			this.url = url;
			this.values = values;
			this.res_char_set = res_char_set;
		}

		@Override
		public void run() {

			String result;
			RequestHttpURLConnection requestHttpURLConnection = new RequestHttpURLConnection();
			// 해당 URL로부터 결과물을 얻어온다.
			result = requestHttpURLConnection.request(url, values, res_char_set);
			DLog.d("[RequestThread]", "result : " + result);
			Message msg = mainHandler.obtainMessage(90, cmd, 0, result);
			mainHandler.sendMessage(msg);
		}
	}

	/**
	 * Guests get "guest_android_" plus a random number from 1 to 214748363 and the nickname "G_A"
	 * plus the current milliseconds, so each call creates a new guest identity. _isAdmin is "Y"
	 * only for user type "A" or "E". isCharged is read for this anal_id, the screen is marked as
	 * in the foreground, and the spinner is hidden.
	 */
	private void setUserInfo() {
		// 사용자 정보 설정 (비로그인 시 게스트)
		DLog.d("[setUserInfo]", "bLogin : " + SHVar.get().bLogin);

		if (SHVar.get().bLogin == false) {
			_user_id = "guest_android_" + String.valueOf((int) (Math.random() * 214748363) + 1);
			_user_nick = "G_A" + System.currentTimeMillis();
			_route = SHVar.get().userRoute;
		} else {
			_user_id = SHVar.get().myData.accnt_id;
			_user_nick = SHVar.get().myData.nickname;
			_route = SHVar.get().userRoute;
		}

		_position = "0";

		_isAdmin = !"A".equals(SHVar.get().myData.user_type) && !"E".equals(SHVar.get().myData.user_type) ? "N" : "Y";
		_isSubHost = "N";
		_isMobile = "Y";

		isCharged = SHPre.getChargedAnal(_anal_id);

		this.isOnActivity = true;

		if (loading != null) {
			loading.setVisibility(View.GONE);
		}
	}

	/**
	 * Each start rebuilds the delegate, removes the old views and adds a new VideoHLib connected
	 * to IP and PORT_VIDEO. It needs layout_playview, which onStart checks before calling this.
	 */
	private void videoTaskStart() {

		setBELBEVOInit();

		if (layout_playview != null) {
			layout_playview.removeAllViews();
		}

		videoLib = new VideoHLib(this);
		videoLib.Initialize(IP, PORT_VIDEO, _user_id, _user_nick, videoDelegate);

		layout_playview.addView(videoLib);
	}

	/**
	 * Only finalizes the library; the view stays in layout_playview until the next start removes
	 * it.
	 */
	private void videoTaskStop() {
		if (videoLib != null) {
			videoLib.Finalize();
		}
	}

	/**
	 * The broadcast shown on this screen, taken from BroadList in onCreate; createUI, setLiveData
	 * and the favorite button read it.
	 */
	BroadData bdata;

}
