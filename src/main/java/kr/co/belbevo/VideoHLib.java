/*
 * Shows a remote peer's H.263 video stream in a zoomable image view. Initialize stores the
 * connection details, sets up the native decoder at 1408x1152, starts the native receiver and
 * launches two background tasks. One task runs native startVideo. The other drains a queue of
 * frame bodies filled by videoPacket, decodes each into pixels, builds an RGB_565 bitmap and posts
 * it to m_Handler, which shows it through displayYourVideo. isReceivedVideoData is a one-frame
 * gate that videoPacket sets and displayYourVideo clears. Finalize tears this down in order, and
 * ReconnectVideo chains Finalize and Initialize with fresh tasks.
 */
package kr.co.belbevo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 동영상 라이브러리
 */
public class VideoHLib extends ImageViewTouch
{
	/**
	 * Holds the most recently constructed instance; the constructor sets it.
	 */
	static VideoHLib mVideoLib;

	/**
	 * Runs once when the class is first used, so both libraries are loaded before any native
	 * method below is called.
	 */
	static
	{
		System.loadLibrary("H263Decoder");
		System.loadLibrary("videoHReceiver");
	}
	
	String	_ip = "";
	int		_port = 0;
	String	_user_id = "";
	String	_user_nick = "";
	
	String	JOIN_ROOM_ID = "_join_room_id_";										/** join - room */
	String	JOIN_ROOM = "join_room";												/** join - room */
	
	/**
	 * Last non-null frame body, decoded again in place of a null queue entry; until a real body
	 * arrives it is a one-byte array.
	 */
	byte[]  body_temp = new byte[1];
	
	/**
	 * Fixed frame size given to InitDecoderH263 and used for every pixel array and bitmap: 1408 x
	 * 1152 = 1,622,016 pixels per frame.
	 */
	int mCameraWidth = 1408; 															/** 비디오 크기 */
	int mCameraHeight = 1152;
	int counter1 = 0;
	int counter2 = 0;
	
	/**
	 * Set by videoPacket when it queues a body and cleared by displayYourVideo, so frames arriving
	 * in between are dropped.
	 */
	boolean	isReceivedVideoData = false;											/** 비디오. 정보 지연 처리를 위한 조건 변수 */
	
	Bitmap mYourVideo = null;														/** 비디오 */

	/**
	 * The execute argument picks the branch in doInBackground: "0" receives on this task, "1"
	 * decodes on the other.
	 */
	asyncTask 	video_task = new asyncTask();										/** 비디오 수신 */
	asyncTask 	r_video_task = new asyncTask();										/** 비디오 디코딩 */
	
	int deviceWidth = 0; 															/** 단말 가로 길이 */
	int deviceHeight = 0; 															/** 단말 세로 길이 */
	boolean isPortrait = true;														/** 화면 전환. true - portrait / false - landscape  */
	boolean _isFirst = true;
	
	public VideoHLib(Context context)
    {
        super(context);
        
        // The context must be an Activity; the cast throws otherwise.
        getDeviceInfo((Activity)context);
        
        mVideoLib = this;
    }
	
	/** ****************************************************************************
	 * Get device information. . . 
	 * ****************************************************************************/
	public void getDeviceInfo(Activity activity)
	{
		DisplayMetrics metrics = new DisplayMetrics();
 		// Fills metrics with the default display's size in pixels; the values are only stored and
 		// logged here.
 		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
 		
 		//Device Setting
 		deviceWidth		= metrics.widthPixels;
 		deviceHeight	= metrics.heightPixels;
 		
 		Log.e("=== getDeviceInfo ===", String.format("deviceWidth : %d, deviceHeight : %d", deviceWidth, deviceHeight));
	}
	
	/** ****************************************************************************
	 * 화면 방향 설정
	 * ****************************************************************************/
	public void setOrientation(boolean _isPortrait)
	{
		isPortrait = _isPortrait;
		
		// 화면 전환 처리
		setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Resizes the view to fill its parent and applies the current frame again.
		setImageBitmap(mYourVideo, true);
	}
		
	/** ****************************************************************************
	 * 초기화
	 * ****************************************************************************/
	public void Initialize(String ip, int port, String user_id, String user_nick, ImageViewTouch.VideoDelegate delegate)
	{
		_ip = ip;
		_port = port;
		_user_id = user_id;
		_user_nick = user_nick;
		
		this.mVideoDelegate = delegate;
			
		// The decoder is set up before the receiver and the tasks start, so the first decode never
		// meets an uninitialized decoder.
		InitDecoderH263(mCameraWidth, mCameraHeight); /** H263 초기화. */
		
		videoReceiver(_ip, _port, _user_id);
		
		video_task.execute("0");
		r_video_task.execute("1");
	}
	
	/** ****************************************************************************
	 * 해제
	 * ****************************************************************************/
	public void Finalize()
	{
		mVideoDelegate = null;
		// Repeated between steps to discard frame messages the decoder task may still have posted;
		// a discarded bitmap is never shown.
		m_Handler.removeMessages(0);
		
		stopVideo(); // stop video
		
		Log.e("=== video ===", "Finalize - 1");
    	m_Handler.removeMessages(0);
		
		if(video_task != null) video_task.cancel(true);
		video_task = null;
		
    	Log.e("=== video ===", "Finalize - 2");
    	m_Handler.removeMessages(0);
		
		if(r_video_task != null)
		{
			// Flags the decoder task to stop, then polls every 100 ms until no decode is in
			// progress, so DeinitDecoderH263 below never runs during DecodeAndConvertH263.
			r_video_task.isFinalize = true; // stop video-object
			
			while(!r_video_task.isDecodeComplete)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			
			r_video_task.cancel(true);
		}
		r_video_task = null; 
		
		Log.e("=== video ===", "Finalize - 3");
    	m_Handler.removeMessages(0);
    	
    	DeinitDecoderH263(); /** H263 소멸. */
    	
    	Log.e("=== video ===", "Finalize - 4");
    	m_Handler.removeMessages(0);
	}	
	
	/**************************************************************
	 * 1.3. handler
	 **************************************************************/
	public Handler m_Handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// What 0 carries a bitmap from the decoder task; any other code goes to the default
			// handling.
			if(msg.what == 0)
			{
				Bitmap bitmap = (Bitmap) msg.obj;
				
				displayYourVideo(bitmap);
			} 
			else
			{
				super.handleMessage(msg);
			}
		}
	};
		
	/**************************************************************
	 * 1.4. 상대 동영상 표시
	 **************************************************************/
	public void displayYourVideo(Bitmap bitmap)
	{
		if(mYourVideo != null)
		{
			// The previous frame is recycled before being replaced; the bitmap passed in becomes
			// the current one.
			mYourVideo.recycle();
		}
			
		mYourVideo = bitmap;
		
		setImageBitmap(mYourVideo, false);
		
		// Reopens the gate in videoPacket so the next arriving body is queued.
		isReceivedVideoData = false;
		
		// Only the first frame also calls setOrientation(true) to fit the view to its parent.
		if(_isFirst)
		{
			setOrientation(true);
			_isFirst = false;
		}
	}
	
	/** ****************************************************************************
	 * 비디오 수신 / 디코딩 작업
	 * ****************************************************************************/
	class asyncTask extends AsyncThread<String, String, String>
    {
        /**
         * FIFO of raw frame bodies, used on r_video_task: videoPacket appends, the decode branch
         * takes from the head.
         */
        List<byte[]> list_video =  Collections.synchronizedList(new ArrayList<byte[]>());
        
        volatile boolean isFinalize = false;
        /**
         * Starts true so Finalize does not wait when no frame was ever decoded.
         */
        volatile boolean isDecodeComplete = true;
    	
        @Override
        protected String doInBackground(String... arg)
        {
            if(arg.length > 0)
            {
            	// Integer.valueOf throws on a non-numeric argument; other numbers match no case
            	// and return null.
            	switch(Integer.valueOf(arg[0]))
            	{
            		case 0: /** 상대 동영상 수신. */
            			startVideo();
		            	break;
		            
		            case 1: /** 상대 동영상 처리. */
		            	Bitmap bitmap = null;
		            	
		            	// Busy-polls the queue with no wait; the list is filled from the receiver
		            	// callback's thread, so it is a synchronized list.
		            	while(true)
		            	{
			           		if(list_video.size() > 0)
			           		{
			           			byte[] body = list_video.get(0);
			           			list_video.remove(0);
			           			
			           			// A fresh array per frame: 1,622,016 ints, about 6.5 MB.
			           			int[] pixels = new int[mCameraWidth * mCameraHeight];
			           			
			           			if(body == null)
			           			{
			           				Log.e("=== DecodeAndConvertH263 ===", "body is null");
			           				
			           				body = body_temp;
			           			}
			           			else
			           			{
			           				body_temp = body;
			           			}
			           			
			           			Log.e("=== DecodeAndConvertH263 ===", "before");
			           			
			           			isDecodeComplete = false;
			           			
			           			// Set before isFinalize is read, and Finalize sets isFinalize before it
			           			// reads this, so a frame is either skipped here or waited for there.
			           			if(!isFinalize)
			           			{
			           				DecodeAndConvertH263(body, pixels, 0);
			           			}
			           			
			           			isDecodeComplete = true;
			           			
			           			Log.e("=== DecodeAndConvertH263 ===", "after");
			           			
			           			// Checked after decoding and again after building the bitmap; once
			           			// set, remaining queued bodies are taken but not decoded.
			           			if(isFinalize)
			        			{
			           				Log.e("=== DecodeAndConvertH263 ===", "isFinalize");
			        				continue;
			        			}
			        			
			           			bitmap = Bitmap.createBitmap(mCameraWidth, mCameraHeight, Bitmap.Config.RGB_565);
							    bitmap.setPixels(pixels, 0, mCameraWidth, 0, 0, mCameraWidth, mCameraHeight);
						    
							    if(isFinalize)
			        			{
			        				Log.e("=== setPixels ===", "isFinalize");
			        				continue;
			        			}
			            	    
							    Message msg = m_Handler.obtainMessage(0, 0, 0, bitmap);	 
								
							    m_Handler.sendMessage(msg);
							    // A posted bitmap is the view's: displayYourVideo recycles it once
							    // the next frame replaces it.
							    bitmap = null;
			        		}
			        		else
			        		{
			        			// The loop ends only when the queue is empty and isFinalize is
			        			// set.
			        			if(isFinalize)
			        			{
			        				break;
			        			}
			        		}
			           	}
		            	
		            	// Recycles the last bitmap created by this loop that was never posted to
		            	// the view.
		            	if(bitmap != null)
		            	{
		            		bitmap.recycle();
		            	}
		            	
		            	break;
            	}
            }
            
            return null;
        }
    }
	
	/** ****************************************************************************
	 * 수신기 연결됨 - 방 입장 요청 전송
	 * ****************************************************************************/
	public void connectedVideoReceiver()
	{
		Log.e("=== connectedVideoReceiver ===", "=== connectedVideoReceiver ===");
		
		JSONObject obj = new JSONObject();
		
		try
		{
			// A one-key JSON join request, encoded as MS949 bytes and sent as the header with no
			// body.
			obj.put(JOIN_ROOM, JOIN_ROOM_ID);
			
			byte[] body = null;
			
			try
			{
				body = obj.toString().getBytes("MS949");
			
				sendProtocolVideoReceiver(body, body.length, null, 0);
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
		
		// Reported as "1" after the join request is sent; disconnectedVideoReceiver reports "2".
		if(mVideoDelegate != null)
    	{
			mVideoDelegate.VideoEvent("1");
    	}
	}

	/** ****************************************************************************
	 * 수신기 연결 해제됨
	 * ****************************************************************************/
	public void disconnectedVideoReceiver()
	{
		Log.e("=== disconnectedVideoReceiver ===", "=== disconnectedVideoReceiver ===");
		
    	if(mVideoDelegate != null)
    	{
    		mVideoDelegate.VideoEvent("2");
    	}
	}
	
	/** ****************************************************************************
	 * 수신한 비디오 데이터를 디코딩 큐에 추가
	 * ****************************************************************************/
	public void videoPacket(byte[] head, int header_length, byte[] body, int body_length)
	{
		// Empty bodies are ignored; the head is not used and the whole body array is queued.
		if(body_length <= 0)
		{
			return;
		}
		
		// drop frames until the previous one has been displayed
		if(isReceivedVideoData)
		{
			return;
		}
		
		r_video_task.list_video.add(body);
		isReceivedVideoData = true;
	}
	
    /**************************************************************
     * Native functions
     **************************************************************/
   public native int videoReceiver(String ip, int port, String user_id);
   public native int sendProtocolVideoReceiver(byte[] header, int header_length, byte[] body, int body_length);
   public native int InitDecoderH263(int width, int height);
   public native int DecodeAndConvertH263(byte[] mp4Framedata, int[] pixels, long timestamp);
   public native int DeinitDecoderH263();
   public native int InitParserH263(String str);
   public native int DeinitParserH263();
   public native String getVideoCodingH263();
   public native int getVideoWidthH263();
   public native int getVideoHeightH263();
   public native int getVideoLengthH263();
   public native Object getVideoSampleH263(int[] temp);
   
   public native int startVideo();
   public native int stopVideo();
   
   /**
    * Keeps the stored address, port, user and delegate across a full teardown, a one-second pause
    * and a fresh Initialize.
    */
   public void ReconnectVideo()
   {
	   // Finalize clears the delegate and releases the tasks
	   ImageViewTouch.VideoDelegate delegate = this.mVideoDelegate;

	   try
	   {
		   Finalize();
		   
		   Thread.sleep(1000);
		   
		   video_task = new asyncTask();
		   r_video_task = new asyncTask();
		   // Without this reset, a frame queued but never shown would leave the gate set and
		   // videoPacket would drop every frame.
		   isReceivedVideoData = false;

		   Initialize(_ip, _port, _user_id, _user_nick, delegate);

		   Log.e("=== video ===", "reconnect"); 
	   }
	   catch (Exception e)
	   {
		   e.printStackTrace();
		   // A failed reconnect leaves the video torn down: told as a lost connection.
		   if(delegate != null)
		   {
			   delegate.VideoEvent("2");
		   }
	   }
   }
}
