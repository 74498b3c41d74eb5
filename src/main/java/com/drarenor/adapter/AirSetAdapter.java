/*
 * Shows one row per AirAll broadcaster with a yes/no radio pair for its FreeSMSList entry, found
 * by site_anal_id. A click while logged in goes through mainHandler, which updates isReg,
 * refreshes the list and tells parentHandler with what 10 and the row in arg1. When logged out,
 * the parent gets only what 1. setSMSFail flips a row's value back, and clear resets every entry
 * to "N".
 */
package com.drarenor.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarenor.common.SHVar;
import com.drarenor.data.FreeSMSData;
import com.drarenor.smarton.R;

public class AirSetAdapter extends BaseAdapter {

	Context mContext = null;
	Handler parentHandler = null;
	LayoutInflater mInflater = null;

	private Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 1:
				// arg1 is the AirAll row and arg2 the choice, 1 for yes and anything else for no.
				// Nothing happens when the entry is missing or already holds the chosen value, so
				// a repeated click sends the parent nothing.
				FreeSMSData data = SHVar.get().FreeSMSList.get(SHVar.get().AirAll.get(msg.arg1).site_anal_id);
				if(data != null){
					if (msg.arg2 == 1) {
						//가입
						if(data.isReg.compareTo("Y") != 0){
							data.isReg = "Y";
							notifyDataSetChanged();

							Message m = parentHandler.obtainMessage();
							m.what = 10;
							m.arg1 = msg.arg1;
							parentHandler.sendMessage(m);
						}
					} else {
						//해지
						if(data.isReg.compareTo("N") != 0){
							data.isReg = "N";
							notifyDataSetChanged();
							
							Message m = parentHandler.obtainMessage();
							m.what = 10;
							m.arg1 = msg.arg1;
							parentHandler.sendMessage(m);
						}
					}
				}
				break;
			}
		}
	};

	public AirSetAdapter(Context context, Handler handler) {
		mContext = context;
		parentHandler = handler;
		
		mInflater = (LayoutInflater) mContext.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);		
	}

	@Override
	public int getCount() {
		// One row per AirAll entry; a broadcaster missing from FreeSMSList gets a row without
		// settings.
		return SHVar.get().AirAll.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		LinearLayout layout = null;
		if (convertView == null) {
			layout = (LinearLayout) mInflater.inflate(R.layout.airset_row,
					null);
		} else {
			layout = (LinearLayout) convertView;
		}

		FreeSMSData data = SHVar.get().FreeSMSList.get(SHVar.get().AirAll.get(pos).site_anal_id);
		
		TextView tv = (TextView) layout.findViewById(R.id.txt_nick);
		tv.setText(SHVar.get().AirAll.get(pos).anal_nick);
		
		final ImageView yes = (ImageView) layout.findViewById(R.id.img_yes);
		final ImageView no = (ImageView) layout.findViewById(R.id.img_no);
		final TextView txt_yes = (TextView) layout.findViewById(R.id.txt_yes);
		final TextView txt_no = (TextView) layout.findViewById(R.id.txt_no);
		// A row with no settings shows "no" selected and loses the listeners a recycled row
		// had, so it cannot be toggled.
		if(data == null){
			yes.setImageResource(R.drawable.btn_radio);
			no.setImageResource(R.drawable.btn_radio_select);
			yes.setOnClickListener(null);
			no.setOnClickListener(null);
			txt_yes.setOnClickListener(null);
			txt_no.setOnClickListener(null);
			return layout;
		}
		
		// Any isReg other than "Y", including "N", shows as no.
		if(data.isReg.compareTo("Y") == 0){
			yes.setImageResource(R.drawable.btn_radio_select);
			no.setImageResource(R.drawable.btn_radio);
		}else{
			yes.setImageResource(R.drawable.btn_radio);
			no.setImageResource(R.drawable.btn_radio_select);
		}
		// The image and the label of each choice send the same message, so tapping either one
		// works the same way.
		yes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(SHVar.get().bLogin){
					Message msg = mainHandler.obtainMessage();
					msg.what = 1;
					msg.arg1 = pos;
					msg.arg2 = 1;
					mainHandler.sendMessage(msg);
				}else{
					// When logged out, no state changes: the parent gets an empty what 1 and the
					// radios keep their look.
					parentHandler.sendEmptyMessage(1);
				}
			}
		});
		
		no.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(SHVar.get().bLogin){
					Message msg = mainHandler.obtainMessage();
					msg.what = 1;
					msg.arg1 = pos;
					msg.arg2 = 2;
					mainHandler.sendMessage(msg);
				}else{
					parentHandler.sendEmptyMessage(1);
				}
			}
		});
		
		txt_yes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(SHVar.get().bLogin){
					Message msg = mainHandler.obtainMessage();
					msg.what = 1;
					msg.arg1 = pos;
					msg.arg2 = 1;
					mainHandler.sendMessage(msg);
				}else{
					parentHandler.sendEmptyMessage(1);
				}
			}
		});
		
		txt_no.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(SHVar.get().bLogin){
					Message msg = mainHandler.obtainMessage();
					msg.what = 1;
					msg.arg1 = pos;
					msg.arg2 = 2;
					mainHandler.sendMessage(msg);
				}else{
					parentHandler.sendEmptyMessage(1);
				}
			}
		});

		return layout;
	}

	/**
	 * Reverts a toggle the server refused.
	 */
	public void setSMSFail(int arg1) {
		// An entry must exist for the row, because unlike the handler this method has no null
		// check. It flips isReg, undoing the change the handler made for this row.
		FreeSMSData data = SHVar.get().FreeSMSList.get(SHVar.get().AirAll.get(arg1).site_anal_id);
		if(data.isReg.compareTo("Y") == 0){
			data.isReg = "N";
		}else{
			data.isReg = "Y";
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Sets every entry to "N" without calling notifyDataSetChanged, so the caller must refresh the
	 * list before the radios show the change.
	 */
	public void clear(){
		for (int i = 0; i < SHVar.get().AirAll.size(); i++) {
			FreeSMSData data = SHVar.get().FreeSMSList.get(SHVar.get().AirAll.get(i).site_anal_id);
			if(data != null) data.isReg = "N";
		}
	}
}
