// Stand-in for the Naver login SDK: the last sign-in error, read only through getCode().
package com.nhn.android.naverlogin;

public class OAuthErrorCode
{
	private final String code;

	OAuthErrorCode(String code)
	{
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}
}
