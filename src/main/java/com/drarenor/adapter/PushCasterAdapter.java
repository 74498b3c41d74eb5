/*
 * Binds a list of PushCasterInfo to pushcaster_row views, showing each caster's anal_nick in bold.
 * The constructor keeps its own reference to the list passed to ArrayAdapter, and getView reads
 * entries from that reference.
 */
package com.drarenor.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drarenor.data.PushCasterInfo;
import com.drarenor.smarton.R;

import java.util.ArrayList;

public class PushCasterAdapter extends ArrayAdapter<PushCasterInfo> {

	private ArrayList<PushCasterInfo> pushCasterList;
	private LayoutInflater inflater;

	public PushCasterAdapter(Context ctx, int LayoutResource,
			ArrayList<PushCasterInfo> pushCasterList) {
		super(ctx, LayoutResource, pushCasterList);
		this.pushCasterList = pushCasterList;
		inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pushcaster_row, null);
		}

		PushCasterInfo pushcaster = pushCasterList.get(position);

		// A null element leaves a recycled row still showing its previous nick.
		if (pushcaster != null) {
			TextView txtNick = (TextView) convertView
					.findViewById(R.id.txt_analNick);
			txtNick.setTypeface(Typeface.DEFAULT_BOLD);
			txtNick.setText(pushcaster.anal_nick);
		}

		return convertView;
	}

}
