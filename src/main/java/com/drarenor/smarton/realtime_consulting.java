/*
 * Collects a consultation question, confirms it in a dialog and sends it to the server on a
 * background thread. onCreate fills the name from the logged-in nickname and the phone from the
 * device line number. The OK button then runs check_question, which rejects questions over 2000
 * bytes and otherwise asks for confirmation. Confirming lets alertClick start asyncTask with the
 * account id, phone, question and corp value. onPostExecute then shows a failure notice, or a
 * success notice whose OK button closes the screen.
 */
package com.drarenor.smarton;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarenor.common.RecycleUtils;
import com.drarenor.common.SHPro;
import com.drarenor.common.SHVar;

public class realtime_consulting extends Activity {
	
	ViewGroup container;
	EditText tf_name, tf_phone, tf_question;
	ImageView iv_ok, iv_cancel;
	/**
	 * Refreshed from SHVar on every alertClick call, so the request carries the value current at
	 * the moment of sending.
	 */
	private String corp = "";
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.realtime_consulting);
        
        TextView tv = (TextView)findViewById(R.id.txt_title);
        tv.setText("실시간 문의");
        ImageButton back = (ImageButton) findViewById(R.id.btn_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				// Walks the window's whole view tree before finishing; the cancel button closes
				// the screen with the same two calls.
				RecycleUtils.recursiveRecycle(getWindow().getDecorView());
				finish();
			}
        	
        });
        
        tf_name = (EditText)findViewById(R.id.realtime_name);
        tf_phone = (EditText)findViewById(R.id.realtime_phone);
        tf_question = (EditText)findViewById(R.id.realtime_question);
        container = (ViewGroup) findViewById(R.id.realtime_consulting);
	    // Touching the background hides the keyboard; returning false leaves the touch unconsumed
	    // so other handling still runs.
	    container.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) 
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(tf_question.getWindowToken(), 0);
				return false;
			}
	    });
	    
	    
	    iv_ok = (ImageView)findViewById(R.id.realtime_ok);
	    iv_cancel = (ImageView)findViewById(R.id.realtime_cancel);
	    
	    tf_phone.setInputType(InputType.TYPE_CLASS_PHONE);
	    // Reformats the digits as they are typed, following the phone number style of the device
	    // locale.
	    tf_phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
	    
	    if(SHVar.get().bLogin)
	    {
	    	tf_name.setText(SHVar.get().myData.nickname);
	    	// A logged-in user cannot edit the name, which shows their nickname.
	    	tf_name.setFocusable(false);
	    	tf_name.setEnabled(false);
	    	
	    	String phone = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
	    	if( "".equals(phone) || phone == null ) {
	    		tf_phone.setText("");
	    	}
	    	else{
	    		// Turns the international prefix into the domestic leading zero, for example
	    		// +821012345678 becomes 01012345678.
	    		String str = phone.replace("+82", "0");
	    		tf_phone.setText(str);
	    	}
	    }
	    
	    iv_ok.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				check_question(tf_name.getText().toString(), tf_phone.getText().toString(), tf_question.getText().toString());
			}
	    	
	    });
	    
	    iv_cancel.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				RecycleUtils.recursiveRecycle(getWindow().getDecorView());
				finish();
			}
	    	
	    });
	}
	
	public void check_question(String _name, String _phone, String _question)
	{		
		// getBytes uses the platform default charset, UTF-8 on Android, so a Hangul syllable
		// counts as 3 bytes: 667 syllables give 2001 bytes and are rejected, while exactly 2000
		// bytes still pass.
		int qs_byte = _question.getBytes().length;
		if(qs_byte > 2000)
			alertDlg("길이 초과", "1:1 실시간 상담은 2000byte 까지 입력 가능합니다.\n(현재: " + qs_byte + "byte)", 1);
		else
			alertDlg("상담 등록", "정말 등록 하시겠습니까?", 2);
		
	}
	
	/**
	 * type picks the dialog style: 0 plain notice, 1 non-cancelable notice, 2 confirm or cancel, 3
	 * non-cancelable success notice that closes the screen when confirmed.
	 */
	private void alertDlg(String title, String msg, int type)
	{
		// Any type other than 0 to 3 shows no dialog.
		if(type == 0)
			new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setNegativeButton("확인", null).show();
		else if(type == 1)
			new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setNegativeButton("확인", alertClick).setCancelable(false).show();
		else if(type == 2)
			new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton("확인", alertClick).setNegativeButton("취소", alertClick).show();
		else if(type == 3)
			new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton("확인", confirmClick).setCancelable(false).show();
	}
	

    /**
     * Shared by the type 1 and type 2 dialogs; only the positive button, which type 2 alone has,
     * sends the request, while the type 1 button just refreshes corp.
     */
    DialogInterface.OnClickListener alertClick = new DialogInterface.OnClickListener()
    {
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			corp = SHVar.get().myCorp;
			
			if(which == DialogInterface.BUTTON_POSITIVE)
			{
				// The request runs off the UI thread; its result is handled in onPostExecute.
				new asyncTask().execute(SHVar.get().myData.accnt_id, tf_phone.getText().toString(), tf_question.getText().toString(), corp);
			}
		}
    };
    
    /**
     * Used only by the type 3 success dialog, whose single button ends the activity.
     */
    DialogInterface.OnClickListener confirmClick = new DialogInterface.OnClickListener()
    {
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			if(which == DialogInterface.BUTTON_POSITIVE)
			{
				try{
					finish();
                } catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
    };

	class asyncTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... data) {
			// Whatever the server call returns is turned into text with String.valueOf and parsed
			// back in onPostExecute.
			return String.valueOf(SHPro.Send_realtime_consulting_question(data[0], data[1], data[2], data[3]));
		}

		@Override
		protected void onPostExecute(String result) {
			// The screen may have been left while the request ran; then there is nothing to show.
			if(isFinishing())
				return;
			
			int rt = 0;
            try {
            	// The result must parse as an integer, where 0 means failure and any other value
            	// means success.
            	rt = Integer.parseInt(result);
            	
            	if(rt == 0)
            		alertDlg("등록 실패", "1:1 실시간 상담 등록에 실패했습니다.", 1);
            	else
            	{
            		alertDlg("등록 성공", "1:1 실시간 상담이 등록되었습니다.", 3);
            		// The view tree is recycled right away, while the activity itself finishes
            		// only when the success dialog is confirmed.
            		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
            	}
            } catch (Exception e) {
				// A result that is not an integer lands here: the exception is printed and no
				// dialog appears.
				e.printStackTrace();
			}
		}
	}
}
