/*
 * Reads and writes user settings such as play site, push, network, tab state and login fields in
 * shared preferences. It also mirrors the push flag and the login row into the local database, and
 * decides whether an analysis id counts as charged. Getters read through SHVar.get().getPrefs()
 * and fall back to a fixed default when the lookup throws. Setters commit through that same
 * preferences object, go through SharedPref.put, or write to a named preferences file. The charge
 * checks combine the user type held in SHVar with its ChargedInfoList map or a SHPro lookup, and
 * initMyInfoData resets that state to non-member values.
 */
package com.drarenor.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.drarenor.smarton.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class SHPre {
    /**
     * Values are upper-cased on both write and read, so "ys" and "YS" match. A stored null makes
     * toUpperCase throw, and the catch then yields "YS".
     */
    public static String getPlaySite() {
        String result = "YS";
        try {
            result = SHVar.get().getPrefs().getString("play_site", "YS").toUpperCase();
            DLog.d("getPlaySite", "result : "+result);
        } catch(Exception e) {
            result = "YS";
            DLog.d("getPlaySite", "eeeee : "+"YS");
        }
        return result;
    }

    public static void setPlaySite(String play_site) {
        SharedPreferences.Editor edit = SHVar.get().getPrefs().edit();
        // play_site must be non-null, since toUpperCase is called on it before storing.
        edit.putString("play_site", play_site.toUpperCase());
        edit.commit();
    }

    public static boolean getSeeLive () {
        boolean result = false;
        try {
            result = SHVar.get().getPrefs().getBoolean("SeeLive", false);
        } catch (Exception e) { }
            return result;
    }

    /**
     * Writes through SharedPref.put with a Context while getSeeLive reads SHVar's preferences
     * object, so the value only round-trips if both resolve to the same file.
     */
    public static void setSeeLive (Context context, boolean onoff) {
        SharedPref.put(context, "SeeLive", onoff);
    }

    public static boolean get3G () {
        boolean result = false;
        try {
            result = SHVar.get().getPrefs().getBoolean("ok3g", false);
        } catch (Exception e) { }
            return result;
    }

    public static void set3G (Context context, boolean onoff) {
        SharedPref.put(context, "ok3g", onoff);
    }

    public static boolean getRadioMode () {
        boolean result = false;
        try {
            result = SHVar.get().getPrefs().getBoolean("okRadioMode", false);
        } catch (Exception e) { }
            return result;
    }

    public static void setRadioMode (boolean onoff) {
        SharedPreferences.Editor edit = SHVar.get().getPrefs().edit();
        edit.putBoolean("okRadioMode", onoff);
        edit.commit();
    }


    /**
     * Covers only the preferences flag; setPushDB keeps the separate database copy of the push
     * setting.
     */
    public static boolean getPush () {
        boolean result = false;
        try {
            result = SHVar.get().getPrefs().getBoolean("okpush", false);
        } catch (Exception e) { }
            return result;
    }

    public static void setPush (boolean onoff) {
        SharedPreferences.Editor edit = SHVar.get().getPrefs().edit();
        edit.putBoolean("okpush", onoff);
        edit.commit();
    }

    public static boolean getMarketing () {
        boolean result = false;
        try {
            result = SHVar.get().getPrefs().getBoolean("okmarketing", false);
        } catch (Exception e) { }
            return result;
    }

    public static void setMarketing (boolean onoff) {
        SharedPreferences.Editor edit = SHVar.get().getPrefs().edit();
        edit.putBoolean("okmarketing", onoff);
        edit.commit();
    }

    public static boolean getVoiceRecognition () {
        boolean result = false;
        try {
            result = SHVar.get().getPrefs().getBoolean("okVoiceRecognition", false);
        } catch (Exception e) { }
            return result;
    }

    public static void setVoiceRecognition (boolean onoff) {
        SharedPreferences.Editor edit = SHVar.get().getPrefs().edit();
        edit.putBoolean("okVoiceRecognition", onoff);
        edit.commit();
    }

    /**
     * Same insert-or-update logic as SHDB.setPushDB, but the DBManager is local, so calls do not
     * share a field.
     */
    public static void setPushDB(boolean OnOff, Context context){
        DBManager db = new DBManager(context);
        try {
            String strPushInfo = db.select_pushInfo();

            if("".equals(strPushInfo) || strPushInfo == null){
                DLog.i("SHPro", "insert_pushInfo");
                if(OnOff){
                    db.insert_PushInfo("Y");
                }else{
                    db.insert_PushInfo("N");
                }
            }else{
                DLog.i("SHPro", "update_pushInfo");
                long lResult = 0;
                if(OnOff){
                    lResult = db.update_pushInfo("Y");
                }else{
                    lResult = db.update_pushInfo("N");
                }

                if (lResult > 0){
                    DLog.i("SHPro", "update_pushInfo success");
                } else {
                    DLog.i("SHPro", "update_pushInfo fail");
                }
            }
        } catch (Exception e) {
        } finally {
            db.close();
        }
    }

    /**
     * Yields "N" only when the select throws. Otherwise it returns whatever select_pushInfo gives,
     * and setPushDB treats an empty value as no row.
     */
    public static String getPushInfo(Context context){
        DLog.i("SHPro", "getPushInfo");
        DBManager db = new DBManager(context);
        String PushInfo = "N";
        try {
            PushInfo = db.select_pushInfo();
        } catch (Exception e) {
        } finally {
            db.close();
        }

        return PushInfo;
    }

    public static boolean getRegDevice () {
        boolean result = false;
        try {
            result = SHVar.get().getPrefs().getBoolean("regDevice", false);
        } catch (Exception e) { }
            return result;
    }

    public static void setRegDevice (boolean onoff) {
        SharedPreferences.Editor edit = SHVar.get().getPrefs().edit();
        edit.putBoolean("regDevice", onoff);
        edit.commit();
    }
	
	public static String getID() {
		String id = "";
		try {
			id = SHVar.get().getPrefs().getString("ID", "");
		} catch (Exception e) {
            e.printStackTrace();
        }
		return id;
	}
	
	public static void setID(String ID) {
		SharedPreferences.Editor edit = SHVar.get().getPrefs().edit();
		edit.putString("ID", ID);
		edit.commit();
	}

    /**
     * Unlike getID, the default here is null, so callers must check for null before using the
     * value.
     */
    public static String getPWD() {
        String pwd = null;
        try {
            pwd = SHVar.get().getPrefs().getString("PWD", null);
        } catch (Exception e) { }
        return pwd;
    }

    public static void setPWD(String PWD) {
        SharedPreferences.Editor edit = SHVar.get().getPrefs().edit();
        edit.putString("PWD", PWD);
        edit.commit();
    }

    public static String getRegId() {
		String id = "";
		try {
			id = SHVar.get().getPrefs().getString("RegId", "");
		} catch (Exception e) {
            e.printStackTrace();
        }
		return id;
	}
	
	/**
	 * Returns 1 once commit has run and 0 if getting the editor or storing throws, so callers can
	 * test the outcome as an int.
	 */
	public static int setRegId(String RegId) {
        try {
            SharedPreferences.Editor edit = SHVar.get().getPrefs().edit();
            edit.putString("RegId", RegId);
            edit.commit();
            return 1;
        } catch(Exception e) {  return 0; }
	}
	
	/**
	 * Defaults to true, so auto-login stays on until false is stored, for example by
	 * initMyInfoData.
	 */
	public static boolean getAutoLogin () {
		boolean result = true;
		try {
			result = SHVar.get().getPrefs().getBoolean("AutoLogin", true);
		} catch (Exception e) { }
			return result;
	}

	public static void setAutoLogin (boolean onoff) {
		SharedPreferences.Editor edit = SHVar.get().getPrefs().edit();
		edit.putBoolean("AutoLogin", onoff);
		edit.commit();
	}

    public static boolean getNaverLogin () {
        boolean result = false;
        try {
            result = SHVar.get().getPrefs().getBoolean("NaverLogin", false);
        } catch (Exception e) { }
        return result;
    }

    public static void setNaverLogin (boolean onoff) {
        SharedPreferences.Editor edit = SHVar.get().getPrefs().edit();
        edit.putBoolean("NaverLogin", onoff);
        edit.commit();
    }

	/**
	 * User types A, B, E, S and T count as charged for every id. Any other type needs anal_id to
	 * map to a non-null value in ChargedInfoList. myData.user_type must be non-null, since equals
	 * is called on it.
	 */
	public static boolean getChargedAnal(String anal_id) {
        if(SHVar.get().myData.user_type.equals("A") ||
           SHVar.get().myData.user_type.equals("B") ||
           SHVar.get().myData.user_type.equals("E") ||
           SHVar.get().myData.user_type.equals("S") ||
           SHVar.get().myData.user_type.equals("T"))
        {
            return true;
        }else{
            if(null == SHVar.get().ChargedInfoList.get(anal_id)) {
                return false;
            } else {
                return true;
            }
        }
	}

    public static boolean getChargedAnal(Context context, String anal_id, String room_num) {
        // Reads the play site from SharedPref under a resource key with an empty default, not
        // through getPlaySite. An unset value therefore matches no branch and returns false.
        String playSite = SharedPref.getValue(context, context.getString(R.string.COMMON_VAL_SP_PLAY_SITE), "");
        DLog.i("play vod", "anal_id : "+anal_id+" --- room_num : "+room_num);
        DLog.i("play vod", "getPlaySite : "+playSite);
        DLog.i("play vod", "user_type : "+SHVar.get().myData.user_type);
        if("X1".equals(playSite) || "YS".equals(playSite)){
            // For X1 and YS the answer comes from SHPro.chkChargedInfo: any positive result counts
            // as charged, and zero or negative does not.
            int chk_val = SHPro.chkChargedInfo(SHVar.get().myData.accnt_id, anal_id, room_num) ;
            DLog.i("chk_val", "chk_val : "+chk_val);
            if(chk_val > 0){
                return true;
            }else{
                return false;
            }
        }else if("M1".equals(playSite)){
            // M1 uses the same rule as the one-argument overload: the listed user types always
            // pass, and the others need an entry in ChargedInfoList.
            if(SHVar.get().myData.user_type.equals("A") ||
                    SHVar.get().myData.user_type.equals("B") ||
                    SHVar.get().myData.user_type.equals("E") ||
                    SHVar.get().myData.user_type.equals("S") ||
                    SHVar.get().myData.user_type.equals("T"))
            {
                return true;
            }else{
                String chk = SHVar.get().ChargedInfoList.get(anal_id);
                DLog.i("link", "char : "+chk);
                DLog.i("link", "anal_id : "+anal_id);
                if(null == chk) {
                    return false;
                } else {
                    return true;
                }
            }
        }else{
            return false;
        }
    }

    /**
     * Returns 0 when no count has been stored or the read throws.
     */
    public static int getTabCnt() {
		int TabCnt = 0;
		try {
			TabCnt = SHVar.get().getPrefs().getInt("TabCnt", 0);
		} catch (Exception e) { }
		return TabCnt;
	}

	public static void setTabCnt(Context context,int TabCnt) {
        SharedPref.put(context,"TabCnt", TabCnt);
	}

    public static boolean getTabClicked() {
        boolean TabClicked = false;
        try {
            TabClicked = SHVar.get().getPrefs().getBoolean("TabClicked", false);
        } catch (Exception e) { }
        return TabClicked;
    }

    public static void setTabClicked(Context context, boolean clicked) {
        // Writes straight to the "eMoney_X1" preferences file instead of SHVar's preferences
        // object, so getTabClicked sees the value only when that object is backed by the same
        // file.
        SharedPreferences sp = context.getSharedPreferences("eMoney_X1", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = sp.edit();
        prefEdit.putBoolean("TabClicked", clicked);
        prefEdit.commit();
    }

    /**
     * Scans the package name of every installed application and returns true on the first exact
     * match, false when none matches. The result is boxed as Boolean.
     */
    public static Boolean getAvailableTargetApp(String packageName, Context context) {
		final PackageManager packageManager = context.getPackageManager();
		List < ApplicationInfo > applications = packageManager.getInstalledApplications(0);
		for(ApplicationInfo appInfo : applications) {
			if(appInfo.packageName.equals(packageName)) return true;
		}
		return false;
	}

    /**
     * Keeps the first login row in step with the current user. When that row has no id, it inserts
     * a placeholder row ("tmp", "X") carrying the stored reg_id. Otherwise it updates the row with
     * the account id and corp code from SHVar.get().myData.
     */
    public static void set_login_info(Context context){
        DBManager db = new DBManager(context);
        Cursor cur = null;

        try {
            String loginId = "";
            try {
                cur = db.select_loginInfo();
                if(cur.moveToFirst()){
                    loginId = cur.getString(0);
                }
                // The inner finally covers the case where an exception is thrown before this close
                // runs.
                cur.close();

                String reg_id = SharedPref.getValue(context, context.getString(R.string.COMMON_VAL_SP_REG_ID), "");
                String corpCd = SHVar.get().myData.corp_cd;

                // An empty first column, or no row at all, leaves loginId as "" and selects the
                // insert path.
                if(loginId.equals("") || loginId.equals(null)){
                    DLog.i("SHPre", "insert_loginInfo");
                    db.insert_loginInfo("tmp", "X", reg_id);
                }else{
                    DLog.i("SHPre", "update_loginInfo");
                    // The returned count decides only which line is logged; a failed update is not
                    // reported to the caller.
                    long lResult = db.update_loginInfo(SHVar.get().myData.accnt_id, corpCd, reg_id);

                    if (lResult > 0){
                        DLog.i("SHPre", "update_loginInfo success");
                    } else {
                        DLog.i("SHPre", "update_loginInfo fail");
                    }
                }
            } catch (Exception e) {

            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        } catch (Exception e) {

        } finally {
            // The outer finally closes the manager whether the inner block completed or threw.
            db.close();
        }
    }

    /**
     * Keeps one list of values per button per day under DO_NOT_OPEN_<button>_<yyyyMMdd>, with each
     * value followed by "|". For example, a stored "a|" with set_val "b" becomes "a|b|".
     */
    public static void setDoNotOpenToday(Context context, String button_name, String set_val) {
        String date_format = "yyyyMMdd";
        Calendar cal = Calendar.getInstance();
        String CurrentTime = new SimpleDateFormat(date_format).format(cal.getTime());
        String key = "DO_NOT_OPEN_"+button_name+"_"+CurrentTime;
        String old_val = SharedPref.getValue(context, key, "");

        String new_val = old_val + set_val +"|";

        SharedPref.put(context, key, new_val);

        // DO_NOT_OPEN_<button> holds the day key written last. When it names an earlier day, that
        // day's list is removed before the pointer moves to today's key, so older lists are
        // dropped once a value is set today.
        if(false == SharedPref.getValue(context, "DO_NOT_OPEN_"+button_name, "").equals(key)){
            SharedPref.remove(context, SharedPref.getValue(context, "DO_NOT_OPEN_"+button_name, ""));
        }

        SharedPref.put(context  , "DO_NOT_OPEN_"+button_name, key);
    }

    public static boolean getDoNotOpenToday(Context context, String button_name, String chk_val) {
        String date_format = "yyyyMMdd";
        Calendar cal = Calendar.getInstance();
        String CurrentTime = new SimpleDateFormat(date_format).format(cal.getTime());
        String key = "DO_NOT_OPEN_"+button_name+"_"+CurrentTime;
        String old_val = SharedPref.getValue(context, key, "");

        // Prefixing "|" delimits every entry on both sides, so only whole values match. With
        // "12|34|" stored, chk_val "34" is found in "|12|34|" but "4" is not.
        if(("|"+old_val).contains("|"+chk_val+"|")){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Logs the user out locally: it clears bLogin, sets user type and status to "0", and swaps in
     * the non-member id, nickname and route from SHVar. It also empties the charged map so the
     * map-based checks in getChargedAnal return false, and turns off both stored login flags.
     */
    public static void initMyInfoData() {
        SHVar.get().bLogin         = false;
        SHVar.get().myData.user_type     = "0";
        SHVar.get().myData.user_status   = "0";
        SHVar.get().myData.accnt_id      = SHVar.get().FreeID;  // 비회원 ID
        SHVar.get().myData.nickname      = SHVar.get().FreeNICK;    // 비회원 닉네임
        SHVar.get().myData.corp_cd       = SHVar.get().FreeROUTE;

        SHVar.get().ChargedInfoList.clear();

        setAutoLogin(false);
        setNaverLogin(false);
    }
}
