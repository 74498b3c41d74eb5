/*
 * Fills a list with one tall row per AirOpenFree entry held in SHVar, with the row height chosen
 * in the constructor from the screen height. getView sizes a new row's three sections once. It
 * then binds the background thumbnail, texts and picture, and wires buttons that hand the row
 * position to parentHandler under what codes 2, 3 and 5. mainHandler turns what 1, which ImageTask
 * posts when it ends, into a list refresh.
 */
package com.drarenor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarenor.common.DLog;
import com.drarenor.common.SHVar;
import com.drarenor.smarton.R;

import java.util.HashMap;

public class AirOpenAdapter extends BaseAdapter {
	
	
	int sWidth, sHeight = 0;
	public int rowHeight = 0;
	Context mContext = null;
	Handler parentHandler = null;
	LayoutInflater mInflater = null;
	HashMap<Integer, Bitmap> mapbmp = new HashMap<Integer, Bitmap>();
	ImageTask imgtask = null;

	/**
	 * Bound to the looper of the thread that builds the adapter; what 1 is the only code it acts
	 * on, and it answers by refreshing the list.
	 */
	private Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				notifyDataSetChanged();
				break;
			}
		}
	};

	public AirOpenAdapter(Context context, Handler handler, int w, int h) {
		mContext = context;
		parentHandler = handler;
		sWidth = w;
		sHeight = h;
		// Two screen heights get fixed row heights, 240 and 360 pixels short of the screen. Any
		// other height loses 125dp instead: at a density of 2.0 that is 250 pixels, so a height of
		// 1000 gives 750.
		if(sHeight == 1280){
			rowHeight = 1040;
		}else if(sHeight == 1920){
			rowHeight = 1560;
		}else{
			int bottomH = (int)TypedValue.applyDimension(
	                TypedValue.COMPLEX_UNIT_DIP,
	                125f,
	                mContext.getResources().getDisplayMetrics()
	        );
			rowHeight = sHeight - bottomH;
		}
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return SHVar.get().AirOpenFree.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	private class ImageTask extends AsyncTask<Integer, Integer, Long> {
		@Override
		protected Long doInBackground(Integer... param) {
			if (param.length > 0) {
				try {
					mapbmp.put(param[0], null);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return 0L;
		}

    	@Override
        protected void onProgressUpdate(Integer... progress) {
    	}
         

        @Override
        protected void onPostExecute(Long result) {
        	// onPostExecute runs on the UI thread; onCancelled below removes any refresh still
        	// pending instead.
        	mainHandler.sendEmptyMessage(1);
        	
        	
        }
        
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        }
        
        @Override
        protected void onCancelled() {
        	super.onCancelled();
        	mainHandler.removeMessages(1);
        }
	}
	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		LinearLayout layout = null;
		// Sizes are set only when a row is inflated and a recycled row keeps them, so a later
		// change to the public rowHeight reaches only newly inflated rows.
		if (convertView == null) {
			layout = (LinearLayout) mInflater.inflate(R.layout.airopen_row, null);
			LinearLayout layoutSize = (LinearLayout)layout.findViewById(R.id.layout_hold_size);
			layoutSize.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
			layoutSize.setOrientation(LinearLayout.VERTICAL);
			
			DLog.i("xx", sWidth+" | "+rowHeight);
			FrameLayout layout_top = (FrameLayout)layout.findViewById(R.id.layout_top);
			// The division comes first, so sizes step in whole hundredths. rowHeight 1040 gives 10
			// * 50 = 500 top, 60 gap and 440 bottom, plus the 20-pixel margin, 1020 in all; 1560
			// gives 750, 90 and 660.
			int h = (rowHeight / 100) * 50;
			layout_top.setLayoutParams(new LinearLayout.LayoutParams(sWidth, h));
			
			int gap = (rowHeight / 100) * 6;
			LinearLayout layout_gap = (LinearLayout)layout.findViewById(R.id.layout_gap);
			layout_gap.setLayoutParams(new LinearLayout.LayoutParams(sWidth, gap));
			
			FrameLayout layout_bottom = (FrameLayout)layout.findViewById(R.id.layout_bottom);
			h = (rowHeight / 100) * 44;
			LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(sWidth, h);
			blp.topMargin = 20; 
			layout_bottom.setLayoutParams(blp);
		}else{
			layout = (LinearLayout)convertView;
		}
		
		ImageView img = (ImageView) layout.findViewById(R.id.img_back);
		// The thumbnail is looked up by the entry's site_anal_id, not by list position.
		img.setImageBitmap(SHVar.get().AirOpenFreeThumb.get(SHVar.get().AirOpenFree
				.get(pos).site_anal_id));
		
		ImageView img_btnplay = (ImageView) layout.findViewById(R.id.img_btn_play);
		
		
		
		// Listeners are replaced on every bind, so a recycled row reports its current position
		// rather than the one it was built for.
		img_btnplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = parentHandler.obtainMessage();
				msg.what = 2;
				msg.arg1 = pos;
				parentHandler.sendMessage(msg);
			}
		});

		TextView tv = (TextView) layout.findViewById(R.id.txt_name);
		tv.setText(SHVar.get().AirOpenFree.get(pos).anal_nick);

		tv = (TextView) layout.findViewById(R.id.txt_subject);
		// room_title must be non-null, since trim is called on it.
		tv.setText(SHVar.get().AirOpenFree.get(pos).room_title.trim());

		tv = (TextView) layout.findViewById(R.id.txt_date);
		tv.setText(SHVar.get().AirOpenFree.get(pos).strDate);

		img = (ImageView) layout.findViewById(R.id.img_thumb);
		img.setImageBitmap(SHVar.get().AirOpenFree.get(pos).image_m);

		ImageView btn_home = (ImageView) layout.findViewById(R.id.img_btnhome);
		btn_home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The message comes from mainHandler's pool, but sending it through parentHandler
				// makes parentHandler its target, so what 3 with the row in arg1 reaches the
				// parent.
				Message msg = mainHandler.obtainMessage();
				msg.what = 3;
				msg.arg1 = pos;
				parentHandler.sendMessage(msg);
			}
		});
		
		ImageView btn_pay = (ImageView) layout.findViewById(R.id.img_btnpay);
		btn_pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Message msg = mainHandler.obtainMessage();
				msg.what = 5;
				msg.arg1 = pos;
				parentHandler.sendMessage(msg);
			}
		});

		return layout;
	}
}
