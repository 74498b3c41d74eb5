/*
 * Plays a peer's audio stream received by a native library. Initialize stores the connection
 * details, starts the native receiver, opens an 8 kHz mono 16-bit streaming AudioTrack and runs
 * native startVoice on a background task. voicePacket writes each received body straight to the
 * track. connectedVoiceReceiver sends a join-room request and reports "1", and
 * disconnectedVoiceReceiver reports "2". Finalize releases the track, stops native voice and
 * cancels the task; ReconnectVoice repeats Finalize and Initialize with the saved details and
 * delegate.
 */
package kr.co.belbevo;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 음성 전송 처리
 */
public class VoiceLib
{
	/**
	 * Holds the most recently constructed instance; the constructor sets it.
	 */
	static VoiceLib mVoiceLib;

	static
	{
		System.loadLibrary("voiceReceiver");
	}
	
	String		_ip = "";
	int			_port = 0;
	String		_user_id = "";
	String		_user_nick = "";
	
	String		JOIN_ROOM_ID = "_join_room_id_";										/** join - room */
	String		JOIN_ROOM = "join_room";												/** join - room */
	
	/**
	 * Track buffer in bytes: 1024 16-bit mono samples, 128 ms at 8000 Hz.
	 */
	final int   BUFFER_SIZE = 2048;
	
	AudioTrack  audioTrack = null;
	
	asyncTask 	voice_task = new asyncTask(); 										/** voice task. */
	
	public VoiceLib()
	{
		mVoiceLib = this;
	}
	
	/**************************************************************
	 * 1.1. Initialize
	 **************************************************************/
	public void Initialize(String ip, int port, String user_id, String user_nick, VoiceDelegate delegate) 	    
	{
		_ip = ip;
		_port = port;
		_user_id = user_id;
		_user_nick = user_nick;
		
		mVoiceDelegate = delegate;
		
		voiceReceiver(_ip, _port, _user_id);
		
		// The track starts playing before the task starts, so bodies can be written as soon as
		// they arrive.
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE, AudioTrack.MODE_STREAM);
		audioTrack.play();
		voice_task.execute("0");
	}
	
	/**************************************************************
	 * 1.2. Finalize
	 **************************************************************/
	public void Finalize()
	{
		mVoiceDelegate = null;
	
		// Needs a prior Initialize; with audioTrack still null this call throws.
		audioTrack.stop();
		audioTrack.release();
		// Once null, voicePacket skips bodies that still arrive.
		audioTrack = null;
		
    	Log.e("=== voice ===", "Finalize - 1");
		stopVoice();	
		
		Log.e("=== voice ===", "Finalize - 2");
		
		if(voice_task != null) voice_task.cancel(true);
		voice_task = null;
		
		Log.e("=== voice ===", "Finalize - 3");
	}
	
	/**************************************************************
	* 1.3. Voice - device event
	**************************************************************/
	public interface VoiceDelegate
    {
        public void VoiceEvent(String result);
    }
    VoiceDelegate mVoiceDelegate = null;
    
	/** ****************************************************************************
	 * 수신기 연결됨 - 방 입장 요청 전송
	 * ****************************************************************************/
	public void connectedVoiceReceiver()
	{
		Log.e("=== connectedVoiceReceiver ===", "=== connectedVoiceReceiver ===");
		
		JSONObject obj = new JSONObject();
		
		try
		{
			obj.put(JOIN_ROOM, JOIN_ROOM_ID);
			
			byte[] body = null;
			
			try
			{
				// A one-key JSON join request, encoded as MS949 bytes and sent as the header with
				// no body.
				body = obj.toString().getBytes("MS949");
			
				sendProtocolVoiceReceiver(body, body.length, null, 0);
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		if(mVoiceDelegate != null)
    	{
			mVoiceDelegate.VoiceEvent("1");
    	}
	}
	
	/** ****************************************************************************
	 * 수신기 연결 해제됨
	 * ****************************************************************************/
	public void disconnectedVoiceReceiver()
	{
		Log.e("=== disconnectedVoiceReceiver ===", "=== disconnectedVoiceReceiver ===");
		
    	if(mVoiceDelegate != null)
    	{
    		mVoiceDelegate.VoiceEvent("2");
    	}
	}
		
	/** ****************************************************************************
	 * 수신한 음성 데이터 재생
	 * ****************************************************************************/
	public void voicePacket(byte[] head, int header_length, byte[] body, int body_length)
	{
		if(body_length <= 0)
		{
			return;
		}

		try
		{
			if(audioTrack != null)
			{
				// Writes the whole array; body_length only gates empty packets, and any exception
				// drops the packet silently.
				audioTrack.write(body, 0, body.length);
			}
		}
		catch(Exception e) { }
	}
	
	/**************************************************************
	 * async task
	 **************************************************************/
	class asyncTask extends AsyncThread<String, String, String>
    {
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
	    @Override
	    protected String doInBackground(String[] arg)
	    {
	       if(arg.length > 0)
	       {
	    	   // Only "0" does work, running native startVoice on this task's thread.
	    	   switch (Integer.valueOf(arg[0]))
	           {
	    	   		case 0:
	    	   			startVoice();
	    	   			break;
	           }
	       }

		   return null;
	    }
	
	    protected void onProgressUpdate(String[] progress)
	    {
	
	    }
	    
	    @Override
	    protected void onPostExecute(String result)
	    {
	    	
	    }
    }
	
    /**************************************************************
     * Native functions
     **************************************************************/
    public native int voiceReceiver(String ip, int port, String user_id);
    public native int sendProtocolVoiceReceiver(byte[] header, int header_length, byte[] body, int body_length);
    public native int startVoice();
    public native int stopVoice();
    
    public void ReconnectVoice()
    {
    	// Finalize clears the delegate and releases the task
    	VoiceDelegate delegate = this.mVoiceDelegate;

    	try
        {
    		// Finalize also clears the delegate, so it is passed back into Initialize from the
    		// copy above.
    		Finalize();
    		
    		Thread.sleep(1000);
 		   
    		voice_task = new asyncTask();

    		Initialize(_ip, _port, _user_id, _user_nick, delegate);
    	}
        catch (Exception e)
        {
        	// A failed reconnect leaves the voice torn down: told as a lost connection.
        	if(delegate != null)
        	{
        		delegate.VoiceEvent("2");
        	}
        }
    }
}
