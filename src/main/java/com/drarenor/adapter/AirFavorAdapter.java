/*
 * Binds the shared favourites list SHVar.get().AirFavor to rows built from the same airall_row
 * layout as the full broadcast list, with the same thumbnail, text and play-button logic. The
 * setEdit flag shows or hides a check button on each row. Its click goes to the parent handler as
 * what 10 with the row position, leaving the removal to the owner. Other clicks go out as what 1,
 * to open the entry, or as what 2, to play, with the button's tag in arg2.
 */
package com.drarenor.adapter;

import android.content.Context;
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
import com.drarenor.common.SHPro;
import com.drarenor.common.SHVar;
import com.drarenor.data.BroadData;
import com.drarenor.smarton.R;

public class AirFavorAdapter extends BaseAdapter {
	Context mContext ;
	Handler parentHandler = null ;
	LayoutInflater mInflater = null ;
	private ImageTask imgtask = null ;
	/**
	 * When true, getView shows each row's check button; change it through setEdit so that the rows
	 * are redrawn.
	 */
	boolean bEdit = false ;

	private RequestManager GlideManager = null ;

	/**
	 * Refresh handler on the creating thread's looper: what 1 calls notifyDataSetChanged.
	 */
	private Handler mainHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if( msg.what == 1 )
				AirFavorAdapter.this.notifyDataSetChanged();
		}
	} ;

	public AirFavorAdapter(Context con, Handler pHandler )
	{
		mContext = con ;
		parentHandler = pHandler ;
		mInflater = (LayoutInflater)mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		GlideManager = Glide.with(mContext) ;
	}

	/**
	 * Stores the flag, then calls notifyDataSetChanged so the ListView rebinds its visible rows
	 * and applies the new button visibility.
	 */
	public void setEdit( boolean edit )
	{
		bEdit = edit ;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The count comes straight from the shared favourites list each time it is asked for.
		return SHVar.get().AirFavor.size() ;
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
		LinearLayout thisView = null ;
		if( convertView == null )
			thisView = (LinearLayout)mInflater.inflate( R.layout.airall_row, null);
		else
			thisView = (LinearLayout)convertView ;

		// The entry is read by position with no bounds check, so the list must still hold at least
		// getCount entries when the ListView binds.
		BroadData bdata = SHVar.get().AirFavor.get( pos ) ;

		ImageButton iBtnDel = (ImageButton)thisView.findViewById(R.id.btn_icon_check);
		// GONE rather than INVISIBLE takes the button out of the layout, so the row closes the gap
		// when not editing.
		if( bEdit )
			iBtnDel.setVisibility( View.VISIBLE ) ;
		else
			iBtnDel.setVisibility( View.GONE ) ;
		// The listener is set even while the button is hidden; a GONE view receives no touches, so
		// it only fires in edit mode.
		iBtnDel.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Message msg = parentHandler.obtainMessage() ;
				msg.what = 10 ;
				msg.arg1 = pos ;
				parentHandler.sendMessage( msg ) ;
			}
		} ) ;

		ImageView img = (ImageView) thisView.findViewById( R.id.img_thumb ) ;
			// The thumbnail loads as in the full list: no fade, no memory cache, and all data
			// cached on disk.
			GlideManager
					.load( bdata.anal_image_m )
					.dontAnimate()
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.skipMemoryCache(true)
					.into(img) ;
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
		// The title is shown trimmed; the date string is shown as stored.
		txt.setText( bdata.room_title.trim() ) ;

		txt = (TextView)thisView.findViewById( R.id.txt_date ) ;
		txt.setText( bdata.strDate ) ;

		ImageView img2 = (ImageView)thisView.findViewById(R.id.img_home);
		// Alpha 180 of 255 dims the home icon to about 70 percent.
		img2.setImageAlpha( 180 );
		img2.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view) {
				Message msg = parentHandler.obtainMessage() ;
				msg.what = 1 ;
				msg.arg1 = pos ;
				parentHandler.sendMessage( msg ) ;
			}
		} );

		// button image and tag depend on broadcast status and whether it is paid
		ImageButton ibt = (ImageButton)thisView.findViewById( R.id.btn_play ) ;
		// Paid entries map statuses 0, 1, 2 or 3, and 4 to tags 0, 3, 1 and 5; free ones map them
		// to 0, 2, 1 and 4. Example: a free entry with status 4 shows the free VOD image and sends
		// arg2 4 when played.
		int status = Integer.valueOf( bdata.status ) ;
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
		// The tag is read from the clicked view when the click happens, so it reflects this row's
		// latest bind.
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
					for( int ii = 0 ; ii < SHVar.get().AirFavor.size() ; ii++ )
					{
						BroadData data = SHVar.get().AirFavor.get( ii ) ;
						if( data.image_m == null )
						{
							data.image_m = SHPro.getImageFromURL( data.anal_image_m ) ;
							mainHandler.sendEmptyMessage( 1 ) ;
						}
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
