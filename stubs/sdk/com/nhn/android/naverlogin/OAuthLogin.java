// Stand-in for the Naver login SDK (a sign-in service): signs in one stand-in account, whose id,
// nickname and email are the system properties naver.id, naver.nickname and naver.email.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;

import java.util.UUID;

public class OAuthLogin
{
	private static final OAuthLogin INSTANCE = new OAuthLogin();

	private volatile String accessToken = "";
	private volatile String refreshToken = "";
	private volatile long expiresAt = 0;

	private OAuthLogin()
	{
	}

	public static OAuthLogin getInstance()
	{
		return INSTANCE;
	}

	public void init(Context context, String clientId, String clientSecret, String clientName)
	{
	}

	/** Signs the stand-in account in at once and tells the handler. */
	public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler)
	{
		accessToken = UUID.randomUUID().toString().replace("-", "");
		refreshToken = UUID.randomUUID().toString().replace("-", "");
		expiresAt = System.currentTimeMillis() / 1000 + 3600;
		handler.run(true);
	}

	public void logout(Context context)
	{
		accessToken = "";
		refreshToken = "";
		expiresAt = 0;
	}

	public String getAccessToken(Context context)
	{
		return accessToken;
	}

	public String getRefreshToken(Context context)
	{
		return refreshToken;
	}

	public long getExpiresAt(Context context)
	{
		return expiresAt;
	}

	public String getTokenType(Context context)
	{
		return accessToken.isEmpty() ? "" : "bearer";
	}

	/** "OK" while signed in, "NEED_LOGIN" otherwise. */
	public String getState(Context context)
	{
		return accessToken.isEmpty() ? "NEED_LOGIN" : "OK";
	}

	public OAuthErrorCode getLastErrorCode(Context context)
	{
		return new OAuthErrorCode("");
	}

	public String getLastErrorDesc(Context context)
	{
		return "";
	}

	/** The stand-in account's profile XML for a current token, an authentication error otherwise. */
	public String requestApi(Context context, String token, String url)
	{
		String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data>";
		// The url is ignored here, while the SDK sends a request to it with the token.
		if (token == null || token.isEmpty() || !token.equals(accessToken))
			return head + "<result><resultcode>024</resultcode><message>Authentication failed</message></result></data>";
		return head + "<result><resultcode>00</resultcode><message>success</message></result><response>"
				+ "<id>" + xml(System.getProperty("naver.id", "12345678")) + "</id>"
				+ "<nickname>" + xml(System.getProperty("naver.nickname", "naveruser")) + "</nickname>"
				+ "<email>" + xml(System.getProperty("naver.email", "naveruser@naver.example")) + "</email>"
				+ "</response></data>";
	}

	private static String xml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
