/*
 * Shows a swipeable gallery of free live broadcasts and sends the user to a broadcast, a host's
 * home or a payment or sign-up step. onResume starts an AsyncTask that fills the shared
 * SHVar.get().AirOpenFree list off the UI thread. When the task finishes it posts code 1 to
 * mainHandler, which builds the gallery and its row of number labels. The adapter is given the
 * same handler, and the handler's other codes read entries from that shared list by index. The
 * static is_create flag decides whether a resume rebuilds the screen, and SHVar.get().curOpen
 * keeps the selected position across rebuilds.
 */
package com.drarenor.smarton;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarenor.adapter.AirOpenAdapter;
import com.drarenor.common.DLog;
import com.drarenor.common.RecycleUtils;
import com.drarenor.common.SHPre;
import com.drarenor.common.SHPro;
import com.drarenor.common.SHVar;
import com.drarenor.common.TabMenu;
import com.drarenor.data.BroadData;
import com.drarenor.gallery.AirOpenGallery;

import java.util.ArrayList;

public class AirOpenActivity extends TabMenu 
{
	private final String LOG_TAG = "[AirOpenActivity]"; 
    /**
     * Static, so it is shared by every instance; onDestroy clears it so the next instance reloads
     * the list.
     */
    public static boolean is_create;
    /**
     * Static reference to the most recent instance, set again in both onCreate and onResume.
     */
    public static Context mContext;
	private ProgressBar loading;
	
	/**
	 * Used as the request code when LoginActivity is started for a result.
	 */
	public final int REQ_LOGIN = 0;
	/**
	 * Used as the request code when Popup1 is started for a result.
	 */
	public final int REQ_3G = 0;
	/**
	 * Remembered by alertDlg so that alertClick can tell which dialog its button belongs to.
	 */
	int alertType = 0;
	
	LayoutInflater mInflater = null;
	AirOpenGallery gallery = null;
	AirOpenAdapter galleryAdapter = null;
	/**
	 * One label per broadcast, in list order. setGalleryInfo recolours these labels by index.
	 */
	ArrayList<TextView> arrGalleryNum = new ArrayList<TextView>();
	FrameLayout layout_gallery;
	LinearLayout layout_txt_galnum;
	
	
	/**
	 * These fields are filled from the launching intent's extras. They default to the empty
	 * string, so onCreate can test "" instead of null.
	 */
	String mw_action = "";
	String mw_anal_id = "";
	String mw_room_num = "";
	/**
	 * Written by case 2 just before showActivity(AirOpenView.class), which sends this value as the
	 * "anal_id" extra.
	 */
	String site_anal_id = "";
	
	
    /**
     * Codes received here: 1 means the list has been loaded, 2 opens a free live broadcast, 3
     * opens the host's home, 4 shows the ad popups, and 5 handles payment or a sign-up call. Cases
     * 2, 3 and 5 read SHVar.get().AirOpenFree at index msg.arg1, and each checks that index
     * first.
     */
    private Handler mainHandler = new Handler()
	{
		@Override
		public void handleMessage(final Message msg)
		{
			switch (msg.what)
			{
				case 5 :
				{
					String broad_id;
					String m_serviceType = "live";
					
					// The list can be replaced by a reload while an index is already queued. An
					// out-of-range index shows a notice and forces a refetch instead of failing in
					// get.
					if (SHVar.get().AirOpenFree.size() <= msg.arg1)
					{
						showPopup("방송 정보가 잘못되어 새로고침 합니다.");
						AirOpenActivity.is_create = false;
						onResume();
						break;
					}
					
					broad_id = SHVar.get().AirOpenFree.get(msg.arg1).anal_id;
					
					// Picks the path segment for the payment URL. For example, service_type "e" or
					// "E" gives "academy", and any unlisted code keeps "live".
					if ("E".equalsIgnoreCase(SHVar.get().AirOpenFree.get(msg.arg1).service_type))
					{
						m_serviceType = "academy";
					}
					else if ("F".equalsIgnoreCase(SHVar.get().AirOpenFree.get(msg.arg1).service_type))
					{
						m_serviceType = "derivative";
					}
					else if ("S".equalsIgnoreCase(SHVar.get().AirOpenFree.get(msg.arg1).service_type))
					{
						m_serviceType = "smartplus";
					}
					
					
					// Any play site other than X1 or YS gets only a call dialog. The X1 and YS
					// sites go through login and payment.
					if (!("X1".equals(SHPre.getPlaySite())) && !("YS".equals(SHPre.getPlaySite())))
					{
						//콜센터
						AlertDialog.Builder builder = new AlertDialog.Builder(AirOpenActivity.this);     
					    builder.setPositiveButton("전화 연결", new android.content.DialogInterface.OnClickListener()
					    {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The J1 site calls one number and every other site in this branch
                                // calls a second one. ACTION_CALL dials straight away and needs
                                // the call-phone permission.
                                if ("J1".equals(SHPre.getPlaySite()))
                                {
                                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:0000-0001")));
                                }
                                else
                                {
                                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:0000-0002")));
                                }
                                
                            }
					    });
                        builder.setNegativeButton("취소", null);
					    builder.setMessage("회원가입 문의전화를 하시겠습니까?");
					    builder.show();
					}
					else
					{
						if (SHVar.get().bLogin)
						{
    						// For corp_cd "X", a payment page is opened in the browser at site
    						// URL/service type/expert.x1 with the broadcast id. The parm and url
    						// strings are built but not passed on.
    						if ("X".equals(SHVar.get().myData.corp_cd))
    						{
    							String parm = "";
    							parm += "&corp=emoney";
    							parm += "&analId=" + broad_id;
    							parm += "&serviceType=L";
    							parm += "&route=JUON";
    							parm += "&accntId=" + SHVar.get().myData.accnt_id;
    							parm += "&callbackurl=jusikon://";
    							
    							String url = SHVar.get().payUrl + parm;
    							
    							String full_url = String.format("%s/%s/expert.x1?action=payment&anal_id=%s", SHVar.get().m_siteUrl, m_serviceType, broad_id);
    							DLog.d(LOG_TAG, "go pay : " +  full_url);
    							
    							Uri u = Uri.parse(full_url);
    							
    				            Intent intent = new Intent(Intent.ACTION_VIEW, u);
    				            // The browser's application-id extra tags the page, so later loads
    				            // with the same id can reuse the same browser window.
    				            intent.putExtra("com.android.browser.application_id", "jusikon_pay");
    				            startActivity(intent);
    						}
    						else 
    						{
    							AlertDialog.Builder builder = new AlertDialog.Builder(AirOpenActivity.this);     
    						    builder.setPositiveButton("전화 연결", new android.content.DialogInterface.OnClickListener()
    						    {
    	                            @Override
    	                            public void onClick(DialogInterface dialog, int which)
    	                            {
    	                                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:00-0000-0003")));
    	                            }
    						    });
    	                        builder.setNegativeButton("취소", null);
    						    builder.setMessage("회원가입 문의전화를 하시겠습니까?");
    						    builder.show();
    						}
						}
						else
						{
							// A user who is not logged in is sent to LoginActivity. This does not
							// pick up the payment step afterwards, because onActivityResult only
							// logs.
							showActivityForResult(LoginActivity.class);
						}

					}
					
					break;
				}
				case 2 :
				{
					// With no Wi-Fi and mobile data not allowed in preferences, Popup1 is shown
					// and nothing is opened.
					if (!SHVar.chk_WIFI() && !(SHPre.get3G()))
					{
						showPopup();
						break;
					}

					if (SHVar.get().AirOpenFree.size() <= msg.arg1)
					{
						showPopup("방송 정보가 잘못되어 새로고침 합니다.");
						// onResume is called directly here to force a reload. It only refetches
						// when is_create is false, so the flag is cleared first.
						AirOpenActivity.is_create = false;
						onResume();
						break;
					}
					
					BroadData bd = SHVar.get().AirOpenFree.get(msg.arg1);
					// room_num holds a one-character service type, then the operator info, then a
					// 14-character tail. For example, a 20-character value gives 5 characters of
					// operator info from index 1 to 5. A value shorter than 15 characters makes
					// substring throw.
					String oper_info = bd.room_num.substring(1, (bd.room_num.length()) - 14);
					String serviceType = bd.room_num.substring(0, 1);
					
					// Any non-zero result from the live-info call counts as failure, and in that
					// case the shared liveData is left unchanged.
					if (SHPro.getLiveTotalApi(oper_info, bd.anal_nick, serviceType, bd.room_num, SHVar.get().myData.accnt_id, SHVar.get().myData.nickname) != 0)
					{
						showPopup(getResources().getString(R.string.fail_live_info));
						break;
					}
					
					// liveData is shared state that the opened broadcast screen reads, so it has
					// to be filled before showActivity runs.
					SHVar.get().liveData.roomnum = bd.room_num;
					SHVar.get().liveData.isCost = bd.is_cost;
					SHVar.get().liveData.anal_id = bd.anal_id;
					SHVar.get().liveData.anal_nick = bd.anal_nick;
					
					// The screen opens only when the entry has a non-empty anal_id. site_anal_id
					// must be assigned before showActivity, which reads the field.
					if (SHVar.get().liveData.anal_id != null && SHVar.get().liveData.anal_id.length() != 0)
					{
						SHVar.get().liveData.bFree = true;
						site_anal_id = SHVar.get().AirOpenFree.get(msg.arg1).site_anal_id;
						showActivity(AirOpenView.class);
					}
					else
					{
						showPopup(getResources().getString(R.string.fail_live_info));
					}
					break;
				}
				case 3 :
				{
					if (SHVar.get().AirOpenFree.size() <= msg.arg1)
					{
						showPopup("방송 정보가 잘못되어 새로고침 합니다.");
						AirOpenActivity.is_create = false;
						onResume();
						break;
					}
					// The range check above protects showHomeActivity, which indexes the list
					// without checking.
					showHomeActivity(AnalHomeView.class, msg.arg1);
					break;
				}
				case 1 :
					// A failure while building the gallery is only printed. The spinner is still
					// hidden and the tab flag is still reset, so the screen never stays stuck
					// loading.
					try {
						createGallay();
					} catch (Exception e) {
						e.printStackTrace();
					}
					loading.setVisibility(View.GONE);
					
					SHPre.setTabClicked(getApplicationContext(), false);
					break;
				case 4 :
					if (SHVar.get().AdDataList.size() > 0)
					{
						// One PopupAD is started per ad entry, and each gets its index as the
						// "cnt" extra. With three ads, three popup activities are stacked.
						for (int i = 0 ; i < SHVar.get().AdDataList.size() ; i++)
						{
							DLog.d("AdDataList", "AdDataList : " + SHVar.get().AdDataList.size());
							showActivity(PopupAD.class, i);
						}
					}
					break;
			}
		}
	};
    
	@Override 
    protected void onDestroy()
	{
		DLog.i("AirOpenActivity", "★ onDestroy");
    	
    	super.onDestroy();
    	
    	// Resetting the static flag after destruction lets a new instance's first onResume rebuild
    	// the screen.
    	is_create = false;
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DLog.d("Activity", " =============== AirOpenActivety onCreate!!!!!!!!!! ===============");
        
        // Config URLs are set before any layout work. The fetch started from onResume and the
        // payment URL in case 5 both depend on shared SHVar state.
        SHVar.get().setConfigUrl(this);
        
        setContentView(R.layout.airopenactivity);
        setTop(SHPre.getTabCnt());
        setTabMenu();
        
        AirOpenActivity.mContext = this;
        SHVar.get().nowContext = this;
    	
    	// The onCreate check only warns through Popup1 and goes on. The list is still loaded in
    	// onResume.
    	if (SHVar.chk_WIFI() == false && !(SHPre.get3G()))
    	{
    		showPopup();
    	}
    	
    	mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	
    	loading = (ProgressBar)findViewById(R.id.loading);
    	
    	Intent intent = getIntent();
    	if (intent.getStringExtra("action") != null)
    	{
    		mw_action = intent.getStringExtra("action");
    	}
    	
    	if (intent.getStringExtra("anal_id") != null)
    	{
    		mw_anal_id = intent.getStringExtra("anal_id");
    	}
    	
    	if (intent.getStringExtra("room_num") != null)
    	{
    		mw_room_num = intent.getStringExtra("room_num");
    	}
    	
    	// A deep link with an anal_id goes straight to the host's home. Its anal_id is sent as
    	// "broadid", while action and room_num keep their names.
    	if (!"".equals(mw_anal_id))
    	{
    		go_analHome(mw_action, mw_anal_id, mw_room_num);
    	}
    }
    
    private void go_analHome(String act, String broadid, String room_num)
    {
    	Intent intent = new Intent (this, AnalHomeView.class); 

    	intent.putExtra("action", act);
    	intent.putExtra("broadid", broadid);
    	intent.putExtra("room_num", room_num);
    	startActivity(intent);
    }

    @Override
	protected void onResume()
	{
    	 super.onResume();
		 DLog.d("Activity", " =============== AirOpenActivety onResume!!!!!!!!!! ===============");
		 
		 // Each pass flips the flag, so resumes with nothing else changing alternate between
		 // rebuilding and skipping. The handler clears the flag before calling onResume to force a
		 // rebuild.
		 if (AirOpenActivity.is_create == false)
		 {
			 DLog.d("log", " FALSE  yong ===============");
			 AirOpenActivity.is_create = true;

			 // The old gallery and label containers are emptied before setContentView replaces the
			 // layout. The fields still point at the old views until createGallay finds the new
			 // ones.
			 if (layout_gallery != null)
			 {
				 layout_gallery.removeAllViews();
			 }
			 
			 if (layout_txt_galnum != null)
			 {
				 layout_txt_galnum.removeAllViews();
			 }

			 setContentView(R.layout.airopenactivity);
			 setTop(SHPre.getTabCnt());
			 setTabMenu();
			 
			 AirOpenActivity.mContext = this;
			 SHVar.get().nowContext = this;
			 
			 mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		     // The spinner is looked up again because setContentView created a new view tree.
		     loading = (ProgressBar)findViewById(R.id.loading);
	    		 
		     // The argument 0 matters only as a count: doInBackground fetches only when at least
		     // one parameter is passed.
		     new asyncTask().execute(0);
		 }
		 else
		 {
			 DLog.d("log", " TRUE  yong ===============");
			 AirOpenActivity.is_create = false;
		 }
	}

	@Override
	protected void onPause()
	{
		DLog.i("AirOpenActivity onPause", "★");
         
		super.onPause();
	}
    
	@Override
	public void onBackPressed()
	{
		pop_exit(findViewById(R.id.activity_frame));
	}

	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
		DLog.d("[air open]", "result : " + requestCode);
    }

    private void showActivityForResult(final Class<?> toActivityClass)
    {
    	Intent intent = new Intent(this, toActivityClass);
    	startActivityForResult(intent, REQ_LOGIN);
    }
	
	/**
	 * Returns a javascript: URL that builds a hidden POST form to payUrl, with the broadcast id
	 * and the account id as fields, then submits it and removes it. Values are joined in quotes as
	 * given, without escaping.
	 */
	public String makePostUrl(String anal_id)
	{
		return "javascript:var to = " + "'" + SHVar.get().payUrl + "';" + 
			"var p = " + "{corp:'emoney', analId:'" + anal_id + "', serviceType:'L'" + ", route:'JUON', accntId:'" + SHVar.get().myData.accnt_id + "', callbackurl:'jusikon://'}" + ";"
			+ "var sendForm = document.createElement('form');"
			+ "sendForm.method='post' ;"
			+ "sendForm.action = to;"
			+ "for (var k in p) {"
			+ "var inputElement = document.createElement('input') ;"
			+ "inputElement.setAttribute('type', 'hidden');"
			+ "inputElement.setAttribute('name', k) ;"
			+ "inputElement.setAttribute('value', p[k]);"
			+ "sendForm.appendChild(inputElement) ;"
			+ "}"
			+ "document.body.appendChild(sendForm) ;"
			+ "sendForm.submit() ;"
			+ "document.body.removeChild(sendForm) ;";
	}
	
    private void showActivity(final Class<?> toActivityClass, final int inCnt)
    {
    	Intent intent = new Intent(this, toActivityClass);
    	intent.putExtra("cnt", inCnt);
    	startActivity(intent);
    }
    
    private void createGallay()
    {
    	layout_gallery = (FrameLayout)findViewById(R.id.layout_gallery);
    	layout_txt_galnum = (LinearLayout)findViewById(R.id.layout_txt_galnum);
    	
    	//Empty 처리
		if (SHVar.get().AirOpenFree.size() == 0)
		{
			loading.setVisibility(View.GONE);
			
			TextView txtEmpty = (TextView)findViewById(R.id.txt_empty); 
			txtEmpty.setVisibility(View.VISIBLE);
			
			layout_gallery.setVisibility(View.INVISIBLE);
			layout_txt_galnum.setVisibility(View.INVISIBLE);
			
			ImageView iv_empty = (ImageView)findViewById(R.id.img_empty);
			iv_empty.setVisibility(View.VISIBLE);
			
			ImageView iv_down = (ImageView)findViewById(R.id.img_bottom_back);
			iv_down.setVisibility(View.INVISIBLE);
			return;
		}
		
		// Of the overridden hooks, only onMoveToChild does work: it moves the highlighted number
		// to the child the gallery lands on.
		gallery = new AirOpenGallery(this)
		{
			@Override
			public boolean onSingleTapUp(MotionEvent event)
			{
				return super.onSingleTapUp(event);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				return super.onScroll(e1, e2, distanceX, distanceY);
			}

			@Override
			public boolean onTouchEvent(MotionEvent event)
			{
				return super.onTouchEvent(event);
			}
			
			@Override
			protected void onMoveToChild(int position)
			{
				setGalleryInfo(position);
			}

			@Override
			protected void onUnsettle(View view)
			{
			}

			@Override
			protected void onSettle(View view)
			{
			}

			@Override
			protected void onChildSetup(int position, View view)
			{
			}
		};
		
		Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = disp.getWidth();
		int height = disp.getHeight();
		// The adapter gets the full display size and mainHandler, through which taps on items can
		// reach the handler codes.
		galleryAdapter = new AirOpenAdapter(this, mainHandler, width, height);
		gallery.setAdapter(galleryAdapter);
		layout_gallery.addView(gallery);

		// The list is cleared first so that a rebuild does not keep labels from an earlier list.
		arrGalleryNum.clear();
		LinearLayout view_gap = (LinearLayout)findViewById(R.id.view_galnum_gap); 
		// The gap above the numbers is half an adapter row high. For example, a rowHeight of 300
		// gives a 150-pixel spacer.
		int h = galleryAdapter.rowHeight / 2;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h);
		view_gap.setLayoutParams(lp);
		LinearLayout layout_galnum = (LinearLayout)findViewById(R.id.layout_galnum);
		TextView text;
		for (int i = 0 ; i < SHVar.get().AirOpenFree.size() ; i++)
		{
			text = (TextView)mInflater.inflate(R.layout.airopen_gallery_num, null);
			text.setText(" " + Integer.toString(i + 1) + " ");
			layout_galnum.addView(text);
			arrGalleryNum.add(text);
		}

		// setGalleryInfo clamps and stores curOpen before setSelection reads it. A stored position
		// of 5 with 3 broadcasts becomes 0 for both the labels and the gallery.
		setGalleryInfo(SHVar.get().curOpen);
		layout_txt_galnum.setVisibility(View.VISIBLE);
		gallery.setSelection(SHVar.get().curOpen);
		
		loading.setVisibility(View.GONE);
    }
    
    
    private void setGalleryInfo(int position)
    {
    	// A position past the end falls back to the first item, for example after a reload returns
    	// fewer broadcasts.
    	if (SHVar.get().AirOpenFree.size() <= position)
    	{
    		position = 0;
    	}
    	
    	
        for (int i=0, cnt = arrGalleryNum.size(); i<cnt; i++)
        {
            TextView text = arrGalleryNum.get(i);
            if (text == null) continue;
            if (i == position)
            {
            	// The selected number is drawn white and all the others in the muted colour. Null
            	// entries in the label list are skipped.
            	text.setTextColor(Color.parseColor("#FFFFFF"));
            }
            else
            {
            	text.setTextColor(Color.parseColor("#7c7dae"));
            }
        }

        // The position is saved in shared state so that the next rebuild reopens the same item.
        SHVar.get().curOpen = position;
    }
    
    private void showActivityAndFinish(final Class<?> toActivityClass)
    {
    	Intent intent = new Intent(this, toActivityClass);
    	startActivity(intent);
    	// Bitmaps in the view tree are recycled before finish, and the zero transition ids turn
    	// off the exit animation.
    	RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        finish();
        overridePendingTransition(0, 0);
    }
    
    private void showActivity(final Class<?> toActivityClass)
    {
    	Intent intent = new Intent(this, toActivityClass);
    	intent.putExtra("type", "newstart");
    	intent.putExtra("anal_id", site_anal_id);
    	startActivity(intent);
    }
	
    private void showHomeActivity(final Class<?> toActivityClass, final int inCnt)
    {
    	Intent intent = new Intent(this, toActivityClass);
    	// The entry's site_anal_id is sent as "broadid". The caller must check the index first.
    	intent.putExtra("broadid", SHVar.get().AirOpenFree.get(inCnt).site_anal_id);
    	startActivity(intent);
    }
    
    private void showPopup(final String msg)
	{
    	Intent intent = new Intent(this, Popup2.class);
    	intent.putExtra("msg", msg);
    	startActivity(intent);
	}
    
    private void showPopup()
	{
    	Intent intent = new Intent(this, Popup1.class);
    	startActivityForResult(intent, REQ_3G);
	}
    
    /**
     * Only type 0 sets up text, and it gives a two-button dialog whose buttons both go to
     * alertClick. Any other type leaves dlgType at 0 and shows a plain dialog with no message or
     * button text.
     */
    private void alertDlg(final int inType)
    {
    	alertType = inType;
    	
    	String strMsg = null;
		String strBtnOK = null;
		String strBtnCanceld = null;
    	
    	int dlgType = 0;
		
		if (alertType == 0)
		{
			dlgType = 2;
			strMsg = "종료 하시겠습니까?";
			strBtnOK = "확인";
			strBtnCanceld = "취소";
		}
    	
		if (dlgType == 0)
		{
			new AlertDialog.Builder(this).
			setTitle(null).
			setMessage(strMsg).
			setPositiveButton(strBtnOK, null).
			show();
		}
		else if (dlgType == 1)
		{
			new AlertDialog.Builder(this).
			setTitle(null).
			setMessage(strMsg).
			setPositiveButton(strBtnOK, alertClick).
			setCancelable(false).
			show();
		}
		else if (dlgType == 2)
		{
			new AlertDialog.Builder(this).
			setTitle(null).
			setMessage(strMsg).
			setPositiveButton(strBtnOK, alertClick).
			setNegativeButton(strBtnCanceld, alertClick).
			show();
		}
    }

    //팝업버튼
 	DialogInterface.OnClickListener alertClick = new DialogInterface.OnClickListener()
 	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Only the positive button for type 0 does anything: it recycles the view tree and
			// finishes the activity. The negative button just closes the dialog.
			if (which == DialogInterface.BUTTON_POSITIVE)
			{
				if (alertType == 0)
				{
					RecycleUtils.recursiveRecycle(getWindow().getDecorView());
					finish();
				}
			}
			else if (which == DialogInterface.BUTTON_NEGATIVE)
			{
			}
		}
	};
  
	private void refreshActivity()
	{

	}
	

	// 비동기 클래스 구현
	class asyncTask extends AsyncTask<Integer, String, String>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params)
		{
			if (params.length > 0)
			{
				try
				{
					SHPro.getAirOpenFreeList();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values)
		{

		}

		@Override
		protected void onPostExecute(String strResult)
		{
			// The message is posted so the gallery is built on the UI thread. If the fetch failed,
			// createGallay sees whatever the shared list holds, and an empty list shows the empty
			// view.
			mainHandler.sendEmptyMessage(1);
		}
	}
}
