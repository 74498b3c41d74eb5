/*
 * Lists up to a requested number of VOD entries for one broadcaster, read from the VodList of that
 * broadcaster's entry in SHVar.get().BroadList. The thumbnail and nickname come from the
 * broadcaster entry and are the same on every row. Each VOD's own title and date are shown beside
 * them, with a play button whose image and tag come from the VOD's paid flag and status. Only play
 * clicks are forwarded: what 2 to the parent handler, with the position in arg1 and the tag in
 * arg2.
 */
package com.drarenor.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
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

import com.drarenor.common.SHVar;
import com.drarenor.data.BroadData;
import com.drarenor.data.VodData;
import com.drarenor.smarton.R;

public class AirHome_Vod_Adapter extends BaseAdapter {
	Context mContext ;
	Handler parentHandler = null ;
	LayoutInflater mInflater = null ;
	/**
	 * Requested row limit; getCount lowers it to the list size, and setCount replaces it.
	 */
	int count = 0 ;
	String anal_id ;
	VodData vdata;
	/**
	 * Looked up once in the constructor and used for the thumbnail and nickname, while the VOD
	 * list is looked up again on each bind.
	 */
	BroadData bdata ;

	public AirHome_Vod_Adapter(Context con, Handler pHandler, String anal_id, int nCount )
	{
		mContext = con ;
		parentHandler = pHandler ;
		this.anal_id = anal_id ;
		bdata = SHVar.get().BroadList.get( anal_id ) ;
		this.count = nCount ;
		mInflater = (LayoutInflater)mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	}

	@Override
	public int getCount() {
		// The cap is written back into count, so it persists. Example: count 5 with 3 VODs returns
		// 3, and if the list later grows to 6, getCount still returns 3 until setCount is called.
		if( count > SHVar.get().BroadList.get( anal_id ).VodList.size() ) count = SHVar.get().BroadList.get( anal_id ).VodList.size() ;
		return count ;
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
			thisView = (LinearLayout)mInflater.inflate( R.layout.analhome_live_row, null);
		else
			thisView = (LinearLayout)convertView ;

		// pos stays below getCount, which never exceeds the VodList size at the moment it was
		// called.
		VodData data = SHVar.get().BroadList.get( anal_id ).VodList.get( pos ) ;

		ImageView img = (ImageView) thisView.findViewById( R.id.img_thumb ) ;
		// The placeholder is stored on the shared entry and shown, so it also appears on other
		// screens using image_m.
		if( bdata.image_m == null )
		{
			bdata.image_m = ((BitmapDrawable)mContext.getResources().getDrawable(R.drawable.dreamy)).getBitmap() ;
		}
		img.setImageBitmap( bdata.image_m ) ;

		TextView txt = (TextView)thisView.findViewById( R.id.txt_name ) ;
		txt.setText( bdata.anal_nick ) ;

		txt = (TextView)thisView.findViewById( R.id.txt_title ) ;
		// Title and date are the VOD's own, unlike the broadcaster nickname shown above.
		txt.setText( data.room_title.trim() ) ;

		txt = (TextView)thisView.findViewById( R.id.txt_date ) ;
		txt.setText( data.strDate ) ;

		// button image and tag depend on broadcast status and whether it is paid
		ImageButton ibt = (ImageButton)thisView.findViewById( R.id.btn_play ) ;
		// The mapping matches the broadcast lists but reads the VOD's fields: paid statuses 0, 1,
		// 2 or 3, and 4 give tags 0, 3, 1 and 5, and free ones give 0, 2, 1 and 4.
		int status = Integer.valueOf( data.status ) ;
		if( data.is_cost.compareTo("Y") == 0 )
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

	/**
	 * Replaces the limit without refreshing; call notifyDataSetChanged afterwards for the list to
	 * show the new count. A value above the list size is trimmed on the next getCount.
	 */
	public void setCount( int nCount )
	{
		count = nCount ;
	}
}
