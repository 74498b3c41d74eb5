package com.drarenor.smarton;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.drarenor.common.DLog;
import com.drarenor.common.RecycleUtils;
import com.drarenor.common.SHPre;
import com.drarenor.common.TabMenu;

import java.net.URISyntaxException;

public class RoboMarketActivity extends TabMenu {
	private WebView mWebview;
	private Handler mHandler;
	private boolean mFlag = false;
	private int alertType = 0;
	private boolean back_flag = false;
	private boolean ssl_security_pass = false;
	
	/**
	 * Only alertType 0 has actions: positive recycles the window's views and finishes, and
	 * negative does nothing.
	 */
	DialogInterface.OnClickListener alertClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if( which == DialogInterface.BUTTON_POSITIVE ) {
				if(alertType == 0) {
					RecycleUtils.recursiveRecycle(getWindow().getDecorView());
					finish();
				}
			}
			else if( which == DialogInterface.BUTTON_NEGATIVE ) {
				if(alertType == 0) {
					;
				}
			}
		}
	};
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_robomarket);
        // Tab setup from TabMenu runs right after setContentView so that the tab views exist.
        setTop(SHPre.getTabCnt());
        setTabMenu();
        
        LinearLayout.LayoutParams rparam = new LinearLayout.LayoutParams( 
  			  LinearLayout.LayoutParams.FILL_PARENT, 
  			  LinearLayout.LayoutParams.FILL_PARENT ); 
        
        mWebview = (WebView)findViewById(R.id.robomarket_webview);
        mWebview.setLayoutParams(rparam);
        mWebview.setWebViewClient(new WebClient());
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        
        mWebview.loadUrl("https://beta2.stockbroker.example/jsp/nkm/mobile/robo/RoBoMarket.jsp?from=002");
        
        // Message 0 clears mFlag.
        mHandler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
        		if( msg.what == 0 ) {
        			mFlag = false;
        		}
    		}
    	};
		SHPre.setTabClicked(getApplicationContext(), false);
	}
	
	private boolean checkUrlScheme(String strUrl) {
		if( strUrl.contains("://") && strUrl.indexOf("http") != 0 )
			return true;
		
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// back_flag holds canGoBack from the last onPageFinished and is cleared after one goBack.
		// A second press before the next page finishes therefore goes to pop_exit.
		if( back_flag ) {
			mWebview.goBack();
			back_flag = false;
		}
		else {
			pop_exit( findViewById(R.id.activity_frame) );
		}
	}
	
	/**
	 * nType picks the button set: 0 gives one plain button, 1 gives one button that cannot be
	 * cancelled, and 2 gives two buttons routed through alertClick. Only type 0 is mapped, to a
	 * two-button exit prompt; any other type leaves nType 0 and the message null.
	 */
	private void alertDlg(int type) {
		String pop_text= null, pbtn_text = null, nbtn_text = null;
		int nType = 0;
		alertType = type;		
		
		if(alertType == 0) {
			pop_text = "종료 하시겠습니까?";
			pbtn_text = "확인";	
			nbtn_text = "취소";
			nType = 2;
		}
		
		if( nType == 0 ) {
			new AlertDialog.Builder(RoboMarketActivity.this).setTitle(null)
			.setMessage(pop_text)
			.setPositiveButton(pbtn_text, null).show();
		}
		else if( nType == 1 ) {
			new AlertDialog.Builder(RoboMarketActivity.this).setTitle(null)
			.setMessage(pop_text)
			.setPositiveButton(pbtn_text, alertClick)
			.setCancelable(false)
			.show();
		}
		else if( nType == 2 ) {
			new AlertDialog.Builder(RoboMarketActivity.this).setTitle(null)
			.setMessage(pop_text)
			.setPositiveButton(pbtn_text, alertClick)
			.setNegativeButton(nbtn_text, alertClick)
			.show();
		}
	}
	
	class WebClient extends WebViewClient {
		@Override
	 	public boolean shouldOverrideUrlLoading(WebView view, String url) {
			DLog.d("robomarket", "url : " + url);
			if (url != null && url.startsWith("intent://")) {
				try {
					// Clearing the component and selector makes the parsed intent resolve by its
					// action, data and package instead of naming a target class.
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					// When the intent's package has no launch intent on the device, the user is
					// sent to that package's store page instead.
					Intent existPackage = getPackageManager().getLaunchIntentForPackage(intent.getPackage());
					if (existPackage != null) {
						startActivity(intent);
					} else {
						Intent marketIntent = new Intent(Intent.ACTION_VIEW);
						marketIntent.setData(Uri.parse("market://details?id="+intent.getPackage()));
						startActivity(marketIntent);
					}
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return true;
				}
			} else if (url != null && url.startsWith("market://")) {
				try {
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					if (intent != null) {
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						startActivity(intent);
					}
					return true;
				} catch (URISyntaxException e) {
					e.printStackTrace();
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					return true;
				}
			} else if (url != null && checkUrlScheme(url)) {
				Intent i = new Intent(Intent.ACTION_VIEW);
	            i.setData(Uri.parse(url));
	            try {
	            	startActivity(i);
	            } catch (ActivityNotFoundException e) {
	            	e.printStackTrace();
	            }
	            return true;
			}

			// Plain links load in this same view.
			view.loadUrl(url);
	        return false;
	    }
		
		@SuppressLint("NewApi")
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Set here so back_flag reflects the history once the page has completed.
			back_flag = mWebview.canGoBack();
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError e) {
		}
	}
}
