/*
 * Binds the shared broadcast list SHVar.get().ExpertListByService to ListView rows built from the
 * airall_row layout. getView reads each BroadData entry by position, loads its thumbnail through
 * Glide, and fills the name, title and date. It also picks the play button's image and tag from
 * the paid flag and the status. Clicks are not acted on here. They are forwarded as Messages to
 * the handler passed in, carrying the row position and, for the play button, the button's tag. The
 * adapter keeps no copy of the list, so after the shared list changes the owner must call
 * notifyDataSetChanged.
 */
package com.drarenor.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.drarenor.common.DLog;
import com.drarenor.common.SHPro;
import com.drarenor.common.SHVar;
import com.drarenor.data.BroadData;
import com.drarenor.smarton.R;

public class AirAllAdapter extends BaseAdapter {
	Context mContext ;
	/**
	 * Receives the row clicks as Messages: what 1 opens the row's entry, and what 2 is the play
	 * button with arg2 holding its tag.
	 */
	Handler parentHandler = null ;
	LayoutInflater mInflater = null ;
	private ImageTask imgtask = null ;

	/**
	 * Glide.with(mContext) ties image requests to the lifecycle of that context, so pending loads
	 * are dropped when it is destroyed.
	 */
	private RequestManager GlideManager = null ;

	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * creates the adapter; a message with what 1 refreshes the list.
	 */
	private Handler mainHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if( msg.what == 1 )
				AirAllAdapter.this.notifyDataSetChanged();
		}
	} ;

	public AirAllAdapter( Context con, Handler pHandler )
	{
		mContext = con ;
		parentHandler = pHandler ;
		mInflater = (LayoutInflater)mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		GlideManager = Glide.with(mContext) ;
	}

	@Override
	public int getCount() {
		// The row count is read live from the shared list on every call, but the ListView only
		// re-reads it after it is notified.
		return SHVar.get().ExpertListByService.size() ;
	}

	@Override
	public Object getItem(int position) {
		// No item object or id is exposed; code handling the clicks uses the position and reads
		// the shared list itself.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		LinearLayout thisView = null ;
		// Inflating with a null parent drops the layout root's own layout parameters; a recycled
		// row is reused as it is and rebound below.
		if( convertView == null )
			thisView = (LinearLayout)mInflater.inflate( R.layout.airall_row, null);
		else
			thisView = (LinearLayout)convertView ;

		// If the list shrank after the count was taken, the row is returned without binding
		// instead of indexing past the end.
		if( SHVar.get().ExpertListByService.size() <= pos )
			return thisView ;

		BroadData bdata = SHVar.get().ExpertListByService.get( pos ) ;

		ImageView img = (ImageView) thisView.findViewById( R.id.img_thumb ) ;
		// dontAnimate shows the image without a fade. skipMemoryCache(true) makes each bind reload
		// from Glide's disk cache, which under DiskCacheStrategy.ALL holds both the source data
		// and the resized result.
		GlideManager
				.load( bdata.anal_image_m )
				.dontAnimate()
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.skipMemoryCache(true)
				.into(img) ;
		// pos is final and captured, so each rebind installs a new listener and the message
		// carries the position the row was last bound to.
		img.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Message msg = parentHandler.obtainMessage() ;
				msg.what = 1 ;
				msg.arg1 = pos ;
				parentHandler.sendMessage( msg ) ;
			}
		}) ;

		TextView txt = (TextView)thisView.findViewById( R.id.txt_name ) ;
		txt.setText( bdata.anal_nick ) ;
		txt.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Message msg = parentHandler.obtainMessage() ;
				msg.what = 1 ;
				msg.arg1 = pos ;
				parentHandler.sendMessage( msg ) ;
			}
		}) ;

		txt = (TextView)thisView.findViewById( R.id.txt_subject ) ;
		// Leading and trailing whitespace is trimmed from the title before display.
		txt.setText( bdata.room_title.trim() ) ;

		txt = (TextView)thisView.findViewById( R.id.txt_date ) ;
		txt.setText( bdata.strDate ) ;

		ImageView img2 = (ImageView)thisView.findViewById(R.id.img_home);
		// Alpha 180 of 255 makes the home icon about 70 percent opaque.
		img2.setImageAlpha( 180 );
		img2.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				Message msg = parentHandler.obtainMessage() ;
				msg.what = 1 ;
				msg.arg1 = pos ;
				parentHandler.sendMessage( msg ) ;
			}
		} );

		// button image and tag depend on broadcast status and whether it is paid
		ImageButton ibt = (ImageButton)thisView.findViewById( R.id.btn_play ) ;
		// Example: is_cost "Y" with status 1 gives the member image and tag 3, while any other
		// is_cost with status 1 gives the free image and tag 2. Statuses 2 and 3 share the end
		// image and tag 1. A status outside 0 to 4 matches no case and leaves the button's image
		// and tag as they were.
		int status = Integer.valueOf( bdata.status ) ;
		// compareTo returning 0 means the string is exactly "Y"; every other value takes the free
		// branch.
		if( bdata.is_cost.compareTo("Y") == 0 )
		{
			switch( status )
			{
				case 0 :
					ibt.setImageResource( R.drawable.btn_air_plan );
					ibt.setTag( Integer.valueOf( 0 ) ) ;
					break ;
				case 1 :
					ibt.setImageResource( R.drawable.btn_air_member );
					ibt.setTag( Integer.valueOf( 3 ) );
					break ;
				case 2 :
				case 3 :
					ibt.setImageResource( R.drawable.btn_air_end ) ;
					ibt.setTag( Integer.valueOf( 1 ) ) ;
					break ;
				case 4 :
					ibt.setImageResource( R.drawable.btn_vod_member );
					ibt.setTag( Integer.valueOf( 5 ) ) ;
					break ;
			}
		}
		else
		{
			switch( status )
			{
				case 0 :
					ibt.setImageResource( R.drawable.btn_air_plan );
					ibt.setTag( Integer.valueOf( 0 ) ) ;
					break ;
				case 1 :
					ibt.setImageResource( R.drawable.btn_air_free );
					ibt.setTag( Integer.valueOf( 2 ) );
					break ;
				case 2 :
				case 3 :
					ibt.setImageResource( R.drawable.btn_air_end ) ;
					ibt.setTag( Integer.valueOf( 1 ) ) ;
					break ;
				case 4 :
					ibt.setImageResource( R.drawable.btn_vod_free );
					ibt.setTag( Integer.valueOf( 4 ) ) ;
					break ;
			}
		}
		// The tag is read from the view at click time rather than captured, so the handler gets
		// whatever tag the last bind stored on this button.
		ibt.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Integer type = (Integer)view.getTag() ;
				Message msg = parentHandler.obtainMessage() ;
				msg.what = 2 ;
				msg.arg1 = pos ;
				msg.arg2 = type ;
				parentHandler.sendMessage( msg ) ;
			}
		} );

		return thisView ;
	}

	public void close()
	{
		if( imgtask != null )
			imgtask.cancel( true ) ;
	}

	private class ImageTask extends AsyncTask<Integer, Integer, Long> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Long doInBackground(Integer... pIntegers) {
			if( pIntegers.length > 0 )
			{
				try {
					DLog.d( "airalladapter", "before getImageFromURL : " + SHVar.get().ExpertListByService.size() ) ;
					for( int ii = 0 ; ii < SHVar.get().ExpertListByService.size() ; ii++ )
					{
						DLog.d( "airalladapter", "start for : " + ii ) ;
						BroadData bdata = SHVar.get().ExpertListByService.get( ii ) ;
						DLog.d( "airalladapter", "get list : " + ii + " / " + SHVar.get().ExpertListByService.get(ii).anal_id ) ;
						if( bdata.image_m == null )
						{
							DLog.d( "airalladapter", "before getImageFromURL : " + SHVar.get().ExpertListByService.get(ii).anal_id ) ;
							bdata.image_m = SHPro.getImageFromURL( bdata.anal_image_m ) ;
							if( bdata.image_m == null )
							{
								bdata.image_m = ((BitmapDrawable)mContext.getResources().getDrawable(R.drawable.dreamy)).getBitmap() ;
							}
						}
						DLog.d("airalladapter", "end for : " + ii ) ;
						mainHandler.sendEmptyMessage( 1 ) ;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return 0L ;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Long aLong) {
			mainHandler.sendEmptyMessage( 1 ) ;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mainHandler.removeMessages( 1 ) ;
		}

	}
}
