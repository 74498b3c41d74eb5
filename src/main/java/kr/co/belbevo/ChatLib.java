/*
 * Wraps a native chat client loaded from the chatReceiver library. Initialize stores the session
 * fields and delegate, tries the native connection up to five times, then runs native startChat on
 * an AsyncThread worker. Outgoing packets are JSON encoded as MS949 bytes and passed as a header
 * with no body. connectedChatReceiver sends a join packet and reports "1",
 * disconnectedChatReceiver reports "2", and chatPacket hands parsed JSON to the delegate.
 * ReconnectChat runs Finalize, then Initialize again with the stored fields.
 */
package kr.co.belbevo;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatLib{
	
	/**
	 * Runs startChat on its own thread when given "0"; any other number does nothing, and the
	 * result is always null.
	 */
	class asyncTask extends AsyncThread<String, String, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			

			if (params.length > 0) {
				if(Integer.valueOf(params[0]) == 0){
					startChat();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
		}

		protected void onProgressUpdate(String... values) {
		}
	}
	
	
	// Native chat receiver library
	   static
	   {
		   // Loaded once when the class is first used; if the library cannot be found, the class
		   // cannot be used at all.
		   System.loadLibrary("chatReceiver");
	   }
	    
	   native public int chatReceiver(String ip, int port, String id);
	   native public int stopChat();
	   native public int startChat();
	   native public int sendProtocolChatReceiver(byte[] header, int header_length, byte[] body, int body_length);
	 
	   String _ip;
	   int _port;
	   String _user_id;
	   String _user_nick;
	   String _position;
	   String _roomnum;
	   String _isCost;
	   String _isAdmin;
	   String _route;
	   String _anal_id;
	   String _anal_name;
	   String _isSubHost;
	   String _isMobile;
	   
	   ChatDelegate mChatDelegate = null;
	   
	   /**
	    * Each constructor call overwrites it, so it points at the most recently built instance.
	    */
	   static ChatLib mChatLib;
	   public ChatLib(){
		   mChatLib = this;
		   // Fields start as empty strings rather than null, so a join packet built before
		   // Initialize still has every key.
		   _ip = "";
		   _port = 0;
		   _user_id = "";
		   _user_nick = "";
		   _position = "";
		   _roomnum = "";
		   _isCost = "";
		   _isAdmin = "";
		   _route = "";
		   _anal_id = "";
		   _anal_name = "";
		   _isSubHost = "";
		   _isMobile = "";
	   }
	
	 /**
	  * An AsyncThread runs only once, so after Finalize a fresh task must replace this one before
	  * Initialize is called again.
	  */
	 asyncTask chat_task = new asyncTask();
	
	public int Initialize(String ip, int port, String user_id, String user_nick, String position, String roomnum, String isCost,
			String isAdmin, String route, String anal_id, String anal_name, String isSubHost, String isMobile, ChatDelegate chatDelegate){
		
		_ip = ip;
		_port = port;
		_user_id = user_id;
		_user_nick = user_nick;
		_position = position;
		_roomnum = roomnum;
		_isCost = isCost;
		_isAdmin = isAdmin;
		_route = route;
		_anal_id = anal_id;
		_anal_name = anal_name;
		_isSubHost = isSubHost;
		_isMobile = isMobile;
		mChatDelegate = chatDelegate;
		
		int result = 0;

		// Up to five attempts with no pause, stopping at the first positive result; for example,
		// results 0, 0, 3 mean three calls and a final result of 3.
		for(int n=0;n<5;++n){
			result = chatReceiver(_ip, _port, _user_id);
			Log.e("ChatLib", "chatReceiver result : " + result);
			if(result>0)
				break;
		}
		
		// After five non-positive results, the fields and delegate stay stored but no chat task is
		// started.
		if(result<=0)
			return -1;
		
		// Returns without waiting for startChat.
		chat_task.execute("0");
		
		return 1;
	}
	
	public void Finalize(){
		// The delegate is dropped before stopping, so no later event reaches it. cancel only sets
		// a flag, so the worker keeps running until startChat returns, then gets onCancell instead
		// of onPostExecute.
		mChatDelegate = null;
		stopChat();
		
		if(chat_task != null){
			chat_task.cancel(true);
		}
			
	}
	
	public interface ChatDelegate{
		void ChatEvent(String message);
		void ChatRecvEvent(JSONObject message);
	}

	public void SendChat_X1(JSONObject _jobj){

	    try {
	    	// If MS949 is unavailable, the exception is printed and nothing is sent.
	    	byte[] packetBytes = _jobj.toString().getBytes("MS949");
        	int cnt =  sendProtocolChatReceiver(packetBytes, packetBytes.length, null, 0);
        	Log.e("ChatLib", "SendChat_X1 sendProtocolChatReceiver result : " + cnt);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public void CloseSession(){
		JSONObject jobj = new JSONObject();
		try {
			// Sends a single out command in the same MS949 JSON form.
			jobj.put("cmd", "out");
			try {
		    	byte[] packetBytes = jobj.toString().getBytes("MS949");
	        	int cnt =  sendProtocolChatReceiver(packetBytes, packetBytes.length, null, 0);
	        	Log.e("ChatLib", "CloseSession sendProtocolChatReceiver result : " + cnt);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	public void connectedChatReceiver(){
		Log.e("ChatLib", "=== connectedChatReceiver ===");
	    
		JSONObject jobj = new JSONObject();
		
		try {
			// The join packet repeats every stored session field; the delegate hears "1"
			// afterwards even if building or sending the packet failed.
			jobj.put("cmd", "join");
			jobj.put("user_id", _user_id);
			jobj.put("user_nick", _user_nick);
			jobj.put("position", _position);
			jobj.put("roomnum", _roomnum);
			jobj.put("isCost", _isCost);
			jobj.put("isAdmin", _isAdmin);
			jobj.put("route", _route);
			jobj.put("anal_id", _anal_id);
			jobj.put("anal_name", _anal_name);
			jobj.put("isSubHost", _isSubHost);
			jobj.put("isMobile", _isMobile);
			
		    try {
		    	byte[] packetBytes = jobj.toString().getBytes("MS949");
	        	int cnt = sendProtocolChatReceiver(packetBytes, packetBytes.length, null, 0);
	        	Log.e("ChatLib", "connectedChatReceiver sendProtocolChatReceiver result : " + cnt);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		if( mChatDelegate != null ) mChatDelegate.ChatEvent( "1" );
	}
	public void disconnectedChatReceiver(){
		Log.e("ChatLib", "=== disconnectedChatReceiver ===");
		if( mChatDelegate != null ) mChatDelegate.ChatEvent( "2" );
	}
	
	/**
	 * Only head is read; undecodable or non-JSON packets are dropped without telling the delegate.
	 */
	public void chatPacket(byte[] head, int header_length, byte[] body, int body_length){
		
		String data = "";
		try {
			// The whole head array is decoded regardless of header_length.
			data = new String(head, "MS949");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace(); 
			return;
		}

		JSONObject jobj;
		try {
			 jobj = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace(); 
			return;
		}
		
		if( mChatDelegate != null ) mChatDelegate.ChatRecvEvent( jobj );
	}
	
	public void ReconnectChat(){
		try {
			// Finalize clears the delegate, keep it for the new session
			ChatDelegate chatDelegate = mChatDelegate;
			Finalize();
			// Waits one second between stopping the old session and connecting again. Initialize's
			// result is ignored, and any exception, including an interrupted sleep, is only
			// printed.
			Thread.sleep(1000);
			// a task can be executed only once
			chat_task = new asyncTask();
			Initialize(_ip, _port, _user_id, _user_nick, _position, _roomnum, _isCost, _isAdmin, _route, _anal_id, _anal_name, _isSubHost, _isMobile, chatDelegate);
			Log.e("ChatLib", "SendChat_X1 sendProtocolChatReceiver result : ");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
