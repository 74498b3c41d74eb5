/*
 * Activity that only sets its title bar text; setTop needs a content view holding txt_title.
 */
package com.drarenor.common;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.drarenor.smarton.R;

public class TopMenu extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setTop(int num){
        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        // Only 10 (login) changes the title; any other value leaves it unchanged. The
        // constant-first equals checks let a null play site fall to the last branch.
        switch (num) {
            case 10: //로그인
                if ("J1".equals(SHPre.getPlaySite())) { // 주식원
                    txt_title.setText("주식원 로그인");
                } else if ("M1".equals(SHPre.getPlaySite())) { // 머니원
                    txt_title.setText("머니원 로그인");
                } else if ("YS".equals(SHPre.getPlaySite())) { // 윤선생 주식교실
                    txt_title.setText("윤선생 주식교실 로그인");
                } else {
                    txt_title.setText("엑스원 로그인");
                }
                break;
        }
    }

}
