package com.drarenor.common;

import android.content.ContentValues;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class RequestHttpURLConnection {

    private final String DEBUG_TAG = "[REQUEST_HTTP]";



	/**
     * HTTP 요청 응답 방식 정의
     *
     * @링크 URL 주소
     * @파라미터 전송할 값들
     * @return result( 응답결과 )
     */
    public String request(String _url, ContentValues _params, String charset)
	{
        // HttpURLConnection 참조 변수.
        HttpURLConnection urlConn = null;
        // URL 뒤에 붙여서 보낼 파라미터.
        StringBuffer sbParams = new StringBuffer();
        /**
         * 1. StringBuffer에 파라미터 연결
         * */
        // 보낼 데이터가 없으면 파라미터를 비운다.
        if (_params == null)
            sbParams.append("");
            // 보낼 데이터가 있으면 파라미터를 채운다.
        else {
            // 파라미터가 2개 이상이면 파라미터 연결에 &가 필요하므로 스위칭할 변수 생성.
            boolean isAnd = false;
            // 파라미터 키와 값.
            String key;
            String value;

            // Keys and values are URL-encoded, so '&' or '=' inside a value stays in that value.
            for (Map.Entry<String, Object> parameter : _params.valueSet()) {
                key = parameter.getKey();
                // A null value in _params throws a NullPointerException here, which the catch
                // blocks below do not handle.
                value = parameter.getValue().toString();
                // 파라미터가 두개 이상일때, 파라미터 사이에 &를 붙인다.
                if (isAnd)
                    sbParams.append("&");
                sbParams.append(URLEncoder.encode(key)).append("=").append(URLEncoder.encode(value));
                // 파라미터가 2개 이상이면 isAnd를 true로 바꾸고 다음 루프부터 &를 붙인다.
                if (!isAnd) {
                    // With one parameter isAnd stays false, which is fine because the loop runs
                    // only once.
                    if (_params.size() >= 2) {
                        isAnd = true;
                    }
                }
            }
        }
        
        /**
         * 2. HttpURLConnection을 통해 web의 데이터를 가져온다.
         * */
        try {
            URL url = new URL(_url);
            urlConn = (HttpURLConnection) url.openConnection();
            // [2-1]. urlConn 설정.
            urlConn.setReadTimeout(10000);
            urlConn.setConnectTimeout(15000);
            urlConn.setRequestMethod("GET"); // URL 요청에 대한 메소드 설정 : GET.
            urlConn.setDoOutput(true); // Output 스트림 사용 여부 지정(보통 true).
            urlConn.setDoInput(true); // Input 스트림 사용 여부 지정(보통 true).

            urlConn.setRequestProperty("Accept-Charset", "utf-8");
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + "UTF-8");

            // [2-2]. parameter 전달 및 데이터 읽어오기.
            // StringBuffer에 담긴 parameter 값들을 출력 스트림으로 넘겨준다.
            PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(urlConn.getOutputStream()));
            printWriter.write(sbParams.toString());
            printWriter.flush();
            printWriter.close();

            // [2-3]. 연결 요청 확인.
            // 실패 시 null을 리턴하고 메서드를 종료.
            if (urlConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // [2-4]. 읽은 데이터를 문자열에 저장.
            BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), charset));
            String line = null;
            String page = "";

            while ((line = br.readLine()) != null) {
                page += line;
            }
            return page;


        }catch(MalformedURLException e1) {
            DLog.d(DEBUG_TAG, "MalformedURLException");
            e1.printStackTrace();
        }catch(IOException e) {
            DLog.d(DEBUG_TAG, "IOException");
            e.printStackTrace();
        }
        finally {
            if(urlConn != null)
                urlConn.disconnect();
        }
        return null;

    }
}
