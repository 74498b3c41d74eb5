/*
 * Shows one analyst's home screen: a header with favorite and contact buttons, a price table, and
 * a bottom area that switches between a broadcast/VOD tab and an SMS tab. All network work runs in
 * the inner AsyncTask, which reads the shared SHVar data and posts numbered messages to
 * mainHandler. The handler rebuilds the bottom area or starts playback. Play requests travel as
 * message 2, carrying a VOD index and a playType code. Paid types first go through the login
 * activity and resume in onActivityResult. An "action" extra from the intent is replayed once, by
 * chkAction, after the live list is built.
 */
package com.drarenor.smarton;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarenor.adapter.AirHome_SMS_Adapter;
import com.drarenor.adapter.AirHome_Vod_Adapter;
import com.drarenor.common.DBManager;
import com.drarenor.common.DLog;
import com.drarenor.common.RecycleUtils;
import com.drarenor.common.SHPre;
import com.drarenor.common.SHPro;
import com.drarenor.common.SHVar;
import com.drarenor.common.SharedPref;
import com.drarenor.common.TopMenu;
import com.drarenor.data.BroadData;
import com.drarenor.data.LiveData;
import com.drarenor.data.VodData;

public class AnalHomeView extends TopMenu{

	/**
	 * Set by onCreate so that the first onResume skips rebuilding the UI that onCreate just built;
	 * each later resume rebuilds from the intent. Being static, it is shared by every instance of
	 * this activity.
	 */
	public static boolean is_create;

	/**
	 * Every activity started for a result here uses this code, including Popup1, so all results
	 * reach the same case in onActivityResult.
	 */
	public final int REQ_LOGIN = 0;
	
	private ProgressDialog mProgressDialog;

	BroadData bdata = null;
	int state = 0;            //0-방송정보 1-문자
	/**
	 * Stays true until message 10 has filled the price table and live list; one branch of the
	 * account button returns early while it is set.
	 */
	boolean loading = true;
	LayoutInflater mInflater = null;

	ImageView img_card;
	ImageView img_live;
	ImageView img_sms;
	ImageView img_trans;
	LinearLayout layout_account;

	LinearLayout layout_bottom;

	RelativeLayout layout_top;
	TextView txt_live;
	TextView txt_sms;

	TextView txt_cost_day_1, txt_cost_day_2, txt_cost_day_3;
	TextView txt_cost_1, txt_cost_2, txt_cost_3;
	ListView list_vod; 
	AirHome_Vod_Adapter vodAdapter;
	/**
	 * Number of VOD rows the adapter shows; starts at 10 and grows by 5 with each footer tap.
	 */
	int vodPage = 10;
	View vodfooter;

	ListView list_sms;
	AirHome_SMS_Adapter smsAdapter;
	View smsfooter;
	/**
	 * 1-based SMS page last requested; reset to 1 on each tab switch and incremented on the
	 * background thread by command 3.
	 */
	int smsPage = 1;

	EditText edit_1, edit_2, edit_3;
	String phoneNum;

	int playType = 0;  // 0-예정 1-종료 2-open 무료, 3-open 유료, 4-vod 무료 5-vod 유료
	/**
	 * Index into bdata.VodList of the VOD to play; set from message arg1 or by chkAction's goVod
	 * match, and read by playVod.
	 */
	int vodPos = -1;

	String id = "";
	/**
	 * The mw_ fields hold the intent's action and room number, which chkAction consumes once.
	 */
	String mw_action = "";
	String mw_anal_id = "";
	String mw_room_num = "";
	
	private DBManager dbHelper;

	/**
	 * Holds only the live-preparation task from makeLive, so onDestroy cancels just that one.
	 */
	asyncTask task = null;

	/**
	 * Recomputed from bdata.room_num at the start of every background run.
	 */
	String anal_id = "";

    private String nowPlaySite = "";
    /**
     * Built with no looper argument, so the handler is bound to the thread that constructs the
     * activity, and every branch below runs on that thread; background code only posts messages to
     * it.
     */
    private Handler mainHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:     //시작
				break;
				
			case 2:		// 방송 준비
				// arg1 is the VOD index, which is 0 when the sender never set it, and arg2 is the
				// playType code. Both are stored so that onActivityResult can resume the same play
				// after login.
				vodPos = msg.arg1;
				playType = msg.arg2;
				switch (playType) {
				case 2:
					makeLive();
					break;
				case 3:
					if (!SHVar.get().bLogin) {			// 유료 방송은 로그인 우선
						showActivityForResult(LoginActivity.class);
						return;
					}
					makeLive();
					break;
				case 4:
					playVod();
					break;
				case 5:
					if (!SHVar.get().bLogin) {			//VOD 유료 사용자는 로그인 우선 
						showActivityForResult(LoginActivity.class);
						return;
					}
					playVod();
					break;
				}
				break;

			case 3:
				playLive();                       //live play 준비
				break;
				
			case 4:
				makeBuy();						// 구매하기
				break;
				
			case 5:
				resultReserve((String) msg.obj);		// 예약 결과
				break;

			case 10:
				makePrice();                 //가격 정보 만들기
				makeLiveList();
				// Marks the first data load as finished.
				loading = false;
				break;
				
			case 11:			// VOD 추가하기
				// Posted one second after the VOD footer is tapped.
				addVod();
				break;

			case 20:			// SMS list 만들기
				makeSMSList();
				break;

			case 21:			// SMS list 추가하기
				addSMS();
				break;

			case 40:			// 방송 준비 오류
				hideLoading();
				showPopup(getResources().getString(R.string.fail_live_info));		// 방송 정보가 없습니다.
				break;
				
				
			case 100:     //home으로
				RecycleUtils.recursiveRecycle(getWindow().getDecorView());              //메모리 해제
				finish();
				break;
			}
		}
	};

	DialogInterface.OnClickListener alertClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SHVar.get().setConfigUrl(this);

		setContentView(R.layout.analhomeview);
		setTop(11);

		is_create = true;

		// Read once here. The site code chooses the dialed number, the button image and which
		// contact and account branch runs.
		nowPlaySite = SharedPref.getValue(this, getString(R.string.COMMON_VAL_SP_PLAY_SITE), "");

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//데이터 설정
		Bundle bun = getIntent().getExtras();
		if (null != bun) {
			// Without a non-empty broadid no UI is built and dbHelper stays null; every later
			// method reads bdata.
			id = bun.getString("broadid");
			mw_anal_id = id;
			if (bun.getString("action") != null) {
				mw_action = bun.getString("action");
			}
			if (bun.getString("room_num") != null) {
				mw_room_num = bun.getString("room_num");
			}
			if (id != null && id.length() > 0) {
				dbHelper = new DBManager(this);
				bdata = SHVar.get().BroadList.get(id);
				createUI();
			}
		}
	}


	/**
	 * Replays the intent's action after makeLiveList. goLive posts message 2 with type 3 when the
	 * broadcast is paid, else type 2. goVod drops the first four characters of mw_room_num and
	 * searches VodList for an equal room_num; for example, "ABCD123" matches a VOD whose room_num
	 * is "123". If none matches, type stays 0, which no play case handles, and arg1 carries the
	 * previous vodPos.
	 */
	public void chkAction() {
		if ("goLive".equals(mw_action)) {
			DLog.i("Destination", "goLive arrived");
			if (bdata.AirList.size() > 0) {
				DLog.i("Destination", "goLive start, size = "+bdata.AirList.size());
				int type = 2;
				if ("Y".equals(bdata.is_cost)) {
					type = 3;
					DLog.i("Destination", "goLive start, is_cost="+bdata.is_cost);
				} else {
					type = 2;
					DLog.i("Destination", "goLive start, is_cost="+bdata.is_cost);
				}
				mw_action = "";
				Message msg = mainHandler.obtainMessage();
				msg.what = 2;
				// arg1 is left at its default of 0, so message 2 also sets vodPos to 0.
				msg.arg2 = type;
				mainHandler.sendMessage(msg);
			} else {
				DLog.i("Destination", "goLive data is none");
			}
		} else if ("goVod".equals(mw_action)) {
			DLog.i("Destination", "goVod arrived");
			if (bdata.VodList.size() > 0) {
				DLog.i("Destination", "goVod start");
				// mw_room_num must have at least four characters here.
				String mw_r_num = mw_room_num.substring(4);
				int type = 0;
				for (int i = 0; i < bdata.VodList.size(); i++) {
					VodData data = bdata.VodList.get(i);
					DLog.i("Destination", "goVod start list r_num : "+data.room_num+" / mw_r_num : "+mw_r_num);
					if (mw_r_num.equals(data.room_num)) {
						if ("Y".equals(data.is_cost)) {
							type = 5;
						} else {
							type = 4;
						}
						vodPos = i;
						DLog.i("link", "goVOD action : position : "+vodPos);
						break;
					}
				}
				Message msg = mainHandler.obtainMessage();
				msg.what = 2;
				msg.arg1 = vodPos;
				msg.arg2 = type;
				mainHandler.sendMessage(msg);
			} else {
				DLog.i("Destination", "goVod data is none");
			}
		} else {
			DLog.i("Destination", "goHome arrived");
		}
		// Cleared on every path so that later rebuilds of the live list, such as switching back to
		// the tab, do not replay the action.
		mw_action = "";
	}

	@Override
	protected void onResume() {
		super.onResume();

		state = 0;

		// Skipped on the resume that directly follows onCreate. Later resumes rebuild the whole UI
		// and reload the data with command 1.
		if (!is_create) {
			setTop(11);

			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			//데이터 설정
			Bundle bun = getIntent().getExtras();
			if (null != bun) {
				String broadId = bun.getString("broadid");
				if (broadId != null && broadId.length() > 0) {
					dbHelper = new DBManager(this);
					bdata = SHVar.get().BroadList.get(broadId);
					createUI();
				}
			}
		} else {
			is_create = false;
		}
	}

	@Override
	protected void onDestroy() {
		if (dbHelper != null) {
			dbHelper.close();
		}

		// Only the makeLive task is tracked and cancelled here; the other tasks started in this
		// class are not.
		if (task != null) {
			task.cancel(true);
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result resumes play, and only for the paid types 3 and 5. The
		// consulting and account buttons set playType to 0 before login, so nothing resumes after
		// those logins.
		switch (requestCode) {
		case REQ_LOGIN:
			if (resultCode == RESULT_OK) {
				switch (playType) {
				case 3:
					makeLive();
					break;
				case 5:
					playVod();
					break;
				}
			}
			break;
		}
	}

	private void createUI() {
		// Binds the header, tabs, price rows and contact buttons, then shows the loading view and
		// starts command 1. Its message 10 fills the prices and the live list.
		layout_top = (RelativeLayout)this.findViewById(R.id.layout_top);

		TextView txt = (TextView) this.findViewById(R.id.txt_title);
		txt.setTypeface(Typeface.DEFAULT);
		txt.setText(bdata.anal_nick+"  전문가 홈");

		ImageButton btn = (ImageButton) this.findViewById(R.id.btn_back);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainHandler.sendEmptyMessage(100);
			}
		});

		btn = (ImageButton) this.findViewById(R.id.btn_favorite);
		btn.setVisibility(View.VISIBLE);
		// The favorite button starts selected when this analyst's site_anal_id is already in the
		// favorites.
		for (int i = 0; i < SHVar.get().AirFavor.size(); i++) {
			if (SHVar.get().AirFavor.get(i).site_anal_id.compareTo(bdata.site_anal_id) == 0) {
				btn.setSelected(true);
				break;
			}
		}
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A repeated add is refused with a popup. Otherwise the favorite is written to the
				// database and to the shared list, so both stay in step.
				for (int i = 0; i < SHVar.get().AirFavor.size(); i++) {
					BroadData data = SHVar.get().AirFavor.get(i);
					if (data.site_anal_id.compareTo(bdata.site_anal_id) == 0) {
						showPopup(getResources().getString(R.string.favor_no));
						return;
					}
				}
				dbHelper.insert(bdata.site_anal_id, bdata.anal_nick);
				SHVar.get().AirFavor.add(bdata);
				v.setSelected(true);

				showPopup(getResources().getString(R.string.favor_yes));
				return;
			}
		});

		layout_bottom = (LinearLayout)this.findViewById(R.id.layout_bottom);

		txt_live = (TextView) this.findViewById(R.id.txt_live);
		txt_live.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touch listeners fire for each event of a gesture; the state check lets only the
				// first event switch tabs and reload. Returning false lets the view go on handling
				// the touch.
				if (state == 1) {
					txt_live.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
					txt_live.setBackgroundResource(R.drawable.tab_seleted);	
					txt_sms.setTextColor(Color.rgb(0x5B, 0x5C, 0x79));
					txt_sms.setBackgroundResource(R.drawable.tab);	
					state = 0;
					
					smsPage = 1;
					showLoading2();
					// Emptying the shared SMS list means the next visit to the SMS tab starts from
					// page 1 with no earlier rows.
					SHVar.get().BroadSMS.clear();
					new asyncTask().execute("1");			// 정보를 갱신한다.
				}	
				return false;
			}
		});
		txt_sms = (TextView) this.findViewById(R.id.txt_sms);
		txt_sms.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (state == 0) {
					txt_live.setTextColor(Color.rgb(0x5B, 0x5C, 0x79));
					txt_live.setBackgroundResource(R.drawable.tab);	
					txt_sms.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
					txt_sms.setBackgroundResource(R.drawable.tab_seleted);
					state = 1;

					smsPage = 1;
					showLoading2();
					SHVar.get().BroadSMS.clear();
					new asyncTask().execute("2");			// 문자 정보를 얻는다.
				}	
				return false;
			}
		});

		txt_live.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
		txt_live.setBackgroundResource(R.drawable.tab_seleted);	
		txt_sms.setTextColor(Color.rgb(0x5B, 0x5C, 0x79));
		txt_sms.setBackgroundResource(R.drawable.tab);	

		txt_cost_day_1 = (TextView) this.findViewById(R.id.txt_cost_day_1);
		txt_cost_1 = (TextView) this.findViewById(R.id.txt_cost_1);
		txt_cost_day_2 = (TextView) this.findViewById(R.id.txt_cost_day_2);
		txt_cost_2 = (TextView) this.findViewById(R.id.txt_cost_2);
		txt_cost_day_3 = (TextView) this.findViewById(R.id.txt_cost_day_3);
		txt_cost_3 = (TextView) this.findViewById(R.id.txt_cost_3);

		// Two dialogs with the same call action and different messages; the dialed number depends
		// on nowPlaySite.
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setPositiveButton("전화 연결", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
                if ("M1".equals(nowPlaySite)) {
                    Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0000-0001"));
                    startActivity(i);
                } else if ("YS".equals(nowPlaySite)) {
                    Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:00-0000-0002"));
                    startActivity(i);
                } else {
                    Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0000-0003"));
                    startActivity(i);
                }
			}
		});
		alert.setNegativeButton("취소", null);
		alert.setMessage("회원가입 문의전화를 하시겠습니까?");
		
		final AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
		alert2.setPositiveButton("전화 연결", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
                if ("M1".equals(nowPlaySite)) {
                    Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0000-0001"));
                    startActivity(i);
                } else if ("YS".equals(nowPlaySite)) {
                    Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:00-0000-0002"));
                    startActivity(i);
                } else {
                    Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0000-0003"));
                    startActivity(i);
                }
			}
		});
		alert2.setNegativeButton("취소", null);
		alert2.setMessage("고객센터 문의전화를 하시겠습니까?");

		//전화 번호
		ImageButton ibtn = (ImageButton) this.findViewById(R.id.btn_callnum_analhome);
		if (ibtn != null) {
            if ("M1".equals(nowPlaySite)) {
                ibtn.setImageResource(R.drawable.btn_signquestion);
            } else if ("YS".equals(nowPlaySite)) {
                ibtn.setImageResource(R.drawable.btn_signquestion_ys);
            } else {
                ibtn.setImageResource(R.drawable.btn_signquestion);
            }
        }
		ibtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alert.show();
			}

		});

		//고객센터
		ibtn = (ImageButton) this.findViewById(R.id.btn_consulting);
		// For site M1 this button offers a phone call. For other sites it opens live consulting,
		// logging in first when needed.
		ibtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                if ("M1".equals(nowPlaySite)) {
                    alert2.show();
                } else {
                    if (SHVar.get().bLogin) {
                        showLiveActivity(realtime_consulting.class);
                    } else {
                        playType = 0;	// this login resumes no play
                        showActivityForResult(LoginActivity.class);
                    }
                }
			}

		});

		ibtn = (ImageButton) this.findViewById(R.id.btn_account);
		ibtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                if (null == nowPlaySite) {
                    DLog.e("getplaysite", "isnull");
                }
                // Payment opens in the browser only for sites X1 and YS with a logged-in user
                // whose corp_cd is X or G. The service_type letter picks the path segment; for
                // example, "F" gives ".../derivative/expert.ys?action=payment&anal_id=" followed
                // by the id. Every other site shows the sign-up call dialog.
                if ("X1".equals(nowPlaySite) || "YS".equals(nowPlaySite)) {
                    if (SHVar.get().bLogin) {
                        if ("X".equals(SHVar.get().myData.corp_cd) || "G".equals(SHVar.get().myData.corp_cd)) {
                            String category = "live";

                            if ("E".equalsIgnoreCase(bdata.service_type)) {
                                category = "academy";
                            } else if ("F".equalsIgnoreCase(bdata.service_type)) {
                                category = "derivative";
                            } else if ("S".equalsIgnoreCase(bdata.service_type)) {
                                category = "smartplus";
                            }

                            String sUrlParam = "&corp=" + "emoney"
                                    + "&analId=" + id
                                    + "&serviceType=" + "L"
                                    + "&route=" + "JUON"
                                    + "&accntId=" + SHVar.get().myData.accnt_id
                                    + "&callbackurl=" + "jusikon://";
                            String apiurlpara = SHVar.get().payUrl + sUrlParam;

                            String loadUrl = String.format("%s/%s/expert.ys?action=payment&anal_id=%s", SHVar.get().m_siteUrl, category, id);
                            DLog.d("analhome", "pay url : " + loadUrl);

                            Uri pageUrl = Uri.parse(loadUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, pageUrl);
                            intent.putExtra(Browser.EXTRA_APPLICATION_ID, "jusikon_pay");
                            startActivity(intent);
                        } else {
                            if (loading) {
                                return;
                            }
                        }
                    } else {
                        playType = 0;	// this login resumes no play
                        showActivityForResult(LoginActivity.class);
                    }
                } else {
                    alert.show();
                }
			}

		});

		showLoading2();
		// Initial load: command 1 fetches the VOD, open-broadcast and price data, and its message
		// 10 replaces this loading view.
		new asyncTask().execute("1");			// 정보를 갱신한다.
	}

	public String makePostUrl() {
        // Builds a javascript: URL which, when loaded in a web page, creates a hidden POST form
        // holding fixed fields plus this analyst id and the account id. It then submits the form
        // to payUrl and removes it.
        return "javascript:var to = '" + SHVar.get().payUrl + "';" +
                   "var p = {corp:'emoney', analId:'" + id + "', serviceType:'L', route:'JUON', accntId:'"
                   + SHVar.get().myData.accnt_id + "', callbackurl:'jusikon://'};" +
                   "var sendForm = document.createElement('form');" +
                   "sendForm.method='post' ;" +
                   "sendForm.action = to;" +
                   "for (var k in p) {" +
                   "var" +
                   " inputElement = document.createElement('input') ;" +
                   "inputElement.setAttribute('type', 'hidden');" +
                   "inputElement.setAttribute('name', k) ;" +
                   "inputElement.setAttribute('value', p[k]);" +
                   "sendForm.appendChild(inputElement) ;" +
                   "}" +
                   "document.body.appendChild(sendForm) ;" +
                   "sendForm.submit() ;" +
                   "document.body.removeChild(sendForm) ;";
    }

	private void showLoading2() {
		// Replaces whatever the bottom area holds with the loading layout; each rebuild method
		// clears the area the same way.
		layout_bottom.removeAllViews();
		FrameLayout layout = (FrameLayout)mInflater.inflate(R.layout.analhome_loading, null);
		layout_bottom.addView(layout);
	}

	private void makePrice() {
		// Walks PriceList from the end and fills at most three rows: indices 0, 1 and 2 go to rows
		// 1, 2 and 3. Extra entries are ignored, and rows without an entry keep their previous
		// text. For example, period 30 is shown as "ㆍ30일".
		for (int i = SHVar.get().PriceList.size()-1; i >= 0; i--) {
			String txt = String.format("ㆍ%s일", SHVar.get().PriceList.get(i).period);
			if (i == 0) {
				txt_cost_day_1.setText(txt);
				txt_cost_1.setText(SHVar.get().PriceList.get(i).sPrice);
			}
			if (i == 1) {
				txt_cost_day_2.setText(txt);
				txt_cost_2.setText(SHVar.get().PriceList.get(i).sPrice);
			}
			if (i == 2) {
				txt_cost_day_3.setText(txt);
				txt_cost_3.setText(SHVar.get().PriceList.get(i).sPrice);
			}
		}
	}

	//방송정보 화면 만들기
	private void makeLiveList() {
		// Builds the broadcast tab. Only the first AirList entry is shown as a row, with the play
		// button's image and tag chosen from is_cost and status. The tag is the playType code that
		// a click posts in message 2.
		layout_bottom.removeAllViews();
		LinearLayout layout = (LinearLayout)mInflater.inflate(R.layout.analhome_live, null);

		FrameLayout layout2 = (FrameLayout)layout.findViewById(R.id.list_live);

		LinearLayout row = null;
		ImageView img;
		TextView txt;
		ImageButton btn;
		LiveData data;

		if (bdata.AirList.size() > 0) {
			data = bdata.AirList.get(0);

			row = (LinearLayout)mInflater.inflate(R.layout.analhome_live_row, null);

			img = (ImageView) row.findViewById(R.id.img_thumb);
			img.setImageBitmap(bdata.image_m);

			txt = (TextView) row.findViewById(R.id.txt_name);
			txt.setText(bdata.anal_nick);
			
			txt = (TextView) row.findViewById(R.id.txt_title);
			txt.setText(bdata.room_title);

			txt = (TextView) row.findViewById(R.id.txt_date);
			txt.setText(data.strDate);

			// Status maps to tags as follows: 0 gives 0; 1 gives 3 when paid, else 2; 2 gives 1; 3
			// gives 5 when paid, else 4.
			int status = Integer.valueOf(bdata.status);

			btn = (ImageButton) row.findViewById(R.id.btn_play);
			if (bdata.is_cost.compareTo("Y") == 0) {
				switch (status) {
				case 0:
					btn.setImageResource(R.drawable.btn_air_plan);
					btn.setTag(0);
					break;
				case 1:
					btn.setImageResource(R.drawable.btn_air_member);
					btn.setTag(3);
					break;
				case 2:
					btn.setImageResource(R.drawable.btn_air_end);
					btn.setTag(1);
					break;
				case 3:
					btn.setImageResource(R.drawable.btn_vod_member);
					btn.setTag(5);
					break;
				}
			} else {
				switch (status) {
				case 0:
					btn.setImageResource(R.drawable.btn_air_plan);
					btn.setTag(0);
					break;
				case 1:
					btn.setImageResource(R.drawable.btn_air_free);
					btn.setTag(2);
					break;
				case 2:
					btn.setImageResource(R.drawable.btn_air_end);
					btn.setTag(1);
					break;
				case 3:
					btn.setImageResource(R.drawable.btn_vod_free);
					btn.setTag(4);
					break;
				}
			}
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only tags 2 to 5 lead to playback in the handler; tags 0 and 1 match no case
					// of its inner switch.
					int play = (Integer) v.getTag();

					Message msg = mainHandler.obtainMessage();
					msg.what = 2;
					msg.arg2 = play;
					mainHandler.sendMessage(msg);
				}
			});
		} else {
			row = (LinearLayout)mInflater.inflate(R.layout.analhome_live_row_empty, null);
		}
		layout2.addView(row);

		//vod
		list_vod = (ListView)layout.findViewById(R.id.list_vod);
		list_vod.setDivider(null);

		// The adapter is given the page size. The footer is added only when more VODs exist than
		// are shown; for example, with 23 VODs it shows 10 rows and a footer.
		vodAdapter = new AirHome_Vod_Adapter(this, mainHandler, bdata.site_anal_id, vodPage);
		if (vodPage < SHVar.get().BroadList.get(bdata.site_anal_id).VodList.size()) {
			vodfooter = getLayoutInflater().inflate(R.layout.footer, null);
			vodfooter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageView img = (ImageView) vodfooter.findViewById(R.id.img_plus);
					TextView txt = (TextView) vodfooter.findViewById(R.id.txt_5);
					ProgressBar bar = (ProgressBar) vodfooter.findViewById(R.id.bar_1);

					img.setVisibility(View.GONE);
					txt.setVisibility(View.GONE);
					bar.setVisibility(View.VISIBLE);
					// The footer shows its progress bar, and the extra rows appear one second
					// later through message 11.
					mainHandler.sendEmptyMessageDelayed(11, 1000);
				}
			});
			list_vod.addFooterView(vodfooter);
		}
		list_vod.setAdapter(vodAdapter);
		layout_bottom.addView(layout);

		// Run last, so a replayed play request sees the finished list and adapter.
		chkAction();
	}


	private void addVod() {
		// Grows the page by 5 while more VODs remain. With 23 VODs, successive taps give 15, 20
		// and then 25, at which point the footer is removed.
		if (vodPage < SHVar.get().BroadList.get(bdata.site_anal_id).VodList.size()) {
			vodPage += 5;

			if (vodfooter != null) {
				ImageView img = (ImageView) vodfooter.findViewById(R.id.img_plus);
				TextView txt = (TextView) vodfooter.findViewById(R.id.txt_5);
				ProgressBar bar = (ProgressBar) vodfooter.findViewById(R.id.bar_1);

				img.setVisibility(View.VISIBLE);
				txt.setVisibility(View.VISIBLE);
				bar.setVisibility(View.GONE);

				vodAdapter.setCount(vodPage);
			}
		}
		if (vodPage >= SHVar.get().BroadList.get(bdata.site_anal_id).VodList.size()) {
			list_vod.removeFooterView(vodfooter);
		}
		vodAdapter.notifyDataSetChanged();
	}


	// 문자 list 만들기
	private void makeSMSList() {
		// With an empty SMS list the bottom area is left blank. The footer is added only when the
		// first page returned at least 5 messages, and tapping it fetches the next page with
		// command 3.
		layout_bottom.removeAllViews();


		if (SHVar.get().BroadSMS.size() > 0) {	
			LinearLayout layout = (LinearLayout)mInflater.inflate(R.layout.analhome_sms, null);
			list_sms = (ListView)layout.findViewById(R.id.list_sms);
			list_sms.setDivider(null);

			smsAdapter = new AirHome_SMS_Adapter(this, mainHandler, bdata.site_anal_id);
			if (SHVar.get().BroadSMS.size() >= 5) {
				smsfooter = getLayoutInflater().inflate(R.layout.footer, null);
				smsfooter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ImageView img = (ImageView) smsfooter.findViewById(R.id.img_plus);
						TextView txt = (TextView) smsfooter.findViewById(R.id.txt_5);
						ProgressBar bar = (ProgressBar) smsfooter.findViewById(R.id.bar_1);

						img.setVisibility(View.GONE);
						txt.setVisibility(View.GONE);
						bar.setVisibility(View.VISIBLE);
						new asyncTask().execute("3");			// sms 정보를 추가로 얻는다.
					}
				});
				list_sms.addFooterView(smsfooter);

			}
			list_sms.setAdapter(smsAdapter);

			layout_bottom.addView(layout);
		}
	}

	private void addSMS() {
		if (smsfooter != null) {
			// The check treats a full page as 5 messages. After page 2, a list of 10 keeps the
			// footer and a list of 8 removes it.
			if (SHVar.get().BroadSMS.size() >= smsPage * 5) {   //아직 추가될 sms가 있다.
				ImageView img = (ImageView) smsfooter.findViewById(R.id.img_plus);
				TextView txt = (TextView) smsfooter.findViewById(R.id.txt_5);
				ProgressBar bar = (ProgressBar) smsfooter.findViewById(R.id.bar_1);

				img.setVisibility(View.VISIBLE);
				txt.setVisibility(View.VISIBLE);
				bar.setVisibility(View.GONE);
			} else {
				list_sms.removeFooterView(smsfooter);
			}
		}

		// Reached only through message 21, which follows a footer tap, so smsAdapter has already
		// been built.
		smsAdapter.notifyDataSetChanged();

	}

	// 구매
	private void makeBuy() {
		// Replaces the bottom area with the reservation form. The top area shrinks to 140dp, or to
		// 110dp when isScreenBig is false; at density 2.0, for example, 140dp becomes 280px.
		layout_bottom.removeAllViews();

		int dip = 140;
		if (!SHVar.get().isScreenBig) {
			dip = 110;
		}
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				dip, getResources().getDisplayMetrics());

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px);
		layout_top.setLayoutParams(params);

		LinearLayout layout = (LinearLayout)mInflater.inflate(R.layout.analhome_account, null);
		layout_bottom.addView(layout);

		edit_1 = (EditText)layout.findViewById(R.id.edit_1);
		edit_2 = (EditText)layout.findViewById(R.id.edit_2);
		edit_3 = (EditText)layout.findViewById(R.id.edit_3);

		ImageButton btn = (ImageButton)layout.findViewById(R.id.btn_reserve);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoading(1);

				// The three fields are joined without separators, for example "12", "34" and "56"
				// give "123456", and sent with command 4. Its result returns as message 5.
				phoneNum = "";
				phoneNum += edit_1.getText().toString();
				phoneNum += edit_2.getText().toString();
				phoneNum += edit_3.getText().toString();

				new asyncTask().execute("4", phoneNum);
			}
		});

	}

	private void resultReserve(String res) {
		hideLoading();

		showPopup(res);
	}

	private void showActivityForResult(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		startActivityForResult(intent, REQ_LOGIN);
	}


	/** 방송 실행 **/
	private void showLiveActivity(Class<?> cls) {
		// The live screen receives the site analyst id and the type "newstart".
		Intent intent = new Intent(this, cls);
		intent.putExtra("type", "newstart");
		intent.putExtra("anal_id", bdata.site_anal_id);
		startActivity(intent);
	}

	// 방송 준비
	private void makeLive() {
		// Shows a blocking spinner while command 10 calls the live API. Success posts message 3
		// (playLive); failure posts message 40.
		showLoading(0);
		task = new asyncTask();
		task.execute("10");
	}


	// 방송 플레이
	private void playLive() {
		hideLoading();

		// Without Wi-Fi, playback depends on the saved mobile-data setting; when that is off,
		// Popup1 is shown instead.
		if (!SHVar.chk_WIFI()) {
			if (!SHPre.get3G()) {
				showPopup();
				return;
			}
		}

		// A non-empty liveData.anal_id is taken as usable live data; the fields are then
		// overwritten with this broadcast's values.
		if (SHVar.get().liveData.anal_id != null
				&& SHVar.get().liveData.anal_id.length() != 0) {
			boolean bcost;
			// playType 2 opens the live screen directly; type 3 opens it only when SHPre reports
			// this room as charged for the analyst.
			if (playType == 2) {
				bcost = true;
			} else {
				bcost = false;
			}
			SHVar.get().liveData.roomnum = bdata.room_num;
			SHVar.get().liveData.isCost = bdata.is_cost;
			SHVar.get().liveData.anal_id = bdata.anal_id;
			SHVar.get().liveData.anal_nick = bdata.anal_nick;

			if (bcost) {
				showLiveActivity(AirOpenView.class);
			} else {
				if (SHPre.getChargedAnal(this, bdata.site_anal_id, bdata.room_num)) {
					showLiveActivity(AirOpenView.class);
				} else {
					showPopup(getResources().getString(R.string.no_member));
				}
			}
		} else {
			//방송 정보를 얻는 실패함
			showPopup(getResources().getString(R.string.fail_live_info));
		}
	}

	// VOD 플레이
	private void playVod() {
		if (!SHVar.chk_WIFI()) {
			if (!SHPre.get3G()) {
				showPopup();
				return;
			}
		}

		DLog.i("link", "position : "+vodPos);
		// vodPos must be a valid index into VodList. The corp value picks the folder: "jusik1"
		// gives live_j1, "money1" gives live_m1, and anything else gives live.
		String room_num = bdata.VodList.get(vodPos).room_num;	
		String corp = bdata.VodList.get(vodPos).corp;
		String folder_name = "live";

		if (corp.equals("jusik1")) {
			folder_name = "live_j1";
		} else if (corp.equals("money1")) {
			folder_name = "live_m1";
		}

		// The URL points at an HLS playlist.m3u8 on port 1935, under the folder, anal_id, room_num
		// and android path parts.
		String sVodUrl = SHVar.get().vodServer+":1935/vod/_definst_/mp4:vod/"+folder_name+"/"+bdata.VodList.get(vodPos).anal_id+"/"+room_num+"/android/"+bdata.VodList.get(vodPos).anal_id+".mp4/playlist.m3u8";
		DLog.i("link", "room_num : "+room_num+" / vod : "+sVodUrl);

		Uri uri = Uri.parse(sVodUrl);

		boolean bcost = false;
		// playType 4 plays straight away. Type 5 first checks a charge record keyed by corp_code +
		// anal_id + room_num; for example, "A", "B" and "C" give "ABC".
		if (playType == 4) {
			bcost = true;
		} else {
			bcost = false;
		}

		if (bcost) {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "video/*");
			startActivity(intent);		
		} else {
			String room_num2 = bdata.VodList.get(vodPos).corp_code + bdata.VodList.get(vodPos).anal_id + bdata.VodList.get(vodPos).room_num;
			DLog.i("play vod", "anal_id : " + bdata.anal_id + " --- site_anal_id : " + bdata.site_anal_id);
			if (SHPre.getChargedAnal(this, bdata.site_anal_id, room_num2)) {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setDataAndType(uri, "video/*");
				startActivity(intent);
			} else {
				showPopup(getResources().getString(R.string.no_member));
			}
		}
	}


	//로딩 보여주기
	private void showLoading(int type) {
		// Any open dialog is closed first, so only one spinner exists. setCancelable(false) keeps
		// it up until hideLoading runs.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog.cancel();
			mProgressDialog = null;
		}

		mProgressDialog = new ProgressDialog(this);
		switch (type) {
		case 0:
			mProgressDialog.setMessage("방송정보 로딩 중..");
			break;
		case 1:
			mProgressDialog.setMessage("상담 신청 중..");
			break;
		}
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	//로딩 지우기
	private void hideLoading() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private void showPopup(String msg) {
		// Messages are shown in the Popup2 activity rather than in a dialog.
		Intent intent = new Intent(this, Popup2.class);
		intent.putExtra("msg", msg);
		startActivity(intent);
	}


	private void showPopup() {
		// Popup1 is started for a result with REQ_LOGIN, so a RESULT_OK from it reaches the same
		// resume-play branch that a login does.
		showActivityForResult(Popup1.class);
	}

	/**
	 * Runs the background command chosen by the first argument and answers with a handler message.
	 * Command 1 refreshes VOD, open and price data (message 10); 2 loads the first SMS page (20);
	 * 3 loads the next page (21). Command 4 sends a consultation request with num[1] as the phone
	 * number (5, carrying the result); 10 calls the live API (3 on result 0, else 40). A missing
	 * or unknown command does nothing.
	 */
	class asyncTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... num) {
			int len = num.length;
			// Keeps room_num without its first character and its last 14 characters; for example,
			// a 20-character room_num yields characters 1 to 5. room_num needs at least 15
			// characters, or substring throws.
			anal_id = bdata.room_num.substring(1, bdata.room_num.length()-14);

			if (len > 0) {
				switch (Integer.valueOf(num[0])) {
				case 1:
					DLog.i("getList", bdata.site_anal_id+" / "+bdata.anal_id);
					SHPro.getAirBroadVodList(bdata.site_anal_id, bdata.anal_id);
					SHPro.getAirBroadOpenList(bdata.site_anal_id, bdata.anal_id);
					SHPro.getAnalPrice(bdata.site_anal_id);
					mainHandler.sendEmptyMessage(10);
					break;

				case 2:
					SHPro.getAirBroadSMSList(bdata.site_anal_id, smsPage);
					mainHandler.sendEmptyMessage(20);
					break;

				case 3:
					// smsPage is incremented here, on the background thread, before the fetch.
					smsPage++;
					SHPro.getAirBroadSMSList(bdata.site_anal_id, smsPage);
					mainHandler.sendEmptyMessage(21);
					break;

				case 4:
					String res = SHPro.putAdvice(bdata.anal_nick, num[1]);
					Message msg = mainHandler.obtainMessage();
					msg.what = 5;
					msg.obj = res;
					mainHandler.sendMessage(msg);
					break;

				case 10:
					int roomNumLength = bdata.room_num.length();
					// Passes the trimmed id, the nick, the first character of room_num, the full
					// room_num and the user's account id and nickname. A return of 0 counts as
					// success.
					if (SHPro.getLiveTotalApi(bdata.room_num.substring(1, roomNumLength-14), bdata.anal_nick, bdata.room_num.substring(0,1), bdata.room_num, 
							SHVar.get().myData.accnt_id, SHVar.get().myData.nickname) == 0) {
						mainHandler.sendEmptyMessage(3);
					} else {
						mainHandler.sendEmptyMessage(40);
					}
					break;
				}
			}

			return null;
		}
		

		@Override
		protected void onProgressUpdate(String... values) {
		}


		@Override
		protected void onPostExecute(String result) {
			// Runs on every task, including ones not stored in task; only the task kept in task
			// clears it, so a running makeLive task stays cancellable.
			if (task == this) {
				task = null;
			}
		}
	}


}
