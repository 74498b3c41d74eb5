/*
 * Lists the text messages in SHVar.get().BroadSMS for one broadcaster, identified by the id given
 * to the constructor. Each row shows that broadcaster's cached thumbnail, the send date, and
 * either the message text or a fixed members-only notice. Which one depends on whether the message
 * is paid, whether the user is logged in, and whether SHPre records a charge for that sender.
 */
package com.drarenor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarenor.common.SHPre;
import com.drarenor.common.SHVar;
import com.drarenor.smarton.R;

public class AirHome_SMS_Adapter extends BaseAdapter {
	Context mContext ;
	Handler parentHandler = null ;
	LayoutInflater mInflater = null ;
	/**
	 * Key into SHVar.get().BroadList; every row takes its thumbnail from this single entry.
	 */
	String anal_id ;

	public AirHome_SMS_Adapter(Context con, Handler pHandler, String id )
	{
		mContext = con ;
		parentHandler = pHandler ;
		anal_id = id ;
		mInflater = (LayoutInflater)mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	}

	@Override
	public int getCount() {
		return SHVar.get().BroadSMS.size() ;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		LinearLayout thisView = null ;
		if( convertView == null )
		{
			thisView = (LinearLayout)mInflater.inflate( R.layout.analhome_sms_row, null);
			// Inflating with a null parent drops the root's layout parameters, so a fixed row
			// height is set here: 65 dp, for example 130 px at density 2.0.
			int height = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 65, mContext.getResources().getDisplayMetrics() );
			thisView.setLayoutParams( new AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT, height ) );
		}
		else
			thisView = (LinearLayout)convertView ;

		ImageView img = (ImageView) thisView.findViewById( R.id.img_thumb ) ;
		// image_m is not checked; a null bitmap passed to setImageBitmap leaves the view without
		// an image.
		img.setImageBitmap( SHVar.get().BroadList.get( anal_id ).image_m ) ;

		TextView txt = (TextView)thisView.findViewById( R.id.txt_name ) ;
		txt.setText( SHVar.get().BroadSMS.get( position ).send_date ) ;

		// The date field shows the message body. With the literal first in "N".equals, a null
		// is_cost fails the free test instead of throwing and goes on to the member check.
		txt = (TextView)thisView.findViewById( R.id.txt_date ) ;

		//무료인경우는 그냥 보여준다.
		if( "N".equals( SHVar.get().BroadSMS.get( position ).is_cost ) )
		{
			txt.setText( SHVar.get().BroadSMS.get( position ).msg );
			txt.setTextColor(Color.rgb(0x00, 0x00, 0x00) );
		}
		// 결제 문자인경우 멤버인경우는 모두 보여준다.
		else if( SHVar.get().bLogin && SHPre.getChargedAnal( SHVar.get().BroadSMS.get(position).anal_id ) )
		{
			txt.setText( SHVar.get().BroadSMS.get( position ).msg );
			txt.setTextColor(Color.rgb(0x00, 0x00, 0x00) );
		}
		else
		{
			// A paid message without login and charge record shows a fixed notice, coloured
			// differently from the black used for readable text.
			txt.setText( "회원전용문자가 발송되었습니다." );
			txt.setTextColor(Color.rgb(0x49, 0x4c, 0x8b) );
		}


		return thisView ;
	}
}
