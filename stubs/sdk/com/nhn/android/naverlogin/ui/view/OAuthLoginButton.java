// Stand-in for the Naver login SDK's button: a plain view for layouts whose image is set by
// setBgResourceId (the app sets its own click listener).
package com.nhn.android.naverlogin.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class OAuthLoginButton extends View
{
	public OAuthLoginButton(Context context)
	{
		super(context);
	}

	public OAuthLoginButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setBgResourceId(int resId)
	{
		setBackgroundResource(resId);
	}
}
