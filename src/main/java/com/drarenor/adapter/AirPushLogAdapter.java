package com.drarenor.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarenor.common.DLog;
import com.drarenor.common.SHPro;
import com.drarenor.common.SHVar;
import com.drarenor.data.BroadData;
import com.drarenor.data.PushData;
import com.drarenor.smarton.R;

/**
 * Adapter for the push log list backed by SHVar PushList; pictures are resolved in a background
 * task started by the constructor, and again from getView for rows added after it finished.
 */
public class AirPushLogAdapter extends BaseAdapter {
	Context mContext = null;
	Handler parentHandler = null;
	LayoutInflater mInflater = null;
	private ImageTask imgtask = null;
	private volatile int imgCount = 0;
	// The rows shown: the activity's background task appends pages to PushList, and ListView
	// must see the count grow only with a notifyDataSetChanged on the UI thread. getCount never
	// gives more than PushList holds, which a refresh empties before the new list comes.
	private int count = SHVar.get().PushList.size();

	boolean bEdit = false;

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

	public AirPushLogAdapter(Context context, Handler handler) {
		mContext = context;
		parentHandler = handler;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		imgtask = new ImageTask();
		// Starts the picture loader at once; close must be called to cancel it when the list goes
		// away.
		imgtask.execute(0);
	}

	/**
	 * Stores the edit flag and rebinds all rows; getView does not read the flag.
	 */
	public void setEdit(boolean checked) {
		bEdit = checked;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return Math.min(count, SHVar.get().PushList.size());
	}

	@Override
	public void notifyDataSetChanged() {
		count = SHVar.get().PushList.size();
		super.notifyDataSetChanged();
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
			layout = (LinearLayout) mInflater.inflate(R.layout.airpush_row,
					null);
		} else {
			layout = (LinearLayout) convertView;
		}

		PushData data = SHVar.get().PushList.get(pos);
		// Pictures are fetched by the background task, never here on the UI thread; a row it has
		// not taken up yet (a page added after it finished) starts it again from that row.
		if (pos >= imgCount && imgtask.getStatus() == AsyncTask.Status.FINISHED) {
			imgtask = new ImageTask();
			imgtask.execute(imgCount);
		}
		ImageView img = (ImageView) layout.findViewById(R.id.img_thumb);
		img.setImageBitmap(data.anal_pic);
		// The picture and the name both send what 1 with the position; the message text sends what
		// 4.
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = parentHandler.obtainMessage();
				msg.what = 1;
				msg.arg1 = pos;
				parentHandler.sendMessage(msg);
			}
		});

		TextView tv = (TextView) layout.findViewById(R.id.txt_name);
		tv.setText(data.sender_nick);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = parentHandler.obtainMessage();
				msg.what = 1;
				msg.arg1 = pos;
				parentHandler.sendMessage(msg);
			}
		});

		tv = (TextView) layout.findViewById(R.id.txt_subject);
		tv.setText(data.noti_msg);
		((TextView) layout.findViewById(R.id.txt_date)).setText(data.rcv_date);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DLog.i("AirPushLogAdapter", "click msg");
				Message msg = parentHandler.obtainMessage();
				msg.what = 4;
				msg.arg1 = pos;
				parentHandler.sendMessage(msg);
			}
		});

		return layout;
	}
	
	public void close(){
		if(imgtask != null) imgtask.cancel(true);
	}

	private class ImageTask extends AsyncTask<Integer, Integer, Long> {
		@Override
		protected Long doInBackground(Integer... param) {
			if (param.length > 0) {
				try {
					// Goes from the row given to the end of the list, matching the sender on
					// site_anal_id; a refresh is posted after each item so pictures show as they
					// load.
					for (int i = param[0]; i < SHVar.get().PushList.size(); i++) {
						imgCount = i + 1;
						PushData data = SHVar.get().PushList.get(i);
						if (data.anal_pic_url == null || data.anal_pic_url.equals("")) {
							if ("1".equals(data.anal_id) || "".equals(data.anal_id)
									|| data.anal_id == null) {
								if (SHVar.get().img_dream == null) {
									SHVar.get().img_dream = SHPro
											.getImageFromURL("http://img.x1.co.kr/x1_new/pro_img/live_pro_s00.gif");
								}
								data.anal_pic = SHVar.get().img_dream;
							} else {
								BroadData broad = new BroadData();
								for (int j = 0; j < SHVar.get().AirAll.size(); j++) {
									broad = SHVar.get().AirAll.get(j);
									if (data.anal_id.equals(broad.site_anal_id)) {
										if (broad.image_m == null) {
											broad.image_m = SHPro
													.getImageFromURL(broad.anal_image_m);
											data.anal_pic = broad.image_m;
										} else {
											data.anal_pic = broad.image_m;
										}
										break;
									}
								}
								if (data.anal_pic == null) {
									if (SHVar.get().img_dream == null) {
										SHVar.get().img_dream = SHPro
												.getImageFromURL("http://img.x1.co.kr/x1_new/pro_img/live_pro_s00.gif");
									}
									data.anal_pic = SHVar.get().img_dream;
								}

							}
							mainHandler.sendEmptyMessage(1);
						} else {
							data.anal_pic = SHPro
									.getImageFromURL(data.anal_pic_url);
							mainHandler.sendEmptyMessage(1);
						}
					}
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
}
