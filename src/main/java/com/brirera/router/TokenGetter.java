package com.brirera.router;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidParameterException;

import org.json.JSONObject;

/**
 * Fetches an access token over HTTP on a worker thread and reports through LoginListener. The
 * callbacks run on that worker thread, before getToken returns. With a null listener, results are
 * dropped.
 */
public class TokenGetter {
    //JSON keys.
    public static final String ACCESS_TOKEN_KEY = "access_token";
	public static final String TYPE_KEY = "token_type";
	public static final String EXPIRATION_KEY = "expires_in";
	public static final String ERROR_KEY = "error";
	public static final String ID_KEY = "id";
	
	//Request method used by executeGet().
	public static final String TOKEN_REQUEST_METHOD = "GET";
	
	//Logging tag.
	public static String TAG = "TokenGetter";
	
	
	//The access token has been retrieved.
	public static final int TOKEN_OK = 0;
	//Error creating the supplied URL.
	public static final int URL_ERROR = 1;
	//HTTP connection error.
	public static final int CONNECT_ERROR = 2;
	//HTTP URLconnection request error.
	public static final int REQUEST_ERROR = 3;
	//HTTP data send error.
	public static final int SEND_ERROR = 4;
	//HTTP reply error.
	public static final int REPLY_ERROR = 5;
	
	//Listener interface to be implemented.
	public interface LoginListener {
		//Login operation failed, specify error.
		public void onLoginError(int error);
		//The token has been acquired, specify the token instance.
		public void onLoginOk(BrireraToken token);
		
	}
	
	/**
	 * A null or empty url keeps the built-in default URL and leaves mHasUrl false.
	 */
	public TokenGetter(String url, LoginListener listener) {
		mListener = listener;
		setUrl(url);
	}
	
	//Listener.
	private LoginListener mListener;
	
	private void eLog(String s) {
		Log.e(TAG, s);
	}
	
	private void dLog(String s) {
		Log.d(TAG, s);
	}
	
	
	private String mUrl = "https://login.example/user/authenticate";
	private boolean mHasUrl;
	
	//Set URL, note that the original one is kept if the given URL is empty (i.e. "" or null).
	//Returns true if the given URL was valid (non-null and non-empty), otherwise false.
	public boolean setUrl(String newUrl) {
		boolean rv = false;
		if( newUrl != null && !newUrl.isEmpty() ) {
			mUrl = newUrl;
			mHasUrl = true;
			rv = true;
		}
		return rv;
	}
	
	public void useDefaultUrl() {
		mUrl = "https://login.example/user/authenticate";
		mHasUrl = true;
	}
	
	
	
	//Thread stuff here.
	private Thread mGetterThread = null;
	private Runnable mGetterRunnable = new Runnable() {
		@Override
		public void run() {
			executePost();
		}
	};
	
	//Used only by the working thread to hold user name/password entered by user (in UI thread).
	private String mUserName = "";
	private String mPassword = "";
	
	//Used by the worker thread to indicate result.
	private BrireraToken mResult;
	
	/**
	 * Get the access token. The token is acquired in another thread and this method waits for
	 * that thread to end. Return value indicates whether the working thread was already running or not.
	 * Note that the acquired token is given to the listener.
	 * @param user User name for the API.
	 * @param pwd Password for the API.
	 * @return Returns whether the thread was not already running.
	 * @throws InvalidParameterException if given username or password is null or empty.
	 */
	public boolean getToken(String user, String pwd) throws InvalidParameterException {
		
		if(user==null || user.isEmpty() || pwd==null || pwd.isEmpty()) {
			throw new InvalidParameterException("Invalid username or/and password.");
		}
		
		//Flow.
		boolean xr = false;
		// mGetterThread is set and cleared only while holding this lock, and it is cleared before
		// the lock is released. So a concurrent caller waits here until the earlier request has
		// finished, and only then hands its credentials to the worker thread.
		synchronized(this) {
			do {
				if(mGetterThread != null)
					//Already running! Just bail out.
					break;
				mUserName = user;
				mPassword = pwd;
				//Null the result.
				mResult = null;
				//Make it new.
				mGetterThread = new Thread(mGetterRunnable);
				//Start it.
				mGetterThread.start();
				//Wait for it to end.
				try {
					// An interrupted wait is only logged. The method still clears mGetterThread
					// and returns true.
					mGetterThread.join();
				}
				catch(Exception x) {
					eLog(x.getMessage());
				}
				mGetterThread = null;
				//XR true since the thread was run.
				xr = true;
				break;
			} while(true);
		}
		
		return xr;
	}
	
	/**
	 * Percent-encodes one pair in UTF-8, e.g. ("scope", "a b") gives "scope=a+b". The caller joins
	 * pairs with "&".
	 */
	public String encode(String key, String value) throws Exception {
		return URLEncoder.encode(key, "UTF-8")+"="+URLEncoder.encode(value, "UTF-8");
	}
	
	
	//Actual operations thread calls the given listener.
	private void onError(int error) {
		if(mListener != null) {
			mListener.onLoginError(error);
		}
	}
	
	private void onTokenOk(BrireraToken token) {
		if(mListener != null) {
			mListener.onLoginOk(token);
		}
	}
	
	//Friendly message for an error code.
	public static String errorMessage(int error) {
		String rv;
		switch(error) {
			case URL_ERROR: rv = "encoding error"; break;
			case CONNECT_ERROR: rv = "connect error"; break;
			case REQUEST_ERROR: rv = "request error"; break;
			case SEND_ERROR: rv = "send error"; break;
			case REPLY_ERROR: rv = "reply error"; break;
			default: rv = "unknown error " + error; break;
		}
		return rv;
	}
	
	
	//Requests the token with form-encoded credentials.
	private void executeGet() {
		//Get credentials.
		String username = mUserName;
		// The credentials are copied and the shared fields emptied at once, so they stay in the
		// fields only until the request starts.
		String password = mPassword;
		//Quick cleanup.
		mUserName = "";
		mPassword = "";
		//Null the token result.
		mResult = null;
		
		//TODO: check url first!
		eLog("Doing with:");
		eLog(" - url: " + mUrl);
		eLog(" - user = \"" + username + "\".");
		eLog(" - pass = \"***\".");
		
  		
		//Now let's do the crap.
		do {
			//URL object, then connection.
			URL theURL = null;
			HttpURLConnection theConnection = null;
			try {
				theURL = new URL(mUrl);
			}
			catch(Exception x) {
				eLog("URL error.");
				onError(URL_ERROR);
				break;
			}
			try {
				theConnection = (HttpURLConnection)theURL.openConnection();
			}
			catch(Exception x) {
				eLog("HTTP connection open error.");
				onError(CONNECT_ERROR);
				break;
			}
			
			
			theConnection.setDoOutput(true);
			theConnection.setDoInput(true);
			try {
				theConnection.setRequestMethod(TOKEN_REQUEST_METHOD);
			}
			catch(Exception x) {
				eLog("HTTP request method error.");
				onError(REQUEST_ERROR);
				break;
			}
			
			theConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			theConnection.setRequestProperty("Charset", "utf-8");
			
			//Here collects the form data that's sent.
			StringBuilder sb = new StringBuilder();
			//Hardcode stuff!
			try {
				sb.append(encode("client_id", "YOUR_CLIENT_ID"));
				sb.append("&");
				sb.append(encode("client_secret", "YOUR_CLIENT_SECRET"));
				sb.append("&");
				sb.append(encode("grant_type", "password"));
				sb.append("&");
				sb.append(encode("scope", "brirera_player_api openid profile"));
				sb.append("&");
				sb.append(encode("username", username));
				sb.append("&");
				sb.append(encode("password", password));
			}
			catch(Exception x) {
				eLog("Encoding exception: " + x.getMessage());
				onError(REQUEST_ERROR);
				break;
			}
			
			//Connect and send.
			try {
				theConnection.connect();
				DataOutputStream theWriter = new DataOutputStream(theConnection.getOutputStream());
				String strLogin = sb.toString();
				dLog("Login string: " + strLogin.length() + " chars.");
				theWriter.writeBytes(strLogin);
				
				theWriter.flush();
				theWriter.close();
			}
			catch(Exception x) {
				eLog("Data send error: " + x.getMessage());
				onError(SEND_ERROR);
				break;
			}

			
			eLog("REQUEST:");
			eLog("(" + sb.length() + " chars)");
			
			// If getResponseCode throws, code stays 0, which the range check below treats as
			// failure.
			int code = 0;
			try {
				code = theConnection.getResponseCode();
			}
			catch(Exception x) {
			}
			eLog("HTTP response: " + code);
			// Only 200 through 204 pass, e.g. 201 goes on while 206 or 301 do not.
			if(code < HttpURLConnection.HTTP_OK || code > HttpURLConnection.HTTP_NO_CONTENT) {
				onError(REPLY_ERROR);
				break;
			}
			//Ok, let's prepare to handle the reply if applicable.
			boolean ok = false;
			BufferedReader theReader = null;
			
			//Get at least something out of this.
			try {
				theReader = new BufferedReader(new InputStreamReader(theConnection.getInputStream()));
				ok = true;
			}
			catch(Exception x) {
				eLog("HTTP data output stream error.");
				onError(REPLY_ERROR);
				break;
			}
			
			//Read and parse the reply content.
			StringBuffer sb2 = null;
			if(ok) {
				sb2 = new StringBuffer();
				// ok is reused here. It meant "stream opened" and from now on means "token
				// parsed".
				ok = false;
				try {
					String str;
                    while((str = theReader.readLine()) != null){
                        sb2.append(str);
                    }
					eLog("Reader is ready.");
					
					//The reply holds access_token, expires_in and token_type.
					str = sb2.toString();
					JSONObject json = new JSONObject(str);
					eLog("Moving to JSON...");
						
					String auth = json.getString(ACCESS_TOKEN_KEY);
					String exp = json.getString(EXPIRATION_KEY);
					String type = json.getString(TYPE_KEY);
						
					eLog("JSON ready.");
					eLog("auth = (" + auth.length() + " chars)");
					eLog("exp = " + exp);
					eLog("type = " + type);
						
					// A non-numeric expires_in throws here. The catch below leaves ok false, so
					// REPLY_ERROR is reported.
					long expTime = Long.parseLong(exp);
					
					//Create a token instance.
					mResult = new BrireraToken(auth, expTime, type);
					eLog("GOT NEW TOKEN!");
					ok = true;
				}
				catch(Exception x2) {
					eLog("Reply handling error: " + x2.getMessage());
				}
			}
			
			//Deinit.
			do {
				if(theReader != null) {
					try {
						theReader.close();
					} catch(Exception x) {
					}
					theReader = null;
				}
			} while(false);
			
			// A reply read or parse failure reaches the listener as REPLY_ERROR.
			if(ok) {
				onTokenOk(mResult);
			}
			else {
				onError(REPLY_ERROR);
			}
			
			//A do-while(false) will always terminate.
		} while(false);
	}

	/**
	 * Returns "" when the key is missing or can't be read as a string. It never throws.
	 */
	private String tryGetJSONString(JSONObject jo, String name) {
		String s = "";
		do {
			try {
				s = jo.getString(name);
			}
			catch(Exception x) {
			}
		} while(false);
		return s;
	}
	
	/**
	 * Returns -1 when the key is missing or isn't an int.
	 */
	private int tryGetJSONInt(JSONObject jo, String name) {
		int i = -1;
		do {
			try {
				i = jo.getInt(name);
			}
			catch(Exception x) {
			}
		} while(false);
		return i;
	}
	
	
	//Requests the token with credentials sent as JSON in a POST.
	private void executePost() {
		//Get credentials.
		String username = mUserName;
		// Same copy-then-clear of credentials as in executeGet. Here the body is JSON built by
		// JSONObject, so quoting in the user name or password is escaped.
		String password = mPassword;
		//Quick cleanup.
		mUserName = "";
		mPassword = "";
		//Null the token result.
		mResult = null;

  		
		//TODO: check url first!
		eLog("Doing with:");
		eLog(" - url: " + mUrl);
		eLog(" - user = \"" + username + "\".");
		eLog(" - pass = \"***\".");
		
		//Now let's do the crap.
		do {
			//URL object, then connection.
			URL theURL = null;
			HttpURLConnection theConnection = null;
			try {
				theURL = new URL(mUrl);
			}
			catch(Exception x) {
				eLog("URL error.");
				onError(URL_ERROR);
				break;
			}
			try {
				theConnection = (HttpURLConnection)theURL.openConnection();
			}
			catch(Exception x) {
				eLog("HTTP connection open error.");
				onError(CONNECT_ERROR);
				break;
			}
			
			
			theConnection.setDoOutput(true);
			theConnection.setDoInput(true);
			try {
				theConnection.setRequestMethod("POST");
			}
			catch(Exception x) {
				eLog("HTTP request method error.");
				onError(REQUEST_ERROR);
				break;
			}
			
			theConnection.setRequestProperty("Content-Type", "application/json");
			
			//Connect and send.
			try {
				JSONObject jo = new JSONObject();
				jo.put("username", username);
				jo.put("password", password);
					
				theConnection.connect();
				DataOutputStream theWriter = new DataOutputStream(theConnection.getOutputStream());
				String strAuth = jo.toString();
				dLog("Login string = " + strAuth.length() + " chars.");
				// The JSON body goes out in UTF-8.
				theWriter.write(strAuth.getBytes("UTF-8"));
				
				theWriter.flush();
				theWriter.close();
			}
			catch(Exception x) {
				eLog("Data send error: " + x.getMessage());
				onError(SEND_ERROR);
				break;
			}

			
			eLog("REQUEST:");
			
			int code = 0;
			try {
				code = theConnection.getResponseCode();
			}
			catch(Exception x) {
			}
			eLog("HTTP response: " + code);
			if(code < HttpURLConnection.HTTP_OK || code > HttpURLConnection.HTTP_NO_CONTENT) {
				onError(REPLY_ERROR);
				break;
			}
			//Ok, let's prepare to handle the reply if applicable.
			boolean ok = false;
			BufferedReader theReader = null;
			
			//Get at least something out of this.
			try {
				// Unlike executeGet, a stream failure here still reaches onError(REPLY_ERROR)
				// through the else below.
				theReader = new BufferedReader(new InputStreamReader(theConnection.getInputStream()));
				ok = true;
			}
			catch(Exception x) {
				eLog("HTTP data output stream error.");
			}
			
			//Read and parse the reply content.
			StringBuffer sb2 = null;
			if(ok) {
				sb2 = new StringBuffer();
				ok = false;
				try {
					String str;
                    while((str = theReader.readLine()) != null){
                        sb2.append(str);
                    }
					eLog("Reader is ready.");
					
					str = sb2.toString();
					JSONObject json = new JSONObject(str);
					eLog("Moving to JSON...");
					
					// Missing fields become "" and -1 instead of throwing. A 2xx reply without
					// access_token still yields a token with an empty value.
					String auth = tryGetJSONString(json, "access_token");
					String type = tryGetJSONString(json, "token_type");
					int userId = tryGetJSONInt(json, "id");
					
					eLog("JSON ready.");
					eLog("auth = (" + auth.length() + " chars)");
					eLog("exp = 3600 (made up)");
					eLog("type = " + type);
					eLog("id = " + userId);
					
					//The reply has no expiration, a fixed one is used.
					long expTime = 3600;
					
					//Create a token instance.
					mResult = new BrireraToken(auth, expTime, type);
					eLog("GOT NEW TOKEN!");
					ok = true;
				}
				catch(Exception x2) {
					eLog("Reply handling error: " + x2.getMessage());
				}
				
				//Close the reader.
				do {
					if(theReader != null) {
						try {
							theReader.close();
						} catch(Exception x) {
						}
					}
				} while(false);
			}
			
			// Every path past the status check ends in exactly one callback here.
			if(ok) {
				onTokenOk(mResult);
			}
			else {
				onError(REPLY_ERROR);
			}
				
			
	
			//A do-while(false) will always terminate.
		} while(false);
	}

	
}
