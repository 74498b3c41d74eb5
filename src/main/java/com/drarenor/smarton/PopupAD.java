/*
 * Shows one ad from the shared SHVar AdDataList as a dimmed, title-less popup, choosing the ad by
 * the "cnt" extra of the starting intent. Three touch listeners drive the screen. The close button
 * clears the images and finishes. The reject text records a do-not-open-today entry and removes
 * the ad from the list. The ad image opens the dialer or a browser, depending on whether the ad
 * carries a phone number, a URL or both. Each of these paths finishes the activity on the first
 * touch event it receives.
 */
package com.drarenor.smarton;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarenor.common.DLog;
import com.drarenor.common.SHPre;
import com.drarenor.common.SHPro;
import com.drarenor.common.SHVar;
import com.drarenor.data.AdData;

public class PopupAD extends Activity {
	ImageView iv_bg, iv_adImg_box, iv_phone_box, iv_close;
	/**
	 * Index into SHVar's AdDataList, read from the "cnt" extra; the reject handler also uses it to
	 * remove that entry.
	 */
	public int cnt = 0;
	ImageView iv;
	/**
	 * Scale factors and scaled phone-area bounds, recomputed on each ad touch when the ad has both
	 * a phone number and a URL.
	 */
	float img_scaleX = 1.0f, img_scaleY = 1.0f, img_sX = 0, img_eX = 0, img_sY = 0, img_eY = 0; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	    WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams(); 
	    // A fresh LayoutParams replaces the window attributes with only the dim flag and a 0.55
	    // dim amount, so whatever is behind the transparent window shows darkened.
	    lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND; 
	    lpWindow.dimAmount = 0.55f; 
	    getWindow().setAttributes(lpWindow); 
		setContentView(R.layout.popup_ad);
		Intent intent = new Intent(getIntent());
        cnt = intent.getExtras().getInt("cnt");
		// The index must be within AdDataList's range; an out-of-range cnt throws here.
		final AdData data = SHVar.get().AdDataList.get(cnt);
		if(data.adImg == null) finish();
		
		iv_bg = (ImageView)findViewById(R.id.imageView1);
        iv_adImg_box = (ImageView)findViewById(R.id.adImg_box);
        iv_close = (ImageView)findViewById(R.id.btn_close);
        iv_close.setOnTouchListener(new OnTouchListener() {
        	@Override 
        	public boolean onTouch(View v, MotionEvent event) {
        		DLog.i("pdf", "<popup touch iv_close>");
            	// The drawables of the close button, the frame and the ad image are released
            	// before finishing; returning false leaves the event unconsumed.
            	iv_close.setImageDrawable(null);
            	iv_adImg_box.setImageDrawable(null);
            	iv.setImageDrawable(null);
            	
        		finish();
        		return false;
        	}
        });
        
        TextView txtReject = (TextView) findViewById(R.id.txtReject);
        txtReject.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	// The ad's image URL is stored under the "PopupAd" key for SHPre's
            	// do-not-open-today check, and removing index cnt shifts every later ad down by
            	// one.
            	SHPre.setDoNotOpenToday(getApplicationContext(), "PopupAd", data.adImg_url);
            	SHVar.get().AdDataList.remove(cnt);
            	finish();
                return false;
            }
        });
        
        
        DLog.i("popupad", "iv before - ");
        iv = (ImageView)findViewById(R.id.adImg);
        iv.setImageBitmap(data.adImg);
        iv.setOnTouchListener(new OnTouchListener() {  
        	@Override
            public boolean onTouch(View v, MotionEvent event) {
        		DLog.i("popupad", "data - " + data.img_width + " / " + data.img_height );
        		// Null and the empty string both count as absent; with neither a phone number nor
        		// a URL, the touch only logs and closes.
        		if(data.ad_phone == null || data.ad_phone.equals("")) { //전화번호 없는경우
        			if(data.ad_url == null || data.ad_url.equals("")) { //url 없는경우
        				DLog.i("popupad", "click ad phone no, url no");
        			}
        			else {
        				DLog.i("popupad", "click ad phone no, url yes");
        				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data.ad_url));  
        			    startActivity(i); 
        			}
        		}
        		else { //전화번호 있는 경우
        			if(data.ad_url == null || data.ad_url.equals("")) { //url 없는경우
        				DLog.i("popupad", "click ad phone yes, url no");
        				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+data.ad_phone));
        				startActivity(intent);
        			}
        			else { //url 있는 경우
        				DLog.i("popupad", "click ad phone yes, url yes");
        				// A known image size lets the phone area be mapped from image pixels to
        				// view pixels. For example, a 360-wide image in a 720-wide view gives
        				// scaleX 2, so startX 50 and endX 150 become 100 and 300.
        				if(data.img_width > 0 && data.img_height > 0) { //전화번호, url 둘 다 위치 값 가져온 경우
        					img_scaleX = (float)iv.getWidth() / (float)data.img_width;
        					img_scaleY = (float)iv.getHeight() / (float)data.img_height;
        					img_sX = (float)data.startX * img_scaleX;
        					img_eX = (float)data.endX * img_scaleX;
        					img_sY = (float)data.startY * img_scaleY;
        					img_eY = (float)data.endY * img_scaleY;
                			
                			// The bounds are strict, so a touch exactly on an edge falls to the
                			// URL branch.
                			if(img_sX < event.getX() && event.getX() < img_eX && img_sY < event.getY() && event.getY() < img_eY) { //전화번호 있음.
                				DLog.i("popupad", "click ad phone yes, url yes do phone in position");
                				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+data.ad_phone));
                				startActivity(intent);
                			}
                			else { //url 있음.
                				DLog.i("popupad", "click ad phone yes, url yes do url not in position");
                				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data.ad_url));  
                			    startActivity(i); 
                			}
            			}
            			else { //전화번호, url 틀 다 위치값을 가져오지 못한 경우
            				// Without an image size the hit area cannot be scaled, so the URL is
            				// opened instead of the phone number.
            				DLog.i("popupad", "click ad phone yes, url yes do url no parameter");
            				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data.ad_url));  
            				startActivity(i); 
            			}
        			}
        		}
        		// Reached after every branch, including the log-only one.
        		finish();
            	return false;  
            } 
        });
        DLog.i("popupad", "iv after - ");
        
        SHPro.checkFreeMemory("PopupAD oncreate end");
	}
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SHPro.checkFreeMemory("PopupAD onDestroy");
	}
	
	/**
	 * Opens AirOpenActivity and finishes this popup through showActivity.
	 */
	private void close() {
		showActivity(AirOpenActivity.class);
	}
	
	private void showActivity(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		
		startActivity(intent);
		
		finish();
	}	
}
