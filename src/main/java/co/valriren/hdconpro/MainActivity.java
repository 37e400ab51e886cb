/*
 * Checks the app's own install at startup: it computes a SHA-256 hex digest of the APK file,
 * encrypts that digest with a random number using AES, and POSTs the result to a check server.
 * onCreate hashes the APK on the main thread and then starts a background thread that runs verify,
 * which encrypts the data and calls sendCheck. The server reply decides the outcome: a matching
 * line updates the status text, and anything else closes the activity.
 */
package co.valriren.hdconpro;

import android.app.Activity;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

//Main Code /******HDCON Pro Main*******/
public class MainActivity extends Activity {
	
	Activity activity;
	/**
	 * Assigned in onCreate before the verify thread starts; sendCheck writes to it only through
	 * runOnUiThread.
	 */
	TextView statusView;
	
	/*난독화 기능*/
	
	private native String a();
	/**
	 * These native methods resolve from the library loaded in the static block, which runs before
	 * instance fields are set, so the key field can concatenate seventeen of their results, with
	 * some called more than once.
	 */
	private native String l();
	private native String g();
	private native String b();
	private native String f();
	private native String i();
	private native String d();
	private native String e();
	private native String m();
	private native String p();
	private native String h();
	private native String n();

	/*난독화 키 생성*/
	
	String key = a()+l()+g()
			+b()+f()+i()+d()
			+l()+e()+a()+m()
			+i()+p()+h()
			+i()+n()+e(); 
			
    static { System.loadLibrary("hdconpro"); }
	
	//SHA-256 해쉬 메서드
    public String hashFile(String path) throws IOException, NoSuchAlgorithmException {
        try {
        	// Reads in chunks of at most 16384 bytes and shortens the last one, so a 40000-byte
        	// file is read as 16384, 16384 and 7232 bytes.
        	int bytesToRead = 16384;
        	long filePosition = 0;
        	byte[] message = new byte[bytesToRead];
            RandomAccessFile randomFile = new RandomAccessFile(path, "r");
            long fileLength = randomFile.length();  //파일경로 LENGTH 로 구한다
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            while ( filePosition < fileLength  ) {
            	if ( (fileLength - filePosition) < bytesToRead ) {
            		bytesToRead =(int) (fileLength - filePosition);
            	}
            	randomFile.read(message, 0, bytesToRead);
                md.update(message,0,bytesToRead);
                filePosition = filePosition + bytesToRead;
            }
            randomFile.close();
            byte[] digestBytes = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i=0;i<digestBytes.length; i++) {
            	// Adding 0x100 forces three hex digits and substring(1) drops the first, so byte
            	// 0x0a gives 266, then "10a", then "0a".
            	hexString.append(Integer.toString((digestBytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            return hexString.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when the file is missing; other IOExceptions propagate to the caller.
        return "";
    }
    
    //AES-128 암호화 메서드 
    public String encrypt(String message, String key) throws Exception {
       	Cipher AESCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		byte[] keyData = new byte[16];
		// The key's UTF-8 bytes are cut to 16, or zero-padded up to 16 when shorter, to give an
		// AES-128 key.
		byte[] temp = key.getBytes("UTF-8");
		if(temp.length > keyData.length)
			System.arraycopy(temp, 0, keyData, 0, keyData.length);
		else
			System.arraycopy(temp, 0, keyData, 0, temp.length);
		SecretKeySpec ks = new SecretKeySpec(keyData, "AES");	
		// The same 16 key bytes also serve as the CBC IV.
		AESCipher.init(Cipher.ENCRYPT_MODE, ks, new IvParameterSpec(keyData));
		byte[] bytes = AESCipher.doFinal(message.getBytes("UTF-8"));
		// The width keeps leading zero bytes that BigInteger would drop, so 32 ciphertext bytes
		// give "%064x".
		String result = String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
		return result;
    } 
    
    //메서드 : 체크
    public void verify(String apkHash){  
        try{

            // A value from 0 to 99999, joined to the hash with a comma before encryption.
            String randomNum = Integer.toString((int)(Math.random()*100000));
        	String checkData = encrypt(apkHash+","+randomNum, key); //검증할 정보는 APK 해시와 랜덤번호
        	sendCheck(checkData); //검증하기 위해 데이터 보낼 함수 호출
        	return;
        	
        } catch(Exception e){
            Log.e("Net", "네트워크 에러가..났습니다...", e);
        }
        return;
    }
    

    //서버에 데이터 보내는 메서드
    private void sendCheck(String verifyData){
    	String sendingdata = "";
    	String finalData = "";
    	try {
    		sendingdata = "checkdatakisahdcon="+URLEncoder.encode(verifyData,"UTF-8"); //URLEncoder 로 인코딩
	    	// The base address comes from the "checkserver" system property and falls back to the
	    	// built-in default when it is unset.
	    	URL sendingUrl = new URL(System.getProperty("checkserver", "http://203.0.113.10:8080") + "/checkserver/apkconnection2.jsp");	    	
	    	HttpURLConnection urlConnection = (HttpURLConnection) sendingUrl.openConnection(); //URL로 커넥션.
	        urlConnection.setRequestMethod("POST");  //POST 방식.
	        urlConnection.setConnectTimeout(3000);
	        urlConnection.setReadTimeout(3000);
	        urlConnection.setDoInput(true); 
	        urlConnection.setDoOutput(true);
	        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        
	        OutputStream os = urlConnection.getOutputStream();
	    	os.write(sendingdata.getBytes("UTF-8"));
	    	os.flush();  	
	        os.close();
    	
	        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),"UTF-8"));
	           
	    
	        // The reply's first line is ignored, and only the second line counts.
	        br.readLine(); //첫줄은 버린다
	        // If the reply has no second line, readLine returns null and trim throws, so the catch
	        // below closes the activity.
	        finalData = br.readLine().trim(); //** 읽을 수 있는 문자열의 시작. & trim()으로 문자열 앞뒤 공백 제거
	   
	        // Any reply other than the exact trimmed text closes the activity.
	        if(!finalData.equals("thisisright!!")){		finish();	 }
	        else {runOnUiThread(() -> statusView.setText("This is right"));}
    	
	        br.close();	           
	    	
        
        } catch(Exception e){
        	e.printStackTrace();
        	// Network failures and timeouts after 3 seconds also close the activity.
        	finish();
        }
    	return;    		
    }
        
    //HDCON Pro Main() Method
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;
    	try {                                              	
	    	if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
		        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		        StrictMode.setThreadPolicy(policy);
	    	}
	    	
	    	statusView = findViewById(R.id.textView1); 
			// Hashing runs here on the main thread; if it throws, the verify thread never starts.
			String apkCheck = hashFile(activity.getApplicationInfo().publicSourceDir); //안드로이드 APK 자기 자신 체크                 
                    
			new Thread(() -> verify(apkCheck)).start();   	     

    	} catch (Exception e){
    		e.printStackTrace();
    	}	    	 
    	
    }     
}
