/*
 * EditText that, before the input method can consume a Back key press, sends an empty message with
 * what value 2 to an optional Handler.
 */
package com.drarenor.common;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ChatEditText extends EditText {
	Handler mHandler = null;

	public ChatEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ChatEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChatEditText(Context context) {
		super(context);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {

		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			if(mHandler != null) mHandler.sendEmptyMessage(2);
		}
		// The normal handling still runs after the notice, so Back behaves as usual for the
		// keyboard.
		return super.onKeyPreIme(keyCode, event);
	}
	
	public void setHandler(Handler h){
		mHandler = h;
	}

}
