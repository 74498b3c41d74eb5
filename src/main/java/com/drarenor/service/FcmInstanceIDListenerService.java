/*
 * Keeps the server's push registration in step with the messaging token. A refreshed token is
 * compared with the saved copy; if it is new, a background task reports it with "DI" and then
 * chains a second report with "RCV_PUSH". The new token is saved only after the comparison, so the
 * check still sees the previous value.
 */
package com.drarenor.service;

import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.drarenor.common.DLog;
import com.drarenor.common.SHPro;
import com.drarenor.common.SharedPref;
import com.drarenor.smarton.R;

public class FcmInstanceIDListenerService extends FirebaseInstanceIdService
{
	private final String	TAG	= "[FCMIDService]";

 // 토큰 갱신
	@Override
	public void onTokenRefresh()
	{
		String token = FirebaseInstanceId.getInstance().getToken();
		DLog.d(TAG, "token 1 : " + token);
		sendRegistrationToServer(token);
		SharedPref.put(this, getString(R.string.COMMON_VAL_SP_REG_ID), token);
	}

	private void sendRegistrationToServer(String token)
	{
		DLog.d(TAG, "token 2 : " + SharedPref.getValue(this, getString(R.string.COMMON_VAL_SP_REG_ID), ""));
		// If no token was saved yet, or the token has changed, the report chain starts; an
		// unchanged token sends nothing.
		if ("".equals(SharedPref.getValue(this, getString(R.string.COMMON_VAL_SP_REG_ID), ""))
				|| !token.equals(SharedPref.getValue(this, getString(R.string.COMMON_VAL_SP_REG_ID), "")))
		{
			asyncTask asyncT = new asyncTask();
			asyncT.execute(new String[] {"callSetRegPushApi", "DI", "Y"});
		}
	}

	private void sendPushInfoToServer()
	{
		asyncTask asyncT = new asyncTask();
		asyncT.execute(new String[] {"callSetRegPushApi", "RCV_PUSH", "Y"});
	}

	class asyncTask extends AsyncTask<String, String, Integer>
	{
		String	whatApi		= "";
		String	flagDI		= "";

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params)
		{
			// params are action, flag and value; only "callSetRegPushApi" reaches the server, and
			// every other case returns -1.
			if (params.length > 0)
			{
				whatApi = params[0];
				if ("callSetRegPushApi".equals(whatApi))
				{
					flagDI	= params[1];
					return	SHPro.setRegPushInfo(getApplicationContext(), params[1], params[2]);
				}
			}
			return -1;
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			// Only a "DI" run chains the RCV_PUSH report; that second run sets flagDI to
			// "RCV_PUSH", so the chain stops after two calls.
			if ("DI".equals(flagDI))
			{
				sendPushInfoToServer();
			}
		}
	} 

}
