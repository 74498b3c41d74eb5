/*
 * Static helpers that make blocking HTTP calls to the server endpoints held in SHVar.get(), parse
 * the JSON replies, and store the results in shared lists, maps and records on SHVar.get(). The
 * low-level fetchers are getHttpDataString_forLogin (a POST with no body through the shared Apache
 * client), getHttpDataString (a GET through HttpURLConnection), and getHttpJson / getHttpJsonEuc
 * (a POST with a text body, in UTF-8 or EUC-KR). Most API methods go through getHttpJsonFilter,
 * which retries until it gets a non-empty reply and returns null when it gets none. Many API
 * methods return 0 on success and -404 when no reply arrives or parsing fails. Some calls depend
 * on earlier ones: getFreeSMS filters against AirAll, and putJoinLive() and putExitLive() read the
 * liveData filled by getLiveTotalApi or getActiveLiveInfo.
 */
package com.drarenor.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Debug;

import com.google.firebase.iid.FirebaseInstanceId;
import com.drarenor.data.AdData;
import com.drarenor.data.BroadData;
import com.drarenor.data.ChargedInfoData;
import com.drarenor.data.FreeSMSData;
import com.drarenor.data.LiveData;
import com.drarenor.data.PriceData;
import com.drarenor.data.PushCastData;
import com.drarenor.data.PushCasterInfo;
import com.drarenor.data.PushData;
import com.drarenor.data.SMSData;
import com.drarenor.data.VodData;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SHPro {
	/**
	 * Shared, mutable JSON array. Login and the list methods declare their own local j_array,
	 * which hides this field inside those methods.
	 */
	public static JSONArray j_array = new JSONArray();
	/**
	 * One Apache client shared by every getHttpDataString_forLogin call. Send_countup and
	 * Send_realtime_consulting_question each build their own client instead.
	 */
	static HttpClient httpClient = new DefaultHttpClient();
	private static SHPro sInstance;
	private static Context mContext;
	

	/**
	 * Returns true when the used Dalvik heap, in whole megabytes, is above a threshold that is a
	 * share of the maximum heap. The native heap figures are computed and logged only and never
	 * affect the result. flag appears only in the log lines.
	 */
	public static boolean checkFreeMemory(String flag) {

		int criticalSize = 0;
		int total_memory = 0;
		int total = 0;
		int free = 0;
		int allocated_memory = 0;

		int total_native = 0;
		int free_native = 0;
		int alloc_native = 0;

		// Division by 1024*1024 with int arithmetic truncates to whole megabytes, so a maximum
		// heap of 191.9 MB counts as 191.
		int totalDalvik = (int) (Runtime.getRuntime().maxMemory()) / (1024 * 1024);

		// The threshold share grows with heap size: 20% up to 32 MB, 40% up to 128 MB, and 60%
		// above that. Examples: 32 MB gives (int)6.4 = 6; 64 MB gives (int)25.6 = 25; 256 MB gives
		// (int)153.6 = 153. With 256 MB, a used heap of 160 MB returns true and 150 MB returns
		// false.
		if (totalDalvik <= 32) {
			criticalSize = (int) (totalDalvik * 0.20);
		} else if (totalDalvik <= 128) {
			criticalSize = (int) (totalDalvik * 0.40);
		} else {
			criticalSize = (int) (totalDalvik * 0.60);
		}
		// 현재 확보된 메모리
		total = (int) (Runtime.getRuntime().totalMemory()) / (1024 * 1024);

		// 비어있는 메모리
		free = (int) (Runtime.getRuntime().freeMemory()) / (1024 * 1024);

		// 사용중인 메모리
		allocated_memory = total - free;

		// 현재 확보된 메모리
		total_native = (int) (Debug.getNativeHeapSize()) / (1024 * 1024);
		// 비어있는 메모리
		free_native = (int) (Debug.getNativeHeapFreeSize()) / (1024 * 1024);

		// 사용중인 메모리
		alloc_native = total_native - free_native;

		DLog.e("checkFreeMemory", "dalvik heap 최대크기 : " + Runtime.getRuntime().maxMemory());
		DLog.e("checkFreeMemory", "dalvik heap 영역크기 : " + Runtime.getRuntime().totalMemory());
		DLog.e("checkFreeMemory", "dalvik heap 여유 공간 : " + Runtime.getRuntime().freeMemory());
		DLog.e("checkFreeMemory", "dalvik heap 할당된 크기 : " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
		DLog.e("checkFreeMemory", "getNativeHeapSize : " + Debug.getNativeHeapSize());
		DLog.e("checkFreeMemory", "getNativeHeapFreeSize : " + Debug.getNativeHeapFreeSize());
		DLog.e("checkFreeMemory", "getNativeHeapAllocatedSize : " + Debug.getNativeHeapAllocatedSize());

		DLog.e("checkFreeMemory", "alloc_native : " + alloc_native + " / total_native : " + total_native + " / Free_native : " + free_native);

		// The comparison is strict, so usage exactly equal to criticalSize returns false. Both
		// branches write the same log line and differ only in the returned value.
		if (allocated_memory > criticalSize) {
			DLog.e("checkFreeMemory", "=> " + flag + " / allocated_memory : " + allocated_memory + " / total : " + total + " / free : " + free);
			return true;
		} else {
			DLog.e("checkFreeMemory", "=> " + flag + " / allocated_memory : " + allocated_memory + " / total : " + total + " / free : " + free);
			
			return false;
		}
	}

	/**
	 * Each verify call delegates to the platform default verifier read at the moment of the check.
	 * getHttpJson and getHttpJsonEuc install it on every HTTPS connection they open.
	 */
	static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};

	/**
	 * Sends an HTTP POST with no body to the full URL, so any parameters travel in the query
	 * string. The request runs on a new thread through the shared httpClient while the caller
	 * waits. It returns the body as text, "" when the request fails in any way (including a null
	 * URL), and null only when the waiting thread is interrupted.
	 */
	public static String getHttpDataString_forLogin(final String URL) {
		final String[] resForString = { "" };   // this call's answer alone, apart from other threads' calls
		/**
		 * http post 가 네트웍스쓰레드에서 처리되어야하므로 새로운 쓰레드 생성후 그안에서 통신 처리
		 */
		Thread mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// 쿼리(계정 정보)는 로그에 남기지 않음
				DLog.i("http_forLogin call", URL == null ? null : URL.split("\\?")[0]);
				try {
					/**
					 * string 변수의 url을 이용해서 uri객체생성해서 httppost에 넣어줌.
					 * httpclient.execute를 이용해서 url정보 전송
					 */
					URI uri = new URI(URL);
					HttpPost httpPost = new HttpPost();
					httpPost.setURI(uri);

					// execute blocks this worker until the response headers arrive. The calling
					// thread is blocked in join for the same time.
					HttpResponse httpRes = httpClient.execute(httpPost);
					HttpEntity entity = httpRes.getEntity();

					// EntityUtils uses the charset declared in the response's Content-Type when
					// there is one, and UTF-8 only as the fallback.
					resForString[0] = EntityUtils.toString(entity, "UTF-8");

				} catch (Exception e) {
					// A failure is swallowed here, so the slot keeps its initial "" and callers
					// such as getPublicKey then try to parse an empty string.
					e.printStackTrace();
				}
			}
		});

		mThread.start(); // http통신을 하는 쓰레드 시작

		/**
		 * http통신하는 스레드가 종료될때까지 이 메서드가 종료되면 안되도록 하기위해 join()을 이용
		 */
		try {
			// join orders the worker's write to resForString[0] before this read, so the caller
			// sees the finished value and not the initial "".
			mThread.join();
			return resForString[0];
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Reached only through InterruptedException, which makes null mean an interrupt and ""
		// mean a failed request.
		return null;
	}

	/**
	 * Sends an HTTP GET and returns the raw body with line breaks kept. It returns "" on any
	 * failure, including non-success status codes where getInputStream throws, and null only if
	 * the caller is interrupted while waiting. The worker thread and join work as in
	 * getHttpDataString_forLogin.
	 */
	public static String getHttpDataString(final String URL) {
		DLog.i("HttpCall", URL);
		final String[] resForString = { "" };   // this call's answer alone, apart from other threads' calls
		/**
		 * http 통신이 네트웍스쓰레드에서 처리되어야하므로 새로운 쓰레드 생성후 그안에서 통신 처리
		 */
		Thread mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				DLog.i("http_forLogin call", URL);
				HttpURLConnection con = null;
				try {
					URL url = new URL(URL);

					con = (HttpURLConnection) url.openConnection();
					con.setUseCaches(false); //캐싱데이터를 받을지 안받을지

					// With no charset given, InputStreamReader decodes with the platform default
					// charset and ignores any charset the server declares.
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(con.getInputStream()));
					StringBuffer buffer = new StringBuffer();
					// Reads one char at a time until -1. Unlike the readLine loops in getHttpJson,
					// this keeps newline characters in the result.
					while(true){
						int cur = reader.read();
						if(cur == -1){
							break;
						}
						buffer.append((char)cur);
					}
					reader.close();

					resForString[0] = buffer.toString();

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs on success and failure alike, so the connection is released even when
					// reading throws.
					if (con != null) con.disconnect();
				}
			}
		});

		mThread.start(); // http통신을 하는 쓰레드 시작

		/**
		 * http통신하는 스레드가 종료될때까지 이 메서드가 종료되면 안되도록 하기위해 join()을 이용
		 */
		try {
			mThread.join();
			return resForString[0];
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * POSTs postPara as a text/plain body and returns the response with line breaks removed. It
	 * returns "" on any failure and null only when interrupted while joining. With flagEncoding
	 * true, the whole body is URL-encoded with the one-argument URLEncoder.encode, which uses the
	 * platform default charset, so "a=b c" is sent as "a%3Db+c".
	 */
	public static String getHttpJson(final String serverUrl, final String postPara, final boolean flagEncoding) {
		/**
		 * 파라미터 serverUrl : 데이터를 가져올 서버의 주소 String
		 * postPara : 서버에 post로 보낼 파라미터 스트링 ex) "string=paramString" boolean flagEncoding
		 * : URL인코딩 여부 true
		 */
		final String[] resForString = { "" };   // this call's answer alone, apart from other threads' calls
		Thread mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				URL url;
				HttpsURLConnection conHttps = null;
				HttpURLConnection conHttp = null;
				HttpURLConnection conUrl = null;
				StringBuilder stringBuilder = new StringBuilder();
				String body = postPara;
				
				try {
					if (flagEncoding)
						body = URLEncoder.encode(postPara);
					url = new URL(serverUrl);

					/**
					 * 서버와 통신을 하기위해 HttpURLConnection 과 HttpsURLConnection 변수 생성
					 */
					if (url.getProtocol().toLowerCase().equals("https")) {
						conHttps = (HttpsURLConnection) url.openConnection();
						conUrl = conHttps;
						conHttps.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
					} else {
						conHttp = (HttpURLConnection) url.openConnection();
						conUrl = conHttp;
					}
					
					// Method, caching and headers must all be set before getOutputStream, because
					// that call opens the connection and later header changes are refused.
					conUrl.setDoOutput(true);
					conUrl.setUseCaches(false);
					conUrl.setRequestMethod("POST"); // 서버와 통신은 POST 방식
					conUrl.setRequestProperty("Content-Type", "text/plain"); // 전송데이터형태 text/plain 타입
					conUrl.setRequestProperty("Content-Length", Integer.toString(body.length()));
					conUrl.setDoInput(true);
					
					// 데이터전송
					PrintWriter pWriter = new PrintWriter(new OutputStreamWriter(conUrl.getOutputStream(), "UTF-8"));
					pWriter.write(body);
					// PrintWriter buffers, so flush must push the body into the connection stream
					// before getInputStream sends the request and reads the reply.
					pWriter.flush();

					/**
					 * 서버측으로부터 접속한 URL의 BufferedReader 객체를 얻고 접속한 URL의 소스코드를 읽는다.
					 */
					BufferedReader bReader = new BufferedReader(new InputStreamReader(conUrl.getInputStream(), "UTF-8"));
					String line;
					// readLine drops line terminators, so a reply of "{\"a\":1}\n{\"b\":2}" comes
					// back as one line with nothing between the two objects.
					while ((line = bReader.readLine()) != null)
						stringBuilder.append(line);

					resForString[0] = stringBuilder.toString();
					// disconnect is reached only on the success path. When an exception is thrown,
					// the catch below leaves the connection as it is.
					conUrl.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		mThread.start();
		try {
			mThread.join();
			return resForString[0];
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * Same request as getHttpJson, but it runs on the calling thread, so it must not be called
	 * from the Android main thread. It encodes the body and decodes the reply as EUC-KR instead of
	 * UTF-8. Failures are thrown as a plain Exception rather than returned as "", which is why
	 * getHttpJsonEucFilter wraps it in a try.
	 */
	public static String getHttpJsonEuc(final String serverUrl, final String postPara, final boolean flagEncoding) throws Exception {
		/**
		 * 파라미터 serverUrl : 데이터를 가져올 서버의 주소 String
		 * postPara : 서버에 post로 보낼 파라미터 스트링 ex) "string=paramString" boolean flagEncoding
		 * : URL인코딩 여부 true
		 */

		URL url;
		HttpsURLConnection conHttps = null;
		HttpURLConnection conHttp = null;
		HttpURLConnection conUrl = null;
		StringBuilder stringBuilder = new StringBuilder();
		String body = postPara;

		try {
			if (flagEncoding) {
				body = URLEncoder.encode(postPara);
			}		
			url = new URL(serverUrl);
			
			/**
			 * 서버와 통신을 하기위해 HttpURLConnection 과 HttpsURLConnection 변수 생성
			 */
			if (url.getProtocol().toLowerCase().equals("https")) {
				conHttps = (HttpsURLConnection) url.openConnection();
				conUrl = conHttps;
				conHttps.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
				
			} else {
				conHttp = (HttpURLConnection) url.openConnection();
				conUrl = conHttp;
			}
			conUrl.setDoOutput(true);
			conUrl.setUseCaches(false);
			conUrl.setRequestMethod("POST"); // 서버와 통신은 POST 방식
			conUrl.setRequestProperty("Content-Type", "text/plain"); // 전송데이터형태 text/plain 타입
			conUrl.setRequestProperty("Content-Length", Integer.toString(body.length()));
			conUrl.setDoInput(true);

			// 데이터전송

			PrintWriter pWriter = new PrintWriter(new OutputStreamWriter(conUrl.getOutputStream(), "euc-kr"));
			pWriter.write(body);
			pWriter.flush();

			/**
			 * 서버측으로부터 접속한 URL의 BufferedReader 객체를 얻고 접속한 URL의 소스코드를 읽는다.
			 */

			BufferedReader bReader = new BufferedReader(new InputStreamReader(conUrl.getInputStream(), "euc-kr"));
			String line;
			while ((line = bReader.readLine()) != null) {
				stringBuilder.append(line);
			}

			conUrl.disconnect();
		} catch (MalformedURLException e) {
			throw new Exception(e.getMessage());
		} catch (IOException e) {
			throw new Exception(e.getMessage());
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		return stringBuilder.toString();
	}
	
	/**
	 * Calls getHttpJson up to three times in a row with no delay, stopping at the first non-empty
	 * reply. Trace: retry_cnt becomes 1, 2, 3 after each attempt, and the loop condition fails at
	 * 3. An empty or null final result is returned as null, so callers only need a null check.
	 */
	public static String getHttpJsonFilter(final String serverUrl, final String postPara, final boolean flagEncoding) {
		/**
		 * 파라미터 serverUrl : 데이터를 가져올 서버의 주소 String
		 * postPara : 서버에 post로 보낼 파라미터 스트링 ex) "string=paramString" boolean flagEncoding
		 * : URL인코딩 여부 true
		 */
		String result = null;
		int retry_cnt = 0;
		do {

			try {
				result = SHPro.getHttpJson(serverUrl, postPara, flagEncoding);
			} catch (Exception e) {
				e.printStackTrace();
			}
			retry_cnt++;
		} while (retry_cnt <= 2 && (result == null || result.length() <= 0));

		if (result == null || result.length() == 0)
			result = null;

		return result;
	}

	/**
	 * EUC-KR counterpart of getHttpJsonFilter, with the same three-attempt limit and null result.
	 * Here the catch matters, because each failed attempt of getHttpJsonEuc throws instead of
	 * returning "".
	 */
	public static String getHttpJsonEucFilter(final String serverUrl, final String postPara, final boolean flagEncoding) {
		/**
		 * 파라미터 serverUrl : 데이터를 가져올 서버의 주소 String
		 * postPara : 서버에 post로 보낼 파라미터 스트링 ex) "string=paramString" boolean flagEncoding
		 * : URL인코딩 여부 true
		 */

		String result = null;
		int retry_cnt = 0;
		do {

			try {
				result = SHPro.getHttpJsonEuc(serverUrl, postPara, flagEncoding);
			} catch (Exception e) {
				e.printStackTrace();
			}
			retry_cnt++;
		} while (retry_cnt <= 2 && (result == null || result.length() <= 0));

		if (result == null || result.length() == 0)
			result = null;

		return result;
	}


	/**
	 * Downloads and decodes an image synchronously on the calling thread. It returns null when the
	 * connection or read throws, or when BitmapFactory cannot decode the bytes. Every caller here
	 * runs it once per list row, so list loads block for each image.
	 */
	public static Bitmap getImageFromURL(String imageURL) {
		Bitmap img = null;
		try {
			URL aURL = new URL(imageURL);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			int nSize = conn.getContentLength();

			// The stream buffer is sized from the server's Content-Length header.
			BufferedInputStream bis = new BufferedInputStream(conn.getInputStream(), nSize);
			img = BitmapFactory.decodeStream(bis);
			bis.close();

		} catch (Exception e) {
		    e.printStackTrace();
		}

		return img;
	}

	/**
	 * Parses the first eight characters as year, month and day (yyyyMMdd) and returns the month
	 * and day as two-digit numbers followed by the Korean unit text of the pattern. If the input
	 * does not parse, parse returns null through the ParsePosition form, and format then throws a
	 * NullPointerException.
	 */
	public static String getMMddDate(String strDate){
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		Date Date = null;

		Date = format.parse(strDate, new ParsePosition(0));        //입력받은 문자열을 Date형식으로 변환
		SimpleDateFormat newDate = new SimpleDateFormat("MM월 dd일" , Locale.KOREAN);
		return newDate.format(Date);
	}

	/**
	 * Parses HHmmss text and keeps only hours and minutes, so "143005" becomes "14:30". Unparsable
	 * input makes parse return null, and format then throws, as in getMMddDate.
	 */
	public static String gethhmmDate(String strDate){
		SimpleDateFormat format = new SimpleDateFormat("HHmmss");
		Date Date = null;

		Date = format.parse(strDate, new ParsePosition(0));        //입력받은 문자열을 Date형식으로 변환
		SimpleDateFormat newDate = new SimpleDateFormat("HH:mm", Locale.KOREAN);
		return newDate.format(Date);
	}

	/**
	 * Fetches the key document through the POST-based fetcher and parses it as a JSON object. A
	 * failed request yields "", which the JSONObject constructor rejects, so the method returns
	 * null. It also returns null when the body is not a JSON object or the fetch was interrupted.
	 */
	public static JSONObject getPublicKey() {
		String url = SHVar.get().getPublicKeyUrl;
		DLog.i("RSA",url);
		String data = getHttpDataString_forLogin(url);
		JSONObject jsonObject = null;
		DLog.i("RSA","<getPublicKey> : " + data);

		if (data != null) {
			try {
				jsonObject = new JSONObject(data);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return jsonObject;
		}
		return null;
	}

    /**
     * Logs in with id and password and fills SHVar.get().myData from the first reply row whose
     * login_status is LOGIN_OK. Return codes: 0 when fully logged in; 1, 2 or -1 for the type
     * codes A, B or anything other than C; -404 when there is no reply, no OK row, or parsing
     * fails. Only the 0 path sets bLogin, registers the push token and reloads charged info.
     */
    public static int Login(String id, String passwd) {
    	int retVal = -404;

		String urlStr = "";
		try {
			// The query shape depends on the stored site code. J1 sends id and passwd. M1 sends
			// nickname URL-encoded as EUC-KR with is_rsa=Y. Any other code sends the same M1 keys
			// with the nickname unencoded. passwd is inserted as given in every branch.
			if (SHPre.getPlaySite().equals("J1")) {
				urlStr = String.format("%s&id=%s&passwd=%s", SHVar.get().loginUrl, id, passwd);
			} else if (SHPre.getPlaySite().equals("M1")) {
				urlStr = String.format("%s&nickname=%s&is_rsa=Y&pw=%s", SHVar.get().loginUrl, URLEncoder.encode(id, "EUC-KR"), passwd);
			} else {
				urlStr = String.format("%s&nickname=%s&is_rsa=Y&pw=%s", SHVar.get().loginUrl, id,  passwd);
			}

			// 계정 정보가 포함된 전체 URL은 로그에 남기지 않음
			DLog.i("call url", SHVar.get().loginUrl);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Cleared before the request so that every failure or early-return path below leaves the
		// user marked as logged out.
		SHVar.get().bLogin = false;
    	
    	DLog.i("pdf", "<login post> : " + SHVar.get().loginUrl);

		String data = SHPro.getHttpDataString_forLogin(urlStr);
    	
    	DLog.i("pdf", "<login> : " + data);
    	
    	if(data != null) {
    		try {
    			
    			JSONArray j_array = null;
    			j_array = new JSONArray(data);
    			for (int i = 0; i < j_array.length(); i++) {
    				
    				JSONObject j_object = j_array.getJSONObject(i);
    				
    				// getString throws when a key is missing, and that jumps to the outer catch,
    				// ending the loop with -404. Fields already copied into myData are not rolled
    				// back.
    				String ret = j_object.getString("login_status");
    				if(ret != null) {
    					if(ret.compareTo("LOGIN_OK") == 0) {

							SHVar.get().myData.accnt_id = j_object.getString("accnt_id");
							SHVar.get().myData.nickname = j_object.getString("nickname");
							// user_type is the only optional field here. Its absence is only
							// logged, while a missing user_status or route aborts the whole parse.
							try {
								SHVar.get().myData.user_type = j_object.getString("user_type");
							} catch(JSONException e) {
								e.printStackTrace();
							}
							SHVar.get().myData.user_status = j_object.getString("user_status");
							SHVar.get().myData.corp_cd = j_object.getString("route");
							
							// type이 C가 아니면 로그인 처리 없이 결과 코드만 반환
							if ( j_object.has("type") && j_object.has("user_id")) {
								SHVar.get().myData.user_id = j_object.getString("user_id");
								if ( "A".equals(j_object.getString("type")) ) {
									retVal = 1;
									break;
								} else if ( "B".equals(j_object.getString("type")) ) {
									retVal = 2;
									break;
								} else if ( !"C".equals(j_object.getString("type")) ) {
									retVal = -1;
									break;
								}
							}

    						SHVar.get().bLogin = true;

							// Registers the stored push registration id against the account id.
							// The server's result is only logged, and a JSON error here is
							// swallowed, so a failed registration does not change the login
							// outcome of 0.
							try {
								String regId = SHPre.getRegId();
								String accnt_id = SHVar.get().myData.accnt_id;
								String url = String.format(SHVar.get().siteUrl + "/live/regPushInfo.do?type=DMI&reg_id=" + regId + "&os=Android&id=" + accnt_id + "&corp="+ SHVar.get().myCorp);
								DLog.i("API_CALL", "call url : " + url);
								String json = SHPro.getHttpDataString(url);
								DLog.i("API_CALL", "return data : " + json);
								JSONObject o = new JSONObject(json);
								int result = o.getInt("result");

								DLog.i("API_CALL", url + " //// ==> result_number : " + result);

							} catch (JSONException e) {
								e.printStackTrace();
							}

							retVal = 0;
							break;
    					}
    				}
    			}
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
    	
    	// Runs only after the 0 path, so ChargedInfoList and ChargedInfo_analList are refreshed
    	// for the account that just logged in.
    	if(SHVar.get().bLogin) {

			getChargedInfo(SHVar.get().myData.accnt_id);

    	}

    	return retVal;
    	
    }

	/**
	 * Same reply handling and return codes as Login, but keyed by nid_acckey with an "N_" prefix
	 * and fetched with GET through getHttpDataString. Here the default code is -400 rather than
	 * -404, so no reply, no LOGIN_OK row or a parse error returns -400. Unlike Login, the full
	 * request URL is written to the log.
	 */
	public static int naverLogin(String nid_acckey) {
		int retVal = -400;

		String urlStr = String.format("%s&id=N_%s", SHVar.get().naverLoginUrl,  nid_acckey);

		DLog.i("call url", urlStr);

		SHVar.get().bLogin = false;

		DLog.i("pdf", "<login post> : " + urlStr);

		// getHttpDataString returns "" on failure, so the null check below passes and the
		// JSONArray constructor then rejects the empty text, ending in -400.
		String data = SHPro.getHttpDataString(urlStr);

		DLog.i("pdf", "<login> : " + data);

		if(data != null) {
			try {

				JSONArray j_array = null;
				j_array = new JSONArray(data);
				for (int i = 0; i < j_array.length(); i++) {

					JSONObject j_object = j_array.getJSONObject(i);

					String ret = j_object.getString("login_status");
					if(ret != null) {
						if(ret.compareTo("LOGIN_OK") == 0) {

							SHVar.get().myData.accnt_id = j_object.getString("accnt_id");
							SHVar.get().myData.nickname = j_object.getString("nickname");
							try {
								SHVar.get().myData.user_type = j_object.getString("user_type");
							} catch(JSONException e) {
								e.printStackTrace();
							}
							SHVar.get().myData.user_status = j_object.getString("user_status");
							SHVar.get().myData.corp_cd = j_object.getString("route");

							// type이 C가 아니면 로그인 처리 없이 결과 코드만 반환
							if ( j_object.has("type") && j_object.has("user_id")) {
								SHVar.get().myData.user_id = j_object.getString("user_id");
								if ( "A".equals(j_object.getString("type")) ) {
									retVal = 1;
									break;
								} else if ( "B".equals(j_object.getString("type")) ) {
									retVal = 2;
									break;
								} else if ( !"C".equals(j_object.getString("type")) ) {
									retVal = -1;
									break;
								}
							}

							SHVar.get().bLogin = true;

							try {
								String regId = SHPre.getRegId();
								String id = SHVar.get().myData.accnt_id;
								String url = String.format(SHVar.get().siteUrl + "/live/regPushInfo.do?type=DMI&reg_id=" + regId + "&os=Android&id=" + id + "&corp="+ SHVar.get().myCorp);
								DLog.i("API_CALL", "call url : " + url);
								String json = SHPro.getHttpDataString(url);
								DLog.i("API_CALL", "return data : " + json);
								JSONObject o = new JSONObject(json);
								int result = o.getInt("result");

								DLog.i("API_CALL", url + " //// ==> result_number : " + result);

							} catch (JSONException e) {
								e.printStackTrace();
							}

							retVal = 0;
							break;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if(SHVar.get().bLogin) {

			getChargedInfo(SHVar.get().myData.accnt_id);

		}

		return retVal;

	}

	
    /**
     * Loads the FREE on-air list into a new AirOpenFree list. It reuses or creates the shared
     * BroadData for each row, downloads each broadcaster image once, and caches one thumbnail per
     * site_anal_id in AirOpenFreeThumb. It returns 0, or -404 when there is no reply or parsing
     * fails; rows handled before a failure stay in the list.
     */
    public static int getAirOpenFreeList() {
    	JSONArray j_array = null;
    	int retVal = 0;
    	// The list is replaced rather than cleared before the request. A holder of the old list
    	// reference keeps the earlier contents, and a failed request leaves AirOpenFree empty.
    	SHVar.get().AirOpenFree = null;
		SHVar.get().AirOpenFree = new ArrayList<BroadData>();

    	String urlStr = String.format("%s&type=FREE",  SHVar.get().onAirListUrl);
    	DLog.i("call url", urlStr);
    	
    	String data = SHPro.getHttpJsonFilter(urlStr, "", false);

		DLog.i("pdf", "<free>"+data);

    	
    	if(data != null) {
    		try {
    			j_array = new JSONArray(data);
    			SHVar.get().AirOpenFree.clear();
    			for (int i = 0; i < j_array.length(); i++) {
    				
    				JSONObject j_object = j_array.getJSONObject(i);
    				
					String site_anal_id = j_object.getString("site_anal_id");

					// BroadList is the shared cache keyed by site_anal_id. The same BroadData
					// instance can appear in AirOpenFree and AirAll, and each list load overwrites
					// its fields.
					BroadData broadData = SHVar.get().BroadList.get(site_anal_id);
					if (broadData == null) {
						broadData = new BroadData();
						SHVar.get().BroadList.put(site_anal_id, broadData);

					}

    				if(broadData != null) {
    					broadData.anal_id = j_object.getString("anal_id");

						broadData.anal_nick = j_object.getString("anal_nick");
						broadData.room_title = j_object.getString("room_title");
						broadData.bdate = j_object.getString("bdate");
						broadData.stime = j_object.getString("stime");
						broadData.etime = j_object.getString("etime");
						broadData.is_cost = j_object.getString("is_cost");
						broadData.anal_image_s = j_object.getString("anal_image_s");
						broadData.anal_image_m = j_object.getString("anal_image_m");
						broadData.anal_image_l = j_object.getString("anal_image_l");
						broadData.room_num = j_object.getString("room_num");
						broadData.status = j_object.getString("status");

						broadData.cur_user = j_object.getString("cur_user");
						broadData.corp = j_object.getString("corp");
						broadData.player = j_object.getString("player");
						broadData.service_type = j_object.getString("service_type");

						// Keeps site_anal_id when the reply has a non-empty value and otherwise
						// falls back to anal_id. The finally block applies the fallback on both
						// the normal and the exception path.
						try {
							broadData.site_anal_id = j_object.getString("site_anal_id");
						} catch (Exception e){
							if(broadData.site_anal_id == null || "".equals(broadData.site_anal_id)) {
								broadData.site_anal_id = broadData.anal_id;
							}
						} finally {
							if(broadData.site_anal_id == null || "".equals(broadData.site_anal_id)) {
								broadData.site_anal_id = broadData.anal_id;
							}
						}

 						SHVar.get().AirOpenFree.add(broadData);
 						// image_m is downloaded only while it is still null, so a cached BroadData
 						// keeps its first image across reloads. Large screens use the anal_image_l
 						// URL instead of anal_image_m.
 						if(broadData.image_m == null) {
							if(SHVar.get().isScreenBig) {
 								broadData.image_m = getImageFromURL(broadData.anal_image_l);
							}
							else {
 								broadData.image_m = getImageFromURL(broadData.anal_image_m);
							}

 						}
    					if(broadData.strDate == null) {
    						broadData.setDate();
    					}

						// room_num is read as one leading code letter, then the broadcaster id,
						// then a 14-character tail. For "J" + "abc" + 14 digits, vod_num is the 14
						// digits and anal_id is "abc". room_num must be at least 15 characters; a
						// shorter value makes substring throw an exception that the JSONException
						// handler does not catch.
						String vod_num = broadData.room_num.substring(broadData.room_num.length() - 14,
								broadData.room_num.length());
						String anal_id = broadData.room_num.substring(1, broadData.room_num.length() - 14);

						Bitmap preImg = SHVar.get().AirOpenFreeThumb.get(site_anal_id);

						// Thumbnails are fetched only when none is cached for this site_anal_id,
						// so a reload does not download them again.
						if(preImg == null) {
							String dir_name = "live";
							// The first room_num letter picks the thumbnail folder: "J" gives
							// live_j1, "M" gives live_m1, and anything else gives live. The path
							// is vodServer/vod/<folder>/<id>/<14-char tail>/<id>.jpg.
							if(broadData.room_num.substring(0, 1).equals("J")){
								dir_name = "live_j1";
							}
							else if(broadData.room_num.substring(0, 1).equals("M")){
								dir_name = "live_m1";
							}
							String thumb = SHVar.get().vodServer + "/vod/"+dir_name+"/" + anal_id + "/" + vod_num + "/" + anal_id
									+ ".jpg";
							Bitmap thumbnail = SHPro.getImageFromURL(thumb);

							SHVar.get().AirOpenFreeThumb.put(site_anal_id, thumbnail);
						}
    				}
                }
            } catch (JSONException e) {
            	retVal = -404;
            	e.printStackTrace();
            }
    	}
    	else
    		retVal = -404;
    	return retVal;
    }

    /**
     * Loads the ALL on-air list into AirAll, reusing the shared BroadData objects from BroadList,
     * and downloads each missing image. The image URL comes from the caret-separated ad_url field
     * rather than the anal_image fields. It returns 0, or -404 when there is no reply or parsing
     * fails.
     */
    public static int getAirAllList() {
    	JSONArray j_array = null;
    	int retVal = 0;
    	String urlStr = String.format("%s&type=ALL",  SHVar.get().onAirListUrl);
    	DLog.i("call url", urlStr);
    	String data = SHPro.getHttpJsonFilter(urlStr, "", false);
    	if(data != null) {
			DLog.i("pdf", "<all>"+data);

			try {
    			// Clearing before the parse means an unparsable reply leaves AirAll empty instead
    			// of showing the previous list.
    			SHVar.get().AirAll.clear();
    			j_array = new JSONArray(data);
    			SHVar.get().AirAll.clear();
                for (int i = 0; i < j_array.length(); i++) {                         
                    JSONObject j_object = j_array.getJSONObject(i);
                    
					String site_anal_id = j_object.getString("site_anal_id");

					BroadData broadData = SHVar.get().BroadList.get(site_anal_id);
					if (broadData == null) {
						broadData = new BroadData();
						SHVar.get().BroadList.put(site_anal_id, broadData);
					}
                    if(broadData != null) {
                    	broadData.anal_id = j_object.getString("anal_id");
						broadData.anal_nick = j_object.getString("anal_nick");
						broadData.room_title = j_object.getString("room_title");
						broadData.bdate = j_object.getString("bdate");
						broadData.stime = j_object.getString("stime");
						broadData.etime = j_object.getString("etime");
						broadData.is_cost = j_object.getString("is_cost");
						String url_data = j_object.getString("ad_url");
						// Picks the image URL by element position. For "a^b^c", large screens take
						// c and others take b. For "a^b", every screen takes b. A single element
						// leaves anal_image_m as it was on the reused BroadData.
						String[] url_list = url_data.split("\\^");

						if (url_list.length >= 2) {
							if(SHVar.get().isScreenBig && url_list.length >= 3) {
								broadData.anal_image_m = url_list[2];
							}
							else {
								broadData.anal_image_m = url_list[1];
							}
						}
						broadData.room_num = j_object.getString("room_num");
						broadData.status = j_object.getString("status");

						broadData.cur_user = j_object.getString("cur_user");
						broadData.corp = j_object.getString("corp");
						broadData.player = j_object.getString("player");

						try {
							broadData.site_anal_id = j_object.getString("site_anal_id");
						} catch (Exception e){
							if(broadData.site_anal_id == null || "".equals(broadData.site_anal_id)) {
								broadData.site_anal_id = broadData.anal_id;
							}
						} finally {
							if(broadData.site_anal_id == null || "".equals(broadData.site_anal_id)) {
								broadData.site_anal_id = broadData.anal_id;
							}
						}

						SHVar.get().AirAll.add(broadData);
 						// Unlike getAirOpenFreeList, the image size was already chosen when
 						// picking from ad_url, and image_m is filled only when it is still
 						// missing.
 						if(broadData.image_m == null) {
 							broadData.image_m = getImageFromURL(broadData.anal_image_m);
 						}
    					if(broadData.strDate == null) {
    						broadData.setDate();
    					}
                    }
                }
            } catch (JSONException e) {
            	retVal = -404;
            	e.printStackTrace();
            }
    	}
    	else
    		retVal = -404;
    	return retVal;
    }

	/**
	 * Same load into AirAll as getAirAllList, but with no image downloads. It always takes the
	 * second ad_url element whatever the screen size, and service_type is optional rather than
	 * required.
	 */
	public static int getAirAllListNotBitmap() {
		JSONArray j_array = null;
		int retVal = 0;
		String urlStr = String.format("%s&type=ALL",  SHVar.get().onAirListUrl);
		DLog.i("call url", urlStr);
		String data = SHPro.getHttpJsonFilter(urlStr, "", false);
		if(data != null) {
			DLog.i("pdf", "<all not bmp>"+data);

			try {
				SHVar.get().AirAll.clear();
				j_array = new JSONArray(data);
				SHVar.get().AirAll.clear();
				for (int i = 0; i < j_array.length(); i++) {
					JSONObject j_object = j_array.getJSONObject(i);

					String site_anal_id = j_object.getString("site_anal_id");

					BroadData broadData = SHVar.get().BroadList.get(site_anal_id);
					if (broadData == null) {
						broadData = new BroadData();
						SHVar.get().BroadList.put(site_anal_id, broadData);
					}

					if(broadData != null) {
						broadData.anal_id = j_object.getString("anal_id");
						broadData.anal_nick = j_object.getString("anal_nick");
						broadData.room_title = j_object.getString("room_title");
						broadData.bdate = j_object.getString("bdate");
						broadData.stime = j_object.getString("stime");
						broadData.etime = j_object.getString("etime");
						broadData.is_cost = j_object.getString("is_cost");
						String url_data = j_object.getString("ad_url");
						String[] url_list = url_data.split("\\^");
						if (url_list.length >= 2) {
							broadData.anal_image_m = url_list[1];
						}
						broadData.room_num = j_object.getString("room_num");
						broadData.status = j_object.getString("status");

						broadData.cur_user = j_object.getString("cur_user");
						broadData.corp = j_object.getString("corp");
						broadData.player = j_object.getString("player");

                        if(j_object.has("service_type")) {
                            broadData.service_type = j_object.getString("service_type");
                        }

						try {
							broadData.site_anal_id = j_object.getString("site_anal_id");
						} catch (Exception e){
							if(broadData.site_anal_id == null || "".equals(broadData.site_anal_id)) {
								broadData.site_anal_id = broadData.anal_id;
							}
						} finally {
							if(broadData.site_anal_id == null || "".equals(broadData.site_anal_id)) {
								broadData.site_anal_id = broadData.anal_id;
							}
						}
						if(broadData.strDate == null) {
							broadData.setDate();
						}

							SHVar.get().AirAll.add(broadData);
					}
				}
			} catch (JSONException e) {
				retVal = -404;
				e.printStackTrace();
			}
		}
		else
			retVal = -404;
		return retVal;
	}


    /**
     * Fetches the SPCL schedule for one broadcaster and rebuilds that BroadData's AirList with one
     * LiveData per reply row. The BroadData is keyed by the anal_id argument rather than by a
     * reply field. Each row overwrites the same BroadData fields, so after the loop it holds the
     * values of the last row.
     */
    public static int getAirBroadOpenList(String anal_id, String type) {
    	JSONArray j_array = null;
    	int retVal = 0;
    	String urlStr = String.format("%s&type=SPCL&anal_id=%s",  SHVar.get().onAirListUrl, anal_id);
    	DLog.i("call url", urlStr);
    	
    	String data = SHPro.getHttpJsonFilter(urlStr, "",  false);

		DLog.i("pdf", "<AirBroadOpenList>"+data);
    	
    	if(data != null) {
    		
    		try {
    			j_array = new JSONArray(data);
    			
    			BroadData broadData = SHVar.get().BroadList.get(anal_id);
    			if (broadData == null) {
    				broadData = new BroadData();
    				SHVar.get().BroadList.put(anal_id, broadData);
    				
    			}
    			
    			// AirList is cleared after a successful parse, so a failed request keeps the
    			// previous schedule.
    			broadData.AirList.clear();
    			
    			
    			for (int i = 0; i < j_array.length(); i++) {
    				
    				JSONObject j_object = j_array.getJSONObject(i);
    				
    				if(broadData != null) {
    					broadData.anal_id = j_object.getString("anal_id");
						broadData.anal_nick = j_object.getString("anal_nick");
						broadData.room_title = j_object.getString("room_title");
						broadData.bdate = j_object.getString("bdate");
						broadData.stime = j_object.getString("stime");
						broadData.etime = j_object.getString("etime");
						broadData.is_cost = j_object.getString("is_cost");
						broadData.anal_image_s = j_object.getString("anal_image_s");
						broadData.anal_image_m = j_object.getString("anal_image_m");
						broadData.anal_image_l = j_object.getString("anal_image_l");
						broadData.room_num = j_object.getString("room_num");
						broadData.status = j_object.getString("status");

						broadData.cur_user = j_object.getString("cur_user");
						broadData.corp = j_object.getString("corp");
						broadData.player = j_object.getString("player");
						try {
							broadData.site_anal_id = j_object.getString("site_anal_id");
						} catch (Exception e){
							if(broadData.site_anal_id == null || "".equals(broadData.site_anal_id)) {
								broadData.site_anal_id = broadData.anal_id;
							}
						} finally {
							if(broadData.site_anal_id == null || "".equals(broadData.site_anal_id)) {
								broadData.site_anal_id = broadData.anal_id;
							}
						}
    					LiveData liveData = new LiveData();

    					liveData.room_title = broadData.room_title;
    					liveData.bdate = broadData.bdate;
    					liveData.stime = broadData.stime;
    					liveData.etime = broadData.etime;

    					liveData.setDate();
    					broadData.AirList.add(liveData);
                    }
                }
    			
                // setDate runs once, after the loop, and only when strDate is still null, so it
                // reflects the last row the first time this BroadData is filled.
                if(broadData.strDate == null) {
                    broadData.setDate();
                }  
    			
            } catch (JSONException e) {
            	retVal = -404;
            	e.printStackTrace();
            }
    	}
    	else
    		retVal = -404;
    	return retVal;
    }


	/**
	 * Fetches the SPCR recording list for one broadcaster into its VodList, plus one image. The
	 * list is filled only when VodList is empty, so later calls return 0 without refreshing it. It
	 * returns -404 when there is no reply or parsing fails.
	 */
	public static int getAirBroadVodList(String anal_id, String type) {
		JSONArray j_array = null;
		int retVal = 0;
		String urlStr = String.format("%s&type=SPCR&anal_id=%s",  SHVar.get().onAirListUrl, anal_id);
		DLog.i("call url", urlStr);

		String data = SHPro.getHttpJsonFilter(urlStr, "",  false);

		DLog.i("pdf", "<vod list>"+data);

		if(data != null) {

			try {
				j_array = new JSONArray(data);

				BroadData broadData = SHVar.get().BroadList.get(anal_id);
				if (broadData == null) {
					broadData = new BroadData();
					SHVar.get().BroadList.put(anal_id, broadData);

				}

				if(broadData.VodList.size() == 0) {

					for (int i = 0; i < j_array.length(); i++) {

						JSONObject j_object = j_array.getJSONObject(i);

						if (broadData != null) {
							broadData.anal_id = j_object.getString("anal_id");
							broadData.anal_nick = j_object.getString("anal_nick");
							broadData.room_title = j_object.getString("room_title");
							DLog.i("vod_title", broadData.room_title);
							broadData.bdate = j_object.getString("bdate");
							broadData.stime = j_object.getString("stime");
							broadData.etime = j_object.getString("etime");
							broadData.is_cost = j_object.getString("is_cost");
							broadData.anal_image_s = j_object.getString("anal_image_s");
							broadData.anal_image_m = j_object.getString("anal_image_m");
							broadData.anal_image_l = j_object.getString("anal_image_l");
							broadData.room_num = j_object.getString("room_num");
							broadData.status = j_object.getString("status");

							broadData.cur_user = j_object.getString("cur_user");
							broadData.corp = j_object.getString("corp");
							broadData.player = j_object.getString("player");
							try {
								broadData.site_anal_id = j_object.getString("site_anal_id");
							} catch (Exception e) {
								if (broadData.site_anal_id == null || "".equals(broadData.site_anal_id)) {
									broadData.site_anal_id = broadData.anal_id;
								}
							} finally {
								if (broadData.site_anal_id == null || "".equals(broadData.site_anal_id)) {
									broadData.site_anal_id = broadData.anal_id;
								}
							}

							VodData vodData = new VodData();

							vodData.room_title = broadData.room_title;
							vodData.corp = broadData.corp;

							// Splits room_num as in getAirOpenFreeList: the first letter becomes
							// corp_code, the middle becomes anal_id, and the last 14 characters
							// become room_num. For "M" + "xyz" + 14 digits, corp_code is "M" and
							// anal_id is "xyz". The split uses 14 characters from the end, so
							// room_num needs at least 15 characters even though the guard checks
							// for more than 4.
							if (broadData.room_num != null && broadData.room_num.length() > 4) {

								String vod_num = broadData.room_num.substring(broadData.room_num.length() - 14, broadData.room_num.length());

								vodData.corp_code = broadData.room_num.substring(0, 1);
								vodData.anal_id = broadData.room_num.substring(1, broadData.room_num.length() - 14);
								vodData.room_num = vod_num;
							}


							vodData.bdate = broadData.bdate;
							vodData.stime = broadData.stime;
							vodData.etime = broadData.etime;
							vodData.player = broadData.player;
							vodData.is_cost = broadData.is_cost;
							vodData.status = broadData.status;

							vodData.setDate();

							broadData.VodList.add(vodData);
						}
					}
					// Runs once after the loop, so the image comes from the URL fields of the last
					// row. It is downloaded again whenever this branch runs, even if image_m is
					// already set.
					if(SHVar.get().isScreenBig) {
						broadData.image_m = getImageFromURL(broadData.anal_image_l);
					}
					else {
						broadData.image_m = getImageFromURL(broadData.anal_image_m);
					}

					if (broadData.strDate == null) {
						broadData.setDate();
					}
				}
			} catch (JSONException e) {
				retVal = -404;
				DLog.i("getVODList", "error : " + e.toString());
				e.printStackTrace();
			}
		}
		else
			retVal = -404;
		return retVal;
	}
    
    /**
     * Appends one page of up to 30 push messages to PushList. The account id is included only when
     * logged in. The list is never cleared here, so loading successive pages builds up the full
     * history, and a caller wanting a fresh list must clear it first. nickname, time, message and
     * rich_url are URL-decoded as EUC-KR.
     */
    public static void getPushList(int page) {

		String urlString;
		if(SHVar.get().bLogin){
			urlString = String.format(SHVar.get().siteUrl + "/live/getPushList.do?page="+page+"&rowCnt=30&os=Android&accnt_id=" + SHVar.get().myData.accnt_id + "&corp="+SHVar.get().myCorp);
		}else{
			urlString = String.format(SHVar.get().siteUrl + "/live/getPushList.do?page="+page+"&rowCnt=30&os=Android&corp="+SHVar.get().myCorp);
		}
    	DLog.i("call url", urlString);
		String json = SHPro.getHttpJsonFilter(urlString, "", false);
		DLog.d("getPushList", SHVar.get().myData.accnt_id);
		DLog.i("call url", urlString);
		try {
			if(json !=null) {
    			JSONArray j_array =  new JSONArray(json);
    			for(int k=0; k<j_array.length(); k++) {
					JSONObject j_object = j_array.getJSONObject(k);
					PushData push = new PushData();
						
					if(!j_object.getString("seq").equals(null)) push.seq = j_object.getString("seq");
					if(!j_object.getString("sender_nick").equals(null)) push.sender_nick = URLDecoder.decode(j_object.getString("sender_nick"), "EUC-KR");
					if(!j_object.getString("send_time").equals(null)) push.rcv_date = URLDecoder.decode(j_object.getString("send_time"), "EUC-KR");
					if(!j_object.getString("msg").equals(null)) push.noti_msg = URLDecoder.decode(j_object.getString("msg"), "EUC-KR");
					if(!j_object.getString("is_cost").equals(null)) push.is_cost = j_object.getString("is_cost");
					if(!j_object.getString("corp").equals(null)) push.corp = j_object.getString("corp");
					if(!j_object.getString("anal_id").equals(null)) push.anal_id = j_object.getString("anal_id");
					if(!j_object.getString("rich_type").equals(null)) push.type = j_object.getString("rich_type");

					// rich_url is optional: any failure reading or decoding it stores "" instead.
					// A missing key among the fields above it ends the whole loop in the
					// JSONException handler.
					try {
						if (!j_object.getString("rich_url").equals(null))
							push.rich_url = URLDecoder.decode(j_object.getString("rich_url"), "EUC-KR");
					}catch (Exception e){
						DLog.i("SHPro - getPushList", "rich_url error");
						e.printStackTrace();
						push.rich_url = "";
					}
					DLog.i("SHPro - getPushList", push.getString());
					SHVar.get().PushList.add(push);
    			}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    }
    
    
    /**
     * Appends one page of broadcaster messages to BroadSMS without clearing it, with the page sent
     * as next_page. is_cost is optional; every other key is required. It returns 0, or -404 when
     * there is no reply or parsing fails.
     */
    public static int getAirBroadSMSList(String anal_id, int page) {
    	JSONArray j_array = null;
    	int retVal = 0;
    	String urlStr = String.format("%s&anal_id=%s&next_page=%d",  SHVar.get().analSmsUrl, anal_id, page);
    	DLog.i("call url", urlStr);
    	String data = SHPro.getHttpJsonFilter(urlStr, "", false);

		DLog.i("pdf", "<SMS list>"+data);


		if(data != null) {
    		
    		try {
    			
    			j_array = new JSONArray(data);
    			
    			for (int i = 0; i < j_array.length(); i++) {
    				
    				JSONObject j_object = j_array.getJSONObject(i);
    				
    				SMSData smsData = new SMSData();

    					smsData.anal_id = j_object.getString("anal_id");
    					smsData.anal_nick = j_object.getString("anal_nick");
    					smsData.msg = j_object.getString("msg");
    					smsData.send_date = j_object.getString("send_date");
    					smsData.page= j_object.getString("page");
    					if ( j_object.has("is_cost") ) {
    						smsData.is_cost = j_object.getString("is_cost");
    					}
     					SHVar.get().BroadSMS.add(smsData);
                }
    			
            } catch (JSONException e) {
            	retVal = -404;
            	e.printStackTrace();
            }
    	}
    	else
    		retVal = -404;
    	return retVal;
    }

    
    /**
     * Replaces PriceList with the reply's price rows, calling setPrice on each. The list is
     * cleared only after the reply parses, so a failed request keeps the old prices. It returns 0,
     * or -404 when there is no reply or parsing fails.
     */
    public static int getAnalPrice(String analId) {
    	JSONArray j_array = null;
    	int retVal = 0;
    	String urlStr = String.format("%s&anal_id=%s",  SHVar.get().analPriceUrl, analId);
    	DLog.i("call url", urlStr);
    	String data = SHPro.getHttpJsonFilter(urlStr, "", false);

		DLog.i("pdf", "<getAnalPrice> : " + data);

    	if(data != null) {
    		try {
    			j_array = new JSONArray(data);
    			SHVar.get().PriceList.clear();
    			for (int i = 0; i < j_array.length(); i++) {
    				
    				JSONObject j_object = j_array.getJSONObject(i);
    				PriceData priceData = new PriceData();

    					priceData.anal_id = j_object.getString("anal_id");
    					priceData.anal_nick = j_object.getString("anal_nick");
    					priceData.period = j_object.getString("period");
    					priceData.price = j_object.getString("price");
    					priceData.discount_rate = j_object.getString("discount_rate");
    					priceData.setPrice();
    					SHVar.get().PriceList.add(priceData);
                }
            } catch (JSONException e) {
            	retVal = -404;
            	e.printStackTrace();
            }
    	}
    	else { retVal = -404;}
    	return retVal;
    }
    
    /**
     * Rebuilds FreeSMSList, keyed by anal_id, keeping only rows whose anal_id equals the
     * site_anal_id of some BroadData in AirAll. AirAll therefore has to be loaded first, through
     * getAirAllList or getAirAllListNotBitmap; with an empty AirAll the map ends up empty. It
     * returns 0, or -404 when there is no reply or parsing fails.
     */
    public static int getFreeSMS(String accnt_id) {
    	JSONArray j_array = null;
    	int retVal = 0;
    	String urlStr = String.format("%s&accnt_id=%s",  SHVar.get().freeSmsUrl, accnt_id);
    	DLog.i("call url", urlStr);
    	String data = SHPro.getHttpJsonFilter(urlStr, "", false);

		DLog.i("pdf", "<getFreeSms> : " + data);

    	if(data != null) {
    		try {
    			j_array = new JSONArray(data);
    			SHVar.get().FreeSMSList.clear();
    			for (int i = 0; i < j_array.length(); i++) {
    				
    				JSONObject j_object = j_array.getJSONObject(i);
    				FreeSMSData freeSMSData = new FreeSMSData();

    				freeSMSData.anal_id = j_object.getString("anal_id");
    				freeSMSData.anal_nick = j_object.getString("anal_nick");
    				freeSMSData.isReg = j_object.getString("isReg");

					int found = 0;
					// Scans all of AirAll even after a match. found only records whether at least
					// one match exists.
					for(int p = 0; p<SHVar.get().AirAll.size(); p++) {
						BroadData broadData = SHVar.get().AirAll.get(p);
						if(broadData.site_anal_id.equals(freeSMSData.anal_id)) {
							found = 1;
						}
					}

					if(found != 0) {
						SHVar.get().FreeSMSList.put(freeSMSData.anal_id, freeSMSData);
					}
                }
            } catch (JSONException e) {
            	retVal = -404;
            	e.printStackTrace();
            }
    	}
    	else { retVal = -404;}

		DLog.i("pdf", "<getFreeSms finish> : " + retVal);

    	return retVal;
    }
    
    /**
     * Sends one free-SMS setting to the same endpoint as getFreeSMS, adding anal_id and isReg. It
     * returns the reply's msg text, or null when there is no reply, the reply is not a JSON
     * object, or msg is missing.
     */
    public static String putFreeSMS(String accnt_id, String anal_id, String isReg) {

    	String msg = null;
    	String urlStr = String.format("%s&accnt_id=%s&anal_id=%s&isReg=%s",  SHVar.get().freeSmsUrl, accnt_id, anal_id, isReg);
    	DLog.i("call url", urlStr);
    	String data = SHPro.getHttpJsonFilter(urlStr, "", false);

		DLog.i("pdf", "<getFreeSms> : " + data);

    	if(data != null) {
    		try {
    			JSONObject j_object = new JSONObject(data);
    			
    			if(j_object != null) {
    				msg = j_object.getString("msg");
        			if(!msg.equals("null") && msg.length() > 0) {

    				}
    			}
    			
            } catch (JSONException e) {
            	e.printStackTrace();
            }
    	}

    	return msg;
    }
    
    /**
     * Rebuilds ChargedInfoList (anal_id to nickname) and ChargedInfo_analList for the account. A
     * duplicate anal_id keeps the last nickname in the map but appears twice in the list. It
     * returns -404 only when there is no reply; a parse error still returns 0 and keeps whatever
     * rows were added before it.
     */
    public static int getChargedInfo(String accnt_id) {
    	JSONArray j_array = null;
    	int retVal = 0;
    	String urlStr = String.format("%s&accnt_id=%s",  SHVar.get().chargedInfoUrl, accnt_id);
    	DLog.i("call url", urlStr);
    	String data = SHPro.getHttpJsonFilter(urlStr, "", false);

		DLog.i("pdf", "<getChargedInfo> : " + data);

    	if(data != null) {
    		try {
    			j_array = new JSONArray(data);
    			SHVar.get().ChargedInfoList.clear();
				SHVar.get().ChargedInfo_analList.clear();

    			for (int i = 0; i < j_array.length(); i++) {
    				
    				JSONObject j_object = j_array.getJSONObject(i);
    				ChargedInfoData chargedInfoData = new ChargedInfoData();

    				chargedInfoData.expert_accnt_id = j_object.getString("expert_accnt_id");
    				chargedInfoData.anal_id = j_object.getString("anal_id");
    				chargedInfoData.anal_nick = j_object.getString("anal_nick");

    				SHVar.get().ChargedInfoList.put(chargedInfoData.anal_id, chargedInfoData.anal_nick);

					SHVar.get().ChargedInfo_analList.add(chargedInfoData.anal_id);
                }
            } catch (JSONException e) {
            	e.printStackTrace();
            }
    	}
    	else { retVal = -404;}

    	return retVal;
    }

	/**
	 * Returns the integer auth field of the reply object, or -404 when there is no reply. A reply
	 * that is not a JSON object or has no integer auth keeps the initial 0.
	 */
	public static int chkChargedInfo(String accnt_id, String anal_id, String room_num) {
		int retVal = 0;
		String urlStr = String.format("%s?accnt_id=%s&anal_id=%s&room_num=%s",  SHVar.get().chkchargedInfoUrl, accnt_id, anal_id, room_num);
		DLog.i("call url", urlStr);
		String data = SHPro.getHttpJsonFilter(urlStr, "", false);

		DLog.i("pdf", "<chkChargedInfo> : " + data);

		if(data != null) {
			try {
				JSONObject j_object = new JSONObject(data);

				retVal = j_object.getInt("auth");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else {
			retVal = -404;
		}

		return retVal;
	}

	/**
	 * Sends a request with the nickname URL-encoded as EUC-KR and the phone number as given. It
	 * returns the msg of the last element of the reply array, or null when there is no reply, the
	 * array is empty, or parsing fails.
	 */
	public static String putAdvice(String anal_nick, String phone) {

		String msg = null;
		String urlStr = "";
		try {
			urlStr = String.format("%s&anal_nick=%s&phone=%s", SHVar.get().adviceUrl, URLEncoder.encode(anal_nick, "euc-kr"), phone);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DLog.i("call url", urlStr);
		String data = SHPro.getHttpJsonFilter(urlStr, "", false);

		DLog.i("pdf", "<putAdvice> : " + data);

		if(data != null) {
			try {
				JSONArray j_array = new JSONArray(data);

				for (int i = 0; i < j_array.length(); i++) {
					JSONObject j_object = j_array.getJSONObject(i);

					msg = j_object.getString("msg");

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return msg;
	}




    
    /**
     * Resets the shared liveData, then fills it from the first element of the reply array. Fields
     * under live_info are read only when that key holds a JSON object. It returns 0 only when
     * liveData.anal_id is non-null afterwards, and in this method that field is assigned only from
     * live_info. Any other outcome returns -404.
     */
    public static int getLiveTotalApi(String anal_id, String anal_nick, String corpCd, String liveId, String userId, String nickname) {

        String urlStr = String.format("%s?anal_id=%s&corp_cd=%s&live_id=%s&user_id=%s&nick=%s",  SHVar.get().liveTotalApi, anal_id, corpCd, liveId, userId, nickname);
        DLog.i("call url", urlStr);
        String data = SHPro.getHttpJsonFilter(urlStr, "", false);

        DLog.i("pdf", "<getLiveTotalApi> : " + data);

        int retVal = -404;

        if(data != null) {
            try {
                JSONArray j_array = new JSONArray(data);
                SHVar.get().liveData.clear();
				SHVar.get().liveData.anal_nick = anal_nick;

				DLog.i("pdf", "<getLiveTotalApi>anal_nick : " + SHVar.get().liveData.anal_nick);

				if(j_array.length() >= 1) {
					JSONObject j_object = j_array.getJSONObject(0);

					SHVar.get().liveData.live_block_kick 	= 	j_object.getString("live_block_kick");
					SHVar.get().liveData.live_block_chat 	= 	j_object.getString("live_block_chat");
					SHVar.get().liveData.live_block_wisper 	=	j_object.getString("live_block_wisper");

					SHVar.get().liveData.sub_anal 			=	j_object.getString("sub_anal");
					SHVar.get().liveData.anal_seq 			=	j_object.getString("anal_seq");
					JSONObject o = j_object.optJSONObject("live_info");
					if(o != null) {
						JSONObject j_object_live = j_object.getJSONObject("live_info");

						SHVar.get().liveData.live_server_ip 			=	j_object_live.getString("live_server_ip");
						SHVar.get().liveData.chat_freeze 				=	j_object_live.getString("chat_freeze");
						SHVar.get().liveData.anal_id 					=	j_object_live.getString("anal_id");
						SHVar.get().liveData.live_server_gb 			=	j_object_live.getString("live_server_gb");
						SHVar.get().liveData.room_title 				=	j_object_live.getString("live_title");
						SHVar.get().liveData.cost_yn 					=	j_object_live.getString("cost_yn");
						SHVar.get().liveData.live_status         		=	j_object_live.getString("live_status");
						SHVar.get().liveData.live_st_dt         		=	j_object_live.getString("live_st_dt");
						SHVar.get().liveData.live_server         		=	j_object_live.getString("live_server");
						SHVar.get().liveData.live_id			         	= 	j_object_live.getString("live_id");					
					}
					

					
					if(SHVar.get().liveData.anal_id != null) {
						retVal = 0;
					}
				}
            } catch (JSONException e) {
            	e.printStackTrace();
            }
    	}
        return retVal;
    }
    
    /**
     * Resets liveData, then copies each field from every reply row in turn. A field is copied only
     * when it is neither empty nor the text "null", which is what getString yields for a JSON
     * null. So a later row overwrites an earlier one only with real values. It returns 0 once
     * liveData.anal_id is non-null and -404 otherwise.
     */
    public static int getActiveLiveInfo(String analId, String anal_nick, String corpCd) {

    	String urlStr = String.format("%s?anal_id=%s&corp_cd=%s",  SHVar.get().activeLiveInfoUrl, analId, corpCd);
    	DLog.i("call url", urlStr);
    	String data = SHPro.getHttpJsonFilter(urlStr, "", false);

		DLog.i("pdf", "<getActiveLiveInfo> : " + data);

		int retVal = -404;

    	if(data != null) {
    		try {
    			JSONArray j_array = new JSONArray(data);
    			SHVar.get().liveData.clear();
				SHVar.get().liveData.anal_nick = anal_nick;

				DLog.i("pdf", "<getActiveLiveInfo>anal_nick : " + SHVar.get().liveData.anal_nick);

				for (int i = 0; i < j_array.length(); i++) {
    				JSONObject j_object = j_array.getJSONObject(i);

					String live_id = j_object.getString("live_id");
					if (!live_id.equals("null") && live_id.length() > 0) {
						SHVar.get().liveData.live_id = live_id;
					}

					DLog.i("pdf", "<getActiveLiveInfo>live_id : " + SHVar.get().liveData.live_id);

					String live_status = j_object.getString("live_status");
					if (!live_status.equals("null") && live_status.length() > 0) {
						SHVar.get().liveData.live_status = live_status;
					}

					DLog.i("pdf", "<getActiveLiveInfo>live_status : " + SHVar.get().liveData.live_status);

					String cost_yn = j_object.getString("cost_yn");
					if (!cost_yn.equals("null") && cost_yn.length() > 0) {
						SHVar.get().liveData.cost_yn = cost_yn;
					}

					DLog.i("pdf", "<getActiveLiveInfo>cost_yn : " + SHVar.get().liveData.cost_yn);

					String live_server = j_object.getString("live_server");
					if (!live_server.equals("null") && live_server.length() > 0) {
						SHVar.get().liveData.live_server = live_server;
					}

					DLog.i("pdf", "<getActiveLiveInfo>live_server : " + SHVar.get().liveData.live_server);
					String live_st_dt = j_object.getString("live_st_dt");
					if (!live_st_dt.equals("null") && live_st_dt.length() > 0) {
						SHVar.get().liveData.live_st_dt = live_st_dt;
					}

					DLog.i("pdf", "<getActiveLiveInfo>live_st_dt : " + SHVar.get().liveData.live_st_dt);

					String anal_id = j_object.getString("anal_id");
					if (!anal_id.equals("null") && anal_id.length() > 0) {
						SHVar.get().liveData.anal_id = anal_id;
					}

					DLog.i("pdf", "<getActiveLiveInfo>anal_id : " + SHVar.get().liveData.anal_id);

					String live_server_ip = j_object.getString("live_server_ip");
					if (!live_server_ip.equals("null") && live_server_ip.length() > 0) {
						SHVar.get().liveData.live_server_ip = live_server_ip;
					}

					DLog.i("pdf", "<getActiveLiveInfo>live_server_ip : " + SHVar.get().liveData.live_server_ip);

					String live_server_gb = j_object.getString("live_server_gb");
					if (!live_server_gb.equals("null") && live_server_gb.length() > 0) {
						SHVar.get().liveData.live_server_gb = live_server_gb;
					}

					DLog.i("pdf", "<getActiveLiveInfo>live_server_gb : " + SHVar.get().liveData.live_server_gb);

					if(SHVar.get().liveData.anal_id != null) {
						retVal = 0;
					}
    		    }
            } catch (JSONException e) {
            	e.printStackTrace();
            }
    	}
    	
    	return retVal;
    }
    
    /**
     * Joins the live session described by the shared liveData and myData, so getLiveTotalApi or
     * getActiveLiveInfo must run first. This overload expects a JSON array and returns 0 when any
     * element has a real ret_val, and -404 otherwise.
     */
    public static int putJoinLive() {

		String urlStr = String.format("%s?anal_id=%s&live_id=%s&user_id=%s&user_nick=%s&corp_cd=%s",  SHVar.get().enterLiveUrl,
									SHVar.get().liveData.anal_id, SHVar.get().liveData.live_id, SHVar.get().myData.accnt_id, SHVar.get().myData.nickname, SHVar.get().userRoute);
    	DLog.i("call url", urlStr);

		System.out.println("enterLive");

		String data = SHPro.getHttpJsonFilter(urlStr, "", false);

		DLog.i("pdf", "<putJoinLive> : " + data);

		int retVal = -404;
    	
    	if(data != null) {
    		try {
    			JSONArray j_array = new JSONArray(data);
     			for (int i = 0; i < j_array.length(); i++) {
    				JSONObject j_object = j_array.getJSONObject(i);
    				String ret = j_object.getString("ret_val");
    				if(!ret.equals("null") && ret.length() > 0) {
    					retVal = 0;
    				}
    			}
     			// Returns the same value as the end of the method. It only skips the handler when
     			// the array parsed.
     			return retVal;
            } catch (JSONException e) {
            	e.printStackTrace();
            }
    	}
        return retVal;
    }

	/**
	 * Joins with explicit values instead of the shared state. Unlike the other overload, it
	 * expects a single JSON object, so an array reply fails to parse and returns -404.
	 */
	public static int putJoinLive(String analId, String liveId, String userId,String userNick, String userRoute) {

		String urlStr = String.format("%s?anal_id=%s&live_id=%s&user_id=%s&user_nick=%s&corp_cd=%s",  SHVar.get().enterLiveUrl,
									analId, liveId, userId,userNick, userRoute);
		DLog.i("call url", urlStr);

		String data = SHPro.getHttpJsonFilter(urlStr, "", false);

		DLog.i("pdf", "<putJoinLive> : " + data);

		int retVal = -404;

		if(data != null) {
			try {
				JSONObject j_object = new JSONObject(data);

				String ret = j_object.getString("ret_val");
				if(!ret.equals("null") && ret.length() > 0) {
					retVal = 0;
				}
			} catch (JSONException e) {
				retVal = -404;
				e.printStackTrace();
			}
		}
		else { retVal = -404;}
		return retVal;
	}

    /**
     * Leaves the live session given by liveData and myData, sending myData.corp_cd where
     * putJoinLive() sends userRoute. It starts from 0, so a parsed object whose ret_val is empty
     * or "null" still returns 0. Only no reply or a parse error gives -404.
     */
    public static int putExitLive() {

		String urlStr = String.format("%s?anal_id=%s&live_id=%s&user_id=%s&corp_cd=%s",  SHVar.get().exitLiveUrl, SHVar.get().liveData.anal_id, SHVar.get().liveData.live_id, SHVar.get().myData.accnt_id, SHVar.get().myData.corp_cd);
    	DLog.i("call url", urlStr);
    	String data = SHPro.getHttpJsonFilter(urlStr, "", false);

		DLog.i("pdf", "<putExitLive> : " + data);

		int retVal = 0;
    	
    	if(data != null) {
    		try {
    			JSONObject j_object = new JSONObject(data);
    			if(j_object != null) {
    				String ret = j_object.getString("ret_val");

    				if(!ret.equals("null") && ret.length() > 0) {
    					retVal = 0;
    				}
    			}
    			
            } catch (JSONException e) {
            	retVal = -404;
            	e.printStackTrace();
            }
    	}
    	else { retVal = -404;}
        return retVal;
    }

	/**
	 * Same request as putExitLive() with explicit values, but it starts from -404, so it returns 0
	 * only when ret_val holds a real value.
	 */
	public static int putExitLive(String analId, String liveId, String userId,String userRoute) {

		String urlStr = String.format("%s?anal_id=%s&live_id=%s&user_id=%s&corp_cd=%s",  SHVar.get().exitLiveUrl, analId, liveId, userId, userRoute);
		DLog.i("call url", urlStr);
		String data = SHPro.getHttpJsonFilter(urlStr, "", false);

		DLog.i("pdf", "<putExitLive> : " + data);

		int retVal = -404;

		if(data != null) {
			try {
				JSONObject j_object = new JSONObject(data);
				if(j_object != null) {
					String ret = j_object.getString("ret_val");

					if(!ret.equals("null") && ret.length() > 0) {
						retVal = 0;
					}
				}

			} catch (JSONException e) {
				retVal = -404;
				e.printStackTrace();
			}
		}
		else { retVal = -404;}
		return retVal;
	}



	/**
	 * Replaces AdDataList with the pop-up ads to show and returns their count: 0 for an empty
	 * array, -404 when there is no reply. A reply that is not a JSON array makes this method throw
	 * JSONException instead of returning a code.
	 */
	public static int getPopupAdInfo(Context con) throws JSONException {
		JSONArray j_array = null;
		int retVal = 0;

		SHVar.get().AdDataList = null;
		SHVar.get().AdDataList = new ArrayList<AdData>();

		AdData adData;

		String urlStr = String.format("%s", SHVar.get().popupAdUrl);
		DLog.i("getPopupAdInfo", urlStr);
		String data = SHPro.getHttpJsonFilter(urlStr, "", false);

		DLog.i("pdf", "<popup advertise>"+data);

		Date today = new Date();

		if (data != null) {


				j_array = new JSONArray(data);
			SHVar.get().AdDataList.clear();

			if(j_array.length() > 0) {
				// Walks the reply from last to first, so ads are added in reverse reply order.
				for (int i = j_array.length() - 1; i >= 0; i--) {
					JSONObject j_object = j_array.getJSONObject(i);

					AdData data_Item = new AdData();
					if (j_object.has("is_pop") && j_object.has("adImg_url")) {
						// The flag is lowercased, so "TRUE" and "True" both count as true; any
						// other value skips the row.
						data_Item.is_pop = j_object.getString("is_pop").toLowerCase();
						if ("true".equals(data_Item.is_pop)) {
							data_Item.adImg_url = j_object.getString("adImg_url");

							// The four corner keys decide whether geometry is read, but img_width
							// and img_height are read too. All six must then be present as integer
							// text, or getString or parseInt throws out of the method.
							if (j_object.has("fromX") && j_object.has("fromY") &&
									j_object.has("toX") && j_object.has("toY")) {

								data_Item.img_width = Integer.parseInt(j_object.getString("img_width"));
								data_Item.img_height = Integer.parseInt(j_object.getString("img_height"));

								data_Item.startX = Integer.parseInt(j_object.getString("fromX"));
								data_Item.startY = Integer.parseInt(j_object.getString("fromY"));

								data_Item.endX = Integer.parseInt(j_object.getString("toX"));
								data_Item.endY = Integer.parseInt(j_object.getString("toY"));

								DLog.i("popupad", "ddd - " + data_Item.img_width + " / " + data_Item.img_height + " / " + data_Item.startX + " / "+data_Item.endX + " / "+data_Item.startY + " / " +data_Item.endY);
							}

							if (j_object.has("ad_url")) {
								data_Item.ad_url = j_object.getString("ad_url");
							}

							if (j_object.has("ad_phone")) { // 전화번호
								data_Item.ad_phone = j_object.getString("ad_phone");
							}

							if (j_object.has("action_type")) {
								data_Item.action_type = j_object.getString("action_type");
							}

							// An ad is kept only if its image downloaded and SHPre does not mark
							// that image URL as suppressed for today.
							data_Item.adImg = getImageFromURL(data_Item.adImg_url);
							if (data_Item.adImg != null) {

								if (!SHPre.getDoNotOpenToday(con, "PopupAd", data_Item.adImg_url)) {
									SHVar.get().AdDataList.add(data_Item);
								}
							}
						}
					}
				}
				retVal = SHVar.get().AdDataList.size();
			}
		} else {
			retVal = -404;
		}

		return retVal;

	}

	/**
	 * Rebuilds pushCasterList for this device's stored registration id and downloads each caster's
	 * image synchronously. The id is appended directly to getPushCasterUrl, so that base URL must
	 * end with the parameter name. It returns 0, or -404 when there is no reply or parsing or
	 * decoding fails; rows handled before a failure stay in the list.
	 */
	public static int getPushCaster() {
		int result = 0;

		SHVar.get().pushCasterList = null;
		SHVar.get().pushCasterList = new ArrayList<PushCasterInfo>();

		String urlStr = String.format("%s%s&os=Android", SHVar.get().getPushCasterUrl, SHPre.getRegId());
    	DLog.i("call url", urlStr);
    	String data = SHPro.getHttpJsonFilter(urlStr, "", false);

		DLog.i("pdf", "<getPushCaster>" + data);

		try {
			if (data !=null) {
				PushCasterInfo pushCasterInfo = null;
				JSONArray jsonArray = new JSONArray(data);

				SHVar.get().pushCasterList.clear();
				for (int i = 0; i < jsonArray.length(); i++) {
					pushCasterInfo = new PushCasterInfo();
					JSONObject jsonObject = jsonArray.getJSONObject(i);

					pushCasterInfo.anal_id = jsonObject.getString("anal_id");
					pushCasterInfo.anal_nick = URLDecoder.decode(jsonObject.getString("anal_nick"), "EUC-KR");
					pushCasterInfo.anal_img_url = jsonObject.getString("anal_img_url");
					pushCasterInfo.analImage = getImageFromURL(pushCasterInfo.anal_img_url);

					pushCasterInfo.is_rcv = jsonObject.getString("is_rcv");
					pushCasterInfo.is_service = jsonObject.getString("is_service");
					pushCasterInfo.priority = jsonObject.getString("priority");
					pushCasterInfo.pushcast_date = jsonObject.getString("pushcast_date");

					SHVar.get().pushCasterList.add(pushCasterInfo);

				}
			} else {
				result = -404;
			}
    	} catch (JSONException e) {
    		e.printStackTrace();
			result = -404;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result = -404;
		}
    	
    	return result;
    }
	
	/**
	 * Sets whether this device receives pushes from one broadcaster and returns the integer in the
	 * reply's result field. It returns -404 when there is no reply or the JSON is bad. result must
	 * be integer text, because parseInt throws an unchecked exception that is not caught here.
	 */
	public static int pushCastAllow(String anal_id, String is_true) {
    	int retVal = -404;

		String urlStr = String.format("%s%s&anal_id=%s&is_rcv=%s", SHVar.get().PushCastAllowUrl, SHPre.getRegId(), anal_id, is_true);
    	DLog.i("call url", urlStr);
    	String data = SHPro.getHttpJsonFilter(urlStr, "", false);

		DLog.i("pdf", "<pushCastAllow>" + data);

		if(data != null) {
			JSONObject j_object;
			try {
				j_object = new JSONObject(data);
    			retVal = Integer.parseInt(j_object.getString("result"));
    			DLog.i("pdf", "<pushCastAllow> result : " + retVal);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    	return retVal;
    }
	
	/**
	 * Replaces PushCastList with one page of a broadcaster's messages, decoding the text fields as
	 * EUC-KR. page is appended directly after getPushCastListUrl. It returns 0, or -404 when there
	 * is no reply or parsing fails.
	 */
	public static int getPushCastList(String anal_id, int page, int rowcnt) {
    	int result = 0;

		String urlStr = String.format("%s%d&rowCnt=%d&anal_id=%s&os=Android", SHVar.get().getPushCastListUrl, page, rowcnt, anal_id);
    	DLog.i("call url", urlStr);
    	String data = SHPro.getHttpJsonFilter(urlStr, "", false);

		DLog.i("pdf", "<getPushCastList>" + data);

		try {
			if (data !=null) {

				JSONArray jsonArray = new JSONArray(data);

				SHVar.get().PushCastList.clear();
				for (int i = 0; i < jsonArray.length(); i++) {

					JSONObject jsonObject = jsonArray.getJSONObject(i);

					PushCastData pushCastData = new PushCastData();

					pushCastData.setAnal_id(jsonObject.getString("anal_id"));
					pushCastData.setMsg(URLDecoder.decode(jsonObject.getString("msg"),"EUC-KR"));
					pushCastData.setRequest_time(URLDecoder.decode(jsonObject.getString("request_time"), "EUC-KR"));
					pushCastData.setSender_nick(URLDecoder.decode(jsonObject.getString("sender_nick"), "EUC-KR"));
					pushCastData.setSeq(jsonObject.getString("seq"));

					SHVar.get().PushCastList.add(pushCastData);


				}
			} else {
				result = -404;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = -404;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result = -404;
		}
    	
    	return result;
    }


	/**
	 * Appends a page to PushCastList without clearing it, for paging. It returns the reply's row
	 * count, which is set before the loop, so a row that fails later still counts. No reply or a
	 * failure returns 0, the same as an empty page.
	 */
	public static int getPushCastList_forAdd(String anal_id, int page, int rowcnt) {
		int result = 0;

		String urlStr = String.format("%s%d&rowCnt=%d&anal_id=%s&os=Android", SHVar.get().getPushCastListUrl, page, rowcnt, anal_id);
		DLog.i("call url", urlStr);
		String data = SHPro.getHttpJsonFilter(urlStr, "", false);

		DLog.i("pdf", "<getPushCastList>" + data);

		try {
			if (data !=null) {

				JSONArray jsonArray = new JSONArray(data);
				result = jsonArray.length();

				for (int i = 0; i < jsonArray.length(); i++) {

					JSONObject jsonObject = jsonArray.getJSONObject(i);

					PushCastData pushCastData = new PushCastData();

					pushCastData.setAnal_id(jsonObject.getString("anal_id"));
					pushCastData.setMsg(URLDecoder.decode(jsonObject.getString("msg"),"EUC-KR"));
					pushCastData.setRequest_time(URLDecoder.decode(jsonObject.getString("request_time"), "EUC-KR"));
					pushCastData.setSender_nick(URLDecoder.decode(jsonObject.getString("sender_nick"), "EUC-KR"));
					pushCastData.setSeq(jsonObject.getString("seq"));

					SHVar.get().PushCastList.add(pushCastData);


				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Sends a form-encoded POST counting one tap on name, with fixed extra fields. It uses a new
	 * client on the calling thread and blocks there. The response is ignored and every exception
	 * is swallowed, so nothing reports failure.
	 */
	public static void Send_countup(String name){
		String urlStr = String.format(SHVar.get().siteUrl+"/countUp.do");

		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(urlStr); // 서버 URL

			// Post Data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("bname", name));
			nameValuePairs.add(new BasicNameValuePair("type", "jusikon"));
			nameValuePairs.add(new BasicNameValuePair("web_pages", "app"));
			nameValuePairs.add(new BasicNameValuePair("user_os", "Android"));
			nameValuePairs.add(new BasicNameValuePair("bcnt", "3"));

			//  UTF-8 방식으로 데이터를 전달함
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			HttpResponse response = client.execute(post);
			HttpEntity resEntity = response.getEntity();


			DLog.i("call url", "success");

		} catch (Exception ex) {

		}

		DLog.i("call url", urlStr);
		DLog.e("ClickHeroes", "click heroes btn : "+name);

	}


	/**
	 * Posts a question as a UTF-8 form and returns the integer result field of the reply. It
	 * returns 0 when the request fails, the reply is not JSON, or it has no result.
	 * EntityUtils.toString without a charset uses the response's declared charset and otherwise
	 * ISO-8859-1.
	 */
	public static int Send_realtime_consulting_question(String id, String phone, String cons_question, String corp) {
		String urlStr = String.format(SHVar.get().siteUrl+"/cs/insert.do");

		int result = 0;

		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(urlStr); // 서버 URL

			// Post Data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("accnt_id", id));
			nameValuePairs.add(new BasicNameValuePair("phone", phone));
			nameValuePairs.add(new BasicNameValuePair("question", cons_question));
			nameValuePairs.add(new BasicNameValuePair("corp", corp));

			//  UTF-8 방식으로 데이터를 전달함
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			HttpResponse response = client.execute(post);
			HttpEntity resEntity = response.getEntity();

			String data = EntityUtils.toString(resEntity);
			DLog.i("pdf", "cs json : "+data);
			if ( data !=null) {
    			try {
					JSONObject jsonObject = new JSONObject(data);
					if ( jsonObject.has("result") ) {
						result =  jsonObject.getInt("result");
					}
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		}
			}
			
			DLog.i("call url", "success" + result);

		} catch (Exception ex) {
			DLog.i("call url", "fail");
		}

		DLog.i("call url", urlStr);
		
		return result;
	}


	/**
	 * Fetches the exit pop-up document (as an empty POST, like every getHttpJsonFilter call) and
	 * stores each element of popup_list under its index 0, 1, 2 and so on. ExitPopUpList is not
	 * cleared, so indices beyond a shorter new list keep entries from an earlier call.
	 */
	public static void getExitPopUp() {
		String urlStr = String.format("%s/x1/html/jusikonPopupList.html", SHVar.get().siteUrl);
		DLog.i("call url", urlStr);
		String result = SHPro.getHttpJsonFilter(urlStr, "", false);

		DLog.i("pdf", "<getExitPopUp>" + result);

		if ( result !=null) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				if ( jsonObject.has("popup_list")  ) {
					JSONArray jsonArray = jsonObject.getJSONArray("popup_list");
					for (int i = 0; i < jsonArray.length(); i++) {

						JSONObject obj = jsonArray.getJSONObject(i);
						SHVar.get().ExitPopUpList.put(i, obj);

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the fallback reply, with code 9999 and an apology text. getDreamyTTS and
	 * getAppVersionInfo overwrite it on success, so callers can compare code "0000" against
	 * "9999".
	 */
	private static JSONObject getReturnJson() {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("action", "DataApi");
			jsonObject.put("code", "9999");
			jsonObject.put("type", "");
			jsonObject.put("text", "죄송합니다. 다시 말씀해 주세요.");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	// 단어 필터링
	public static void getChatBanList() {
		// Reads a quoted, comma-separated word list. Quotes are removed and each piece is appended
		// to ChatBanList, which is never cleared. Spaces are kept, so "'a', 'b'" yields "a" and "
		// b".
		String urlStr = String.format("%s", "http://live5.example/chat_ban_list_for_mobile.js");
		DLog.i("call url", urlStr);
		String result = SHPro.getHttpJsonFilter(urlStr, "", false);
		DLog.i("pdf", "<getChatBanList>" + result);

		if ( result !=null) {
			String[] banWords = result.replaceAll("'", "").split(",");
			for (int i = 0; i < banWords.length; i++) {
				SHVar.get().ChatBanList.add(banWords[i]);
			}
		}
	}

	/**
	 * Sends the keyword, URL-encoded as UTF-8, and copies type, text and rb_url into the fallback
	 * JSON. type and text must both be present. If rb_url is missing, getString throws after
	 * action, code, type and text were already written, so the result has code 0000 but no rb_url.
	 */
	public static JSONObject getDreamyTTS(String keyword) {

		JSONObject returnJson = getReturnJson();

		String urlStr = "";
		try {
			urlStr = String.format("%s/jusikon/koanal.do?text=%s", SHVar.get().siteUrl,URLEncoder.encode(keyword, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DLog.i("call url", urlStr);
		String result = SHPro.getHttpJsonFilter(urlStr, "", false);
		DLog.i("pdf", "<getDreamyTTS>" + result);

		if ( result !=null) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				if ( jsonObject.has("type") && jsonObject.has("text")) {

					returnJson.put("action", "getDreamyTTS");
					returnJson.put("code", "0000");
					returnJson.put("type", jsonObject.getString("type"));
					returnJson.put("text", jsonObject.getString("text"));
					returnJson.put("rb_url", jsonObject.getString("rb_url"));

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return returnJson;
	}

	/**
	 * Splits the tip text on '|' and appends every piece to VoiceServiceTipList. idx counts only
	 * this call's pieces, while the list is appended to and never cleared. For "a|b|c" the count
	 * becomes 3.
	 */
	public static void getVoiceServiceTipList() {
		String urlStr = String.format("%s", "http://live5.example/jusikon_voice_tip_list.txt");
		DLog.i("call url", urlStr);
		String result = SHPro.getHttpJsonFilter(urlStr, "", false);
		DLog.i("pdf", "<getVoiceServiceTipList>" + result);

		if ( result !=null) {
			String[] tip_list = result.split("\\|");
			int idx = 0;
			for (int i = 0; i < tip_list.length; i++) {
				SHVar.get().VoiceServiceTipList.add(tip_list[i]);
				DLog.i("pdf", "<List>" + tip_list[i]);
				idx++;
			}
			SHVar.get().voiceServiceTipCount = idx;
		}
	}

	/**
	 * Registers the current push token for the given flow and returns the server's integer result.
	 * The return values are -100 when no token is available yet and -1 on a JSON error. DI sends
	 * the token, DMI adds the account id, and RCV_PUSH adds rcv_push. Any other flow leaves the
	 * URL as "", getHttpDataString then returns "", and parsing that empty text returns -1.
	 */
	public static int setRegPushInfo(Context context, String flow, String rcv_push) {
		int result = -1;
		try {
			String data = "";
			String urlString = "";

			final String token = FirebaseInstanceId.getInstance().getToken();

			if ( token ==null || "".equals( token) ) {
				return -100;
			}

			if("DI".equals(flow)) {

				urlString = String.format(SHVar.get().regPushInfo +"?type=DI&reg_id="+token +"&os=Android&corp="+SHVar.get().myCorp);

			} else if("DMI".equals(flow)) {

				urlString = String.format(SHVar.get().regPushInfo + "?type=DMI&reg_id=" + token + "&os=Android&corp=" + SHVar.get().myCorp + "&id=" + SHVar.get().myData.accnt_id);

			} else if("RCV_PUSH".equals(flow)) {

				urlString = String.format(SHVar.get().regPushInfo +"?type=RCV_PUSH&reg_id="+token +"&os=Android&corp="+SHVar.get().myCorp+"&rcv_push="+rcv_push);
			}

			data = SHPro.getHttpDataString(urlString);

			JSONObject j_object = new JSONObject(data);
			result = j_object.getInt("result");


		} catch (JSONException e) {
			result = -1;
		}

		return result;
	}

	/**
	 * Fetches version data from the given URL. Only when both android_ys_version and
	 * android_ys_need_update are present does it return them with code 0000; otherwise the caller
	 * gets the fallback JSON with code 9999.
	 */
	public static JSONObject getAppVersionInfo(String urlStr) {
		JSONObject returnJson = getReturnJson();

		DLog.i("call url", urlStr);
		String result = SHPro.getHttpJsonFilter(urlStr, "", false);
		DLog.i("pdf", "<getAppVersionInfo>" + result);

		if ( result !=null) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				if ( jsonObject.has("android_ys_version") && jsonObject.has("android_ys_need_update")) {

					returnJson.put("action", "getAppVersionInfo");
					returnJson.put("code", "0000");

					returnJson.put("android_ys_version", jsonObject.getString("android_ys_version"));
					returnJson.put("android_ys_need_update", jsonObject.getString("android_ys_need_update"));

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return returnJson;
	}

}
