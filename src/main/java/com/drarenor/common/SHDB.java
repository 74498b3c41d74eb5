/*
 * Wraps DBManager calls for the push setting, the push sequence and the stored login row in static
 * methods that each take a Context. Every method puts a new DBManager into the shared static
 * field, runs its query, and closes the manager in a finally block, so no connection outlives one
 * call. Database exceptions are caught and dropped, and callers then get the method's starting
 * default.
 */
package com.drarenor.common;

import android.content.Context;
import android.database.Cursor;

import com.drarenor.data.LoginData;

public class SHDB {
    public static final String DEBUG_TAG = "SHDB";
    /**
     * Reassigned by every method before use, so it holds only the manager of the current call or
     * of the last one, which is already closed.
     */
    private static DBManager db;

    public static void setPushDB(boolean OnOff, Context context){
        db = new DBManager(context);
        try {
            String strPushInfo = db.select_pushInfo();
            // An empty or null stored value means there is no row yet, so the flag is inserted.
            // Otherwise the existing row is updated, and the count from update_pushInfo decides
            // which outcome is logged.
            if("".equals(strPushInfo) || strPushInfo == null){
                DLog.i(DEBUG_TAG, "insert_pushInfo");
                if(OnOff){
                    db.insert_PushInfo("Y");
                }else{
                    db.insert_PushInfo("N");
                }
            }else{
                DLog.i(DEBUG_TAG, "update_pushInfo");
                long result = 0;
                if(OnOff){
                    result = db.update_pushInfo("Y");
                }else{
                    result = db.update_pushInfo("N");
                }

                if (result > 0){
                    DLog.i(DEBUG_TAG, "update_pushInfo success");
                } else {
                    DLog.i(DEBUG_TAG, "update_pushInfo fail");
                }
            }
        } catch (Exception e) {
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public static String getPushInfo(Context context){
        DLog.i(DEBUG_TAG, "getPushInfo");
        // Returned only when select_pushInfo throws; a successful select replaces this default
        // with whatever it returns, which may be empty.
        String PushInfo = "N";
        db = new DBManager(context);
        try {
            PushInfo = db.select_pushInfo();
        } catch (Exception e) {
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return PushInfo;
    }

    public static void savePushSeq(Context context, String seq) {
        DLog.i(DEBUG_TAG, "savePushSeq");
        db = new DBManager(context);
        try {
            db.insert_PushSeq(seq);
        } catch (Exception e) {
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public static String getPushSeq(Context context, String type) {
        DLog.i(DEBUG_TAG, "getPushSeq");
        String ret_val = "";
        db = new DBManager(context);
        try {
            ret_val = db.select_pushSeq(type);
        } catch (Exception e) {
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return ret_val;
    }

    public static LoginData getLoginInfo(Context context){
        DLog.i(DEBUG_TAG, "getLoginInfo");
        db = new DBManager(context);
        Cursor cur = null;
        LoginData ld = new LoginData();
        try {
            cur = db.select_loginInfo();
            // Columns are read by position: 0 is id, 1 is corp code and 2 is reg_id. With no row,
            // the LoginData keeps its default fields.
            if(cur.moveToFirst()){
                ld.id = cur.getString(0);
                ld.corp = cur.getString(1);
                // Only corp code "M" maps to "money1"; any other code, including null, gets "y".
                if("M".equals(ld.corp)){
                    ld.corpName = "money1";
                }else{
                    ld.corpName = "y";
                }
                ld.reg_id = cur.getString(2);

                DLog.i(DEBUG_TAG, "getLoginInfo id : "+ld.id);
                DLog.i(DEBUG_TAG, "getLoginInfo corp_cd : "+ld.corp);
                DLog.i(DEBUG_TAG, "getLoginInfo reg_id : "+ld.reg_id);
            }
            cur.close();
            DLog.i(DEBUG_TAG, "get login info from DB === \n"+ld.getString());
            db.close();
        } catch (Exception e) {
            DLog.i(DEBUG_TAG, "select_loginInfo - DB ERROR / "+e.toString());
        } finally {
            // Runs on both paths, so the cursor and manager are also closed when an exception
            // skipped the closes inside the try.
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return ld;
    }
}
