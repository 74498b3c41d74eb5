// Stand-in for the Naver login SDK: the callback told whether a sign-in succeeded.
package com.nhn.android.naverlogin;

public abstract class OAuthLoginHandler
{
	public abstract void run(boolean success);
}
