/*
 * Shows a web page in a WebView whose start address depends on the intent extra recode. A value of
 * 1 takes SHVar's joinUrl; any other value, including a missing extra, keeps the built-in default
 * site. WebClient keeps navigation inside the view except market links, which go to an ACTION_VIEW
 * intent, and the chrome client turns page alerts into native dialogs. inputAuthNumber reaches the
 * page through the static webview field, so onCreate must have run first.
 */
package com.drarenor.smarton;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drarenor.common.DLog;
import com.drarenor.common.SHVar;

public class webview extends Activity {
    
	private final Handler handler = new Handler();
	

	private String	mStringHead;
	private EditText mEditText;
	private TextView mTextView;
	private Button	mButton;
	
	/**
	 * Static so inputAuthNumber can reach it without an activity instance; each onCreate
	 * overwrites it with the newest screen's view.
	 */
	public static WebView	webview;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        
        
        
        Intent intent = new Intent(getIntent());
    	int requestId = intent.getIntExtra("recode", 0);
    	
    	String site_url = "http://m.site.example";
    	if(requestId==1)
    	{
    		site_url = SHVar.get().joinUrl;
		}
    	
    	DLog.d("site_url", "site_url : " + site_url);
        
        webview = (WebView)findViewById(R.id.webView);
        webview.setWebViewClient(new WebClient());
        WebSettings webSettings = webview.getSettings();
        // JavaScript must be on for the javascript: call in inputAuthNumber and for page alerts to
        // reach onJsAlert.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true); 
        webview.loadUrl(site_url);
        
        webview.getSettings().setJavaScriptEnabled(true);
        
        webview.setOverScrollMode(View.OVER_SCROLL_NEVER);
        
        final Activity activity = this;
        webview.setWebChromeClient(new WebChromeClient(){

            @Override
            public boolean onJsAlert(WebView webView, String url, final String message, final JsResult result) {
                // The dialog cannot be cancelled, so the page's alert returns only once OK calls
                // result.confirm; returning true tells the WebView the app shows the alert itself.
                new AlertDialog.Builder(activity)
                        .setTitle("알림")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            };
        });
        
        
        
    }
	
	public static void inputAuthNumber(String number)
	{
        // A null number is only logged. Otherwise backslashes are doubled before quotes are
        // escaped, so 12'3 reaches the page as test_android('12\'3') without the added backslash
        // being doubled again.
        DLog.d("inputAuthNumber", number);
        
		// escape for use inside a single-quoted JavaScript string
		if(number != null)
			webview.loadUrl("javascript:test_android('"+number.replace("\\", "\\\\").replace("'", "\\'")+"')");
	}
			
	class WebClient extends WebViewClient{

		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{

			
			// Links under the mobile path and all other non-market URLs are loaded into the same
			// view by hand; returning true at the end means the WebView never loads a URL on its
			// own.
			if(url.contains("m.site.example/mobile/"))
			{
				view.loadUrl(url);
			}
			else if (url.contains("market://")) 
			{

				
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					// When no app can open the market link, the exception is printed and the
					// current page stays.
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
			else
			{
				view.loadUrl(url);
			}
			return true;
		}
		
		
	}
}
