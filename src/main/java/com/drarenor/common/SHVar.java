/*
 * Holds the app's process-wide shared state in one lazily created instance reached through the
 * static get methods: server address fields, login and screen flags, cached data lists and a
 * text-to-speech engine. setConfigUrl fills the address fields from the play-site value stored
 * through SharedPref. initialization resets flags, clears several lists and rebuilds the speech
 * engine, so a context must be supplied first through get(Context) or setContext. That context
 * sits in a static field shared by the static speech helpers and preference access, while chk_WIFI
 * instead reads the separate nowContext field.
 */
package com.drarenor.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.speech.tts.TextToSpeech;

import com.drarenor.data.AdData;
import com.drarenor.data.AdRejectData;
import com.drarenor.data.BroadData;
import com.drarenor.data.DBData;
import com.drarenor.data.FreeSMSData;
import com.drarenor.data.LiveData;
import com.drarenor.data.MyData;
import com.drarenor.data.PriceData;
import com.drarenor.data.PushCastData;
import com.drarenor.data.PushCasterInfo;
import com.drarenor.data.PushData;
import com.drarenor.data.SMSData;
import com.drarenor.smarton.R;

import edu.cmu.pocketsphinx.SpeechRecognizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class SHVar {
    private final String LOG_TAG;

    /**
     * The single shared instance, created by whichever get overload runs first and never replaced
     * afterwards.
     */
    private static SHVar sInstance;
    /**
     * Static so the static setTTS can reach it; each get(Context) or setContext call overwrites it
     * for every user of the class.
     */
    private static Context mContext = null;
    private SharedPreferences prefs = null;

    /**
     * When true, setConfigUrl points the star server at a development host and the YS branch swaps
     * siteUrl, and initialization passes this flag on to DLog.
     */
    public boolean DEBUG_LOG = false; //라이브서버
	
    public int curOpen = 0;
	
	public boolean is3G = false;
	public boolean isScreenBig = false;
	public boolean bLogin = false;

	/**
	 * All of these stay null until setConfigUrl runs, and the M1 branch never sets m_siteUrl,
	 * chkchargedInfoUrl, findPwInfoUrl, naverLoginUrl, regPushInfo or the star candy addresses, so
	 * they stay null for that site.
	 */
	public String siteUrl, m_siteUrl, loginUrl, onAirListUrl, analSmsUrl, freeSmsUrl, analPriceUrl, chargedInfoUrl;
    public String getPushCasterUrl, PushCastAllowUrl, getPushCastListUrl, joinUrl; // 푸시캐스터
    public String chkchargedInfoUrl;    // 회원등급 구분
	public String findIdInfoUrl, findPwInfoUrl; // 아이디/비밀번호 찾기
    public String payUrl, getPublicKeyUrl;
    public String vodServer,liveWebServer;
    public String activeLiveInfoUrl; // 생방송정보
    public String liveTotalApi; // 라이브 상태 확인, 추천, 즐찾 등록, 보이스 서비스 등록
    public String enterLiveUrl,exitLiveUrl;
    public String analSeqUrl;
    public String popupAdUrl;
    public String kickUrl; // 강퇴API
    public String ownNumUrl; // 내전화번호 조회
    public String appVersionUrl;    // 업데이트 log
    public String naverLoginUrl, FreeROUTE, FreeNICK, FreeID; // 네이버 로그인
    public String regPushInfo;  // 대상자 push msg
    public String adviceUrl; // 상담 예약

    public String starCandyServer; // 스타
    public String getStarCandyCountUrl, starCandyPaymentUrl; // 스타사탕 정보
	public String sendStarCandyUrl; // 스타선물하기


    public String userRoute, myCorp;

    public static int isCalling;
    public static boolean isSTTAlert;  //음성 서비스 툴팁
    public int async_flag;

    public MyData myData = new MyData();
    public LiveData liveData    = new LiveData();

    public ArrayList<PriceData> PriceList   = new ArrayList<PriceData>();
	public HashMap<String, BroadData> BroadList   = new HashMap<String, BroadData>();
    public ArrayList<BroadData> AirOpenFree   = new ArrayList<BroadData>();
    public ArrayList<PushCasterInfo> pushCasterList   = new ArrayList<PushCasterInfo>();
    public ArrayList<AdData> AdDataList = new ArrayList<AdData>();
    public ArrayList<AdRejectData> AdRejectDataList = new ArrayList<AdRejectData>();

    public HashMap<String, Bitmap> AirOpenFreeThumb   = new HashMap<String, Bitmap>();
	
	public ArrayList<BroadData> AirAll   = new ArrayList<BroadData>();
    public ArrayList<BroadData> ExpertListByService   = new ArrayList<BroadData>();
	public ArrayList<BroadData> AirFavor   = new ArrayList<BroadData>();
	public ArrayList<SMSData> BroadSMS   = new ArrayList<SMSData>();
    public ArrayList<PushData> PushList   = new ArrayList<PushData>();
    public ArrayList<PushCastData> PushCastList   = new ArrayList<PushCastData>();
    public ArrayList<DBData> DBList   = new ArrayList<DBData>();
    public HashMap<String, FreeSMSData> FreeSMSList   = new HashMap<String, FreeSMSData>();
    public HashMap<String, String> ChargedInfoList   = new HashMap<String, String>();
    public ArrayList<String> ChargedInfo_analList   = new ArrayList<String>();
	public Bitmap img_dream = null;
    public HashMap<Integer, JSONObject>  ExitPopUpList = new HashMap<Integer, JSONObject>();
    public ArrayList<String> ChatBanList = new ArrayList<String>();

    public static int THREAD_COUNT;

    public ArrayList<String> VoiceServiceTipList = new ArrayList<String>();
    public int recogCounter = 0;
    public int voiceServiceTipCount = 0;

    /**
     * Shared engine created by setTTS; static so the static helpers and the init listener can
     * reach it without an instance.
     */
    public static TextToSpeech myTTS;
    public static boolean dreamySpeaking = false;

    public static boolean firstDreamyOnApp = true;

    public static boolean AppRunning = false;

    public Context nowContext = null;
    public SpeechRecognizer sphinxRecognizer;


    /**
     * Reads myTTS when the callback fires, so it configures whatever engine the field holds then;
     * on ERROR the engine keeps its default language, pitch and rate.
     */
    private static TextToSpeech.OnInitListener TTSInitListener = new TextToSpeech.OnInitListener() {
		// Implements TextToSpeech.OnInitListener.
		@Override
		public void onInit(int status) {
			if (status != TextToSpeech.ERROR) {
				myTTS.setLanguage(Locale.KOREAN);
				myTTS.setPitch(1.0f);
				myTTS.setSpeechRate(0.95f);
			}

		}
	};
	
	/**
	 * Only stores the context; no addresses, preferences or speech engine are set up until
	 * setConfigUrl and initialization are called.
	 */
	public SHVar(Context context) {
        LOG_TAG = "[SHVar]";
		mContext = context;
    }

    /**
     * The play-site value is read again on each call, so calling this after that preference
     * changes rebuilds every address; "M1" selects corp money1 and route M, "YS" selects ys and
     * route G, and anything else, including the empty default, falls to x1 and route X.
     */
    public void setConfigUrl(Context context) {

        this.vodServer = "http://live5.stockcast.example";//VOD 주소
        this.liveWebServer = "http://live5.stockcast.example";

        this.activeLiveInfoUrl = liveWebServer + "/sc/api/getActiveLiveInfo.do"; // 생방송정보
        this.liveTotalApi = liveWebServer + "/sc/api/live_total_api.do"; // 라이브 상태 확인, 추천, 즐찾 등록, 보이스 서비스 등록
        this.enterLiveUrl = liveWebServer + "/sc/api/enterLive.do";//실시간 존
        this.exitLiveUrl = liveWebServer + "/sc/api/exitLive.do";//실시간 존
        this.analSeqUrl = liveWebServer + "/sc/api/getAnalSeq.do";
        this.kickUrl = liveWebServer + "/sc/api/live_block.do";//강퇴
        this.ownNumUrl = liveWebServer + "/sc/api/reqOwnNum.do";//내전화번호 조회
        this.appVersionUrl = liveWebServer + "/sc/api/chk_AppVersion.do";//업데이트로그

        // Set before the branches because the YS and fallback branches build getStarCandyCountUrl
        // from it.
        this.starCandyServer = "http://star.stockcast.example";

        if (DEBUG_LOG) {//개발서버
            this.starCandyServer = "http://devstar.stockcast.example:56009";
        }

        this.myCorp = "x1";

        DLog.i("SHVar", "setConfigUrl - " + SharedPref.getValue(context, context.getString(R.string.COMMON_VAL_SP_PLAY_SITE), ""));

        // Putting the constant first keeps the comparison from throwing even if the stored value
        // were null.
        if ("M1".equals(SharedPref.getValue(context, context.getString(R.string.COMMON_VAL_SP_PLAY_SITE), ""))) {
            this.myCorp = "money1";
            this.userRoute = "M";
            this.siteUrl = "http://www.partnersite.example";
            this.loginUrl = this.siteUrl + "/jusikon/login.do?corp=m1";
            this.onAirListUrl = this.siteUrl + "/jusikon/onAirList.do?corp=m1";
            this.analSmsUrl = this.siteUrl + "/jusikon/sms.do?corp=m1";
            this.analPriceUrl = this.siteUrl + "/jusikon/product.do?corp=m1";
            this.freeSmsUrl = this.siteUrl + "/jusikon/freeSMS.do?corp=m1";
            this.chargedInfoUrl = this.siteUrl + "/getChargedExpert.do?corp=m1";
            this.joinUrl = this.siteUrl + "/partner/mobile/mjoin.jsp"; // 회원가입
            this.findIdInfoUrl = this.siteUrl + "/partner/mobile/mfindinfo.jsp"; // 아이디/비밀번호 찾기
            // The M1 site leaves payment, popup ad and push caster addresses as empty strings
            // rather than null.
            this.payUrl = "";
            this.getPublicKeyUrl = "http://www.partnersite.example/getPublicKey.do?tmp=0";
            this.popupAdUrl = "";
            this.getPushCasterUrl = "";// 푸시캐스터
            this.PushCastAllowUrl = "";
            this.getPushCastListUrl = "";
        }
        else if ("YS".equals(SharedPref.getValue(context, context.getString(R.string.COMMON_VAL_SP_PLAY_SITE), ""))) {
            this.myCorp = "ys";
            this.userRoute = "G";
            this.siteUrl = "http://www.stockcast.example";
            this.m_siteUrl = "http://m.stockcast.example/mobile";
            if (DEBUG_LOG) {
                this.siteUrl = "http://dev.stockcast.example";
            }
            // With "YS" stored and DEBUG_LOG false, this yields siteUrl followed by
            // "/jusikon/login.do?corp=ys&os=Android".
            this.loginUrl = this.siteUrl + "/jusikon/login.do?corp=ys&os=Android";
            this.onAirListUrl = this.siteUrl + "/jusikon/onAirList.do?corp=ys";
            this.analSmsUrl = this.siteUrl + "/jusikon/sms.do?corp=ys";
            this.analPriceUrl = this.siteUrl + "/jusikon/product.do?corp=ys";
            this.freeSmsUrl = this.siteUrl + "/jusikon/freeSMS.do?corp=ys";
            this.chargedInfoUrl = this.siteUrl + "/getChargedExpert.do?corp=ys";
            this.chkchargedInfoUrl = this.siteUrl + "/jusikon/chkChargedUser.do";// 회원등급 구분
            this.joinUrl = "http://m.stockcast.example/mobile/member.ys?action=join_step1"; // 회원가입
            this.findIdInfoUrl = this.siteUrl + "/mobile/member.ys?action=find_id"; // 아이디 찾기
            this.findPwInfoUrl = this.siteUrl + "/mobile/member.ys?action=find_pw";// 비밀번호 찾기
            // Holds two %s placeholders meant to be filled by String.format, the first in the path
            // and the second as anal_id.
            this.payUrl = "http://m.stockcast.example/mobile/%s/expert.ys?action=payment&anal_id=%s";      // 결제
            // Ends with "&" so callers can append further query parameters directly.
            this.getPublicKeyUrl = this.siteUrl + "/getPublicKey.do?corp=ys&";
            this.popupAdUrl = this.siteUrl + "/sc/html/jusikon_popup.html";
            this.naverLoginUrl = this.siteUrl + "/jusikon/naverLogin.do?corp=ys&os=Android"; // 네이버 로그인(콜백주소)
            this.regPushInfo = this.siteUrl + "/live/regPushInfo.do";

            this.getStarCandyCountUrl = this.starCandyServer + "/scstar/check"; // 스타사탕정보
            this.sendStarCandyUrl = this.siteUrl + "/jusikon/insertStarGiftHistory.do"; // 스타선물하기 from, to
            // Ends with "nickname=" so the caller appends the user's nickname to form the charge
            // address.
            this.starCandyPaymentUrl = this.siteUrl + "/mobile/star.ys?action=payment&nickname="; // 스타사탕 충전하기(닉네임 전달)
        }
        else {
            this.myCorp = "x1";
            this.userRoute = "X";
            this.siteUrl = "http://www.stockcast.example";
            this.m_siteUrl = "http://m.stockcast.example/mobile";
            if (DEBUG_LOG) {
                this.siteUrl = "http://www.stockcast.example";
            }
            this.loginUrl = this.siteUrl + "/jusikon/login.do?corp=x1&os=Android";
            this.onAirListUrl = this.siteUrl + "/jusikon/onAirList.do?corp=x1";
            this.analSmsUrl = this.siteUrl + "/jusikon/sms.do?corp=x1";
            this.analPriceUrl = this.siteUrl + "/jusikon/product.do?corp=x1";
            this.freeSmsUrl = this.siteUrl + "/jusikon/freeSMS.do?corp=x1";
            this.chargedInfoUrl = this.siteUrl + "/getChargedExpert.do?corp=x1";
            this.chkchargedInfoUrl = this.siteUrl + "/jusikon/chkChargedUser.do";// 회원등급 구분
            this.joinUrl = "http://m.stockcast.example/mobile/join_step1.sc"; // 회원가입
            this.findIdInfoUrl = this.siteUrl + "/mobile/member.sc?action=find_id"; // 아이디 찾기
            this.findPwInfoUrl = this.siteUrl + "/mobile/member.sc?action=find_pw"; // 비밀번호 찾기
            this.payUrl = "http://m.stockcast.example/mobile/%s/expert.sc?action=payment&anal_id=%s";      // 결제
            this.getPublicKeyUrl = this.siteUrl + "/getPublicKey.do?corp=x1&";
            this.popupAdUrl = this.siteUrl + "/sc/html/jusikon_popup.html";
            this.naverLoginUrl = this.siteUrl + "/jusikon/naverLogin.do?corp=x1&os=Android"; // 네이버 로그인(콜백주소)
            this.regPushInfo = this.siteUrl + "/live/regPushInfo.do";

            this.getStarCandyCountUrl = this.starCandyServer + "/scstar/check"; // 스타사탕정보
            this.sendStarCandyUrl = this.siteUrl + "/jusikon/insertStarGiftHistory.do"; // 스타선물하기 from, to
            this.starCandyPaymentUrl = this.siteUrl + "/mobile/star.sc?action=payment&nickname="; // 스타사탕 충전하기(닉네임 전달)

        }

    }

	/**
	 * Because mContext is static, this swaps the context used by setTTS and initialization for
	 * every caller, not just this instance.
	 */
	public void setContext(Context context) {
		if(mContext != null){
			mContext = null;
		}
		mContext = context;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	/**
	 * The first call creates the instance with the given context; later calls keep the same
	 * instance and only replace its context.
	 */
	public static synchronized SHVar get(Context context) {
		if (sInstance == null) {
			sInstance = new SHVar(context);
		} else {
			sInstance.setContext(context);
		}
		
		return sInstance;
	}
	
	
	/**
	 * Unlike get(Context), this never changes the context; if it runs first, the instance is built
	 * with a null context and methods that use mContext need a later get(Context) or setContext.
	 */
	public static synchronized SHVar get() {
		if (sInstance == null) {
			sInstance = new SHVar(null);
		} 		
		return sInstance;
	}
	
	/**
	 * mContext must be non-null here because getSharedPreferences is called on it directly; only
	 * the listed collections are emptied, while lists such as PriceList, pushCasterList,
	 * AdDataList and ChargedInfoList keep their contents.
	 */
	public void initialization() {
		prefs = mContext.getSharedPreferences("eMoney_X1", Context.MODE_PRIVATE);
		
		SHPre.setTabCnt(mContext, 0);		
		curOpen = 0;
		bLogin = false;
		DLog.setDEBUG(DEBUG_LOG);
		AppRunning = false;
		
		if(BroadList != null){
				BroadList.clear();
		}
		if(AirOpenFree != null){
			AirOpenFree.clear();
		}
		if(AirOpenFreeThumb != null){
			AirOpenFreeThumb.clear();
		}
		if(AirAll != null){
			AirAll.clear();
		}
        if(ExpertListByService != null){
            ExpertListByService.clear();
        }
		if(AirFavor != null){
			AirFavor.clear();
		}
		if(BroadSMS != null){
			BroadSMS.clear();
		}
		if(PushList != null){
			PushList.clear();
		}
		if(DBList != null){
			DBList.clear();
		}
		if(FreeSMSList != null){
			FreeSMSList.clear();
		}
		
		// Runs last, after the state reset, and replaces any existing speech engine with a new one
		// bound to the current mContext.
		setTTS();

	}


	/**
	 * Shutting down the previous engine first means at most one engine is held at a time through
	 * myTTS.
	 */
	public static void setTTS(){
		if(myTTS != null){
			myTTS.shutdown();
		}
		myTTS = new TextToSpeech(mContext, TTSInitListener);
	}
	/**
	 * The field keeps pointing at the shut-down engine, so setTTS must run again before speech is
	 * used.
	 */
	public static void removeTTS(){
		if(myTTS != null){
			myTTS.shutdown();
		}
	}

    /**
     * Opens the same "eMoney_X1" file that SharedPref uses; if that fails, for example with no
     * context yet, the stack trace is printed and null is returned when no file was opened
     * earlier.
     */
    public SharedPreferences getPrefs() {
		try {
			if (prefs == null) {
				prefs = mContext.getSharedPreferences("eMoney_X1", Context.MODE_PRIVATE);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return prefs;
	}
	
	/**
	 * Returns true only when the Wi-Fi network is both available and connected, and false whenever
	 * nowContext has not been set.
	 */
	public static boolean chk_WIFI() {
		
		boolean bWIFI = false;
		
		if (get().nowContext != null) {
			ConnectivityManager manager = (ConnectivityManager)get().nowContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mWifi != null && mWifi.isAvailable() && mWifi.isConnected()) {
				bWIFI = true;
			}
		
		}
		
		return bWIFI;
	}

}
