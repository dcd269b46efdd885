/*
 * Sends this app's requests to one server root through a single shared AsyncHttpClient and a
 * lazily created WebMgr instance. Each request_, upload_ and fetch_ method builds a URL from
 * BASE_JOIN plus a folder and a script name, then passes its params either to base_postjson, for
 * plain JSON replies, or to base_postzipjson, for gzip-compressed JSON replies. Both report
 * through WebMgrCompletion.parseJson, with a JSONObject and code 0 on success or null and code 1
 * otherwise, and then call done. The upload methods add the Login session fields and a file part
 * before posting. download_fileWithBlock uses downloadCompletionMap so that every caller waiting
 * on one URL shares a single GET. request_login uses webState and tLastCallLogin to turn away
 * repeat logins for 20 seconds.
 */
package com.oblato.zozo.manager;

import android.os.Handler;
import android.util.Log;

import com.oblato.zozo.interf.DownloadCompletion;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.interf.WebMgrTextCompletion;
import com.oblato.zozo.model.Login;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WebMgr extends BaseManager {
	
	/**
	 * Set to 0 by onInit. Within this class only request_login writes it afterwards, setting it to
	 * 1, and nothing here sets it back. A later login therefore gets through only once 20 seconds
	 * have passed since the last accepted call.
	 */
	public int webState; ///< 当前web状态
	
	/**
	 * Time of the last accepted request_login call, in whole seconds (currentTimeMillis / 1000),
	 * so it can be compared directly with WEB_TIMEOUT.
	 */
	private long tLastCallLogin ; ///< 上一次登录的时间
	
	/**
	 * Static, so every WebMgr object sends its requests through this one client.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient(); ///< 单个AsyncHttpClient， 就行了
	/**
	 * Keyed by download URL, with the callbacks still waiting on it as the value. A key being
	 * present means a GET for that URL has been started and not yet finished. The entry is removed
	 * on success or failure so that a later call starts a new download.
	 */
	private Map<String, ArrayList<DownloadCompletion>> downloadCompletionMap; ///< 下载触发completion数组的集合
	/**
	 * new Handler() binds to the Looper of the thread that runs onInit. base_postzipjson posts its
	 * parse results through it, so that thread must have a Looper.
	 */
	private Handler handler; ///< UI主线程的handler
	
	private static WebMgr inst; ///< 单实例模式
	/**
	 * Creates the instance on the first call and returns that same object afterwards. The
	 * constructor is public, so other objects can still exist, but they all share the static
	 * client.
	 */
	public static WebMgr instance(){
		if (inst ==  null) {
			synchronized(WebMgr.class) { 
				inst = new WebMgr();
			}     
		}
		return inst;
	}

	/** 构造函数 */
	public WebMgr() {
		super();
		// Runs onInit here so the handler and download map exist before any request method runs.
		onInit();
		Log.d("[ZOZO]", "WebMgr#creating WebMgr");
	}

	/** 初始化函数 */
	@Override
	public void onInit() {
		// Calling onInit again replaces downloadCompletionMap. Callbacks waiting on downloads
		// still in flight are then dropped from the new map, and their handlers find no entry.
		webState = 0;
		tLastCallLogin = 0;
		handler = new Handler();
		downloadCompletionMap = new HashMap<String, ArrayList<DownloadCompletion>>();
	}

	/** 登录初始化函数 */
	@Override
	public void onLoginInit() {
		
	}

	/** 注销初始化函数 */
	@Override
	public void onLogoutFini() {
		
	}

	/** 反初始化函数 */
	@Override
	public void onFini() {

	}
	
	
	//////////////////// basic path
	private final static String BASE_JOIN = System.getProperty("zozo.server", "http://www.server.example/");
	/**
	 * These pieces are appended to BASE_JOIN with no separator added. BASE_JOIN is read from the
	 * zozo.server system property, falling back to a default, and must end in "/" for the joined
	 * URLs to be valid.
	 */
	private final static String PATH_INTERFACE = "jxapi/";
	private final static String API2_INTERFACE = "api2/";
	private final static String DOWNLOAD_IMAGE = "download/";
	private final static String RESOURCE_AVATAR = "resource/avatar/";
	
	/**
	 * Only builds a URL; no request is made. For example, shortname "a.jpg" gives BASE_JOIN +
	 * "resource/avatar/a.jpg".
	 */
	public static String composeAvatarPath(String shortname) {
		return String.format("%s%s%s", BASE_JOIN, RESOURCE_AVATAR, shortname);
	}
	
	public static String composeVersionPath(String shortname) {
		return String.format("%s%s%s", BASE_JOIN, DOWNLOAD_IMAGE, shortname);
	}

	private final static String RESOURCE_VOICE = "resource/voice/";	
	public static String composeAudioPath(String shortname) {
		return String.format("%s%s%s", BASE_JOIN, RESOURCE_VOICE, shortname);
	}
	
	private final static String RESOURCE_PICTURE = "resource/picture/";
	public static String composeMsgPicPath(String shortname) {
		return String.format("%s%s%s", BASE_JOIN, RESOURCE_PICTURE, shortname);
	}
	
	/**
	 * Company logos are served from the same folder as avatars, so composeComLogoPath and
	 * composeAvatarPath return the same URL for the same shortname.
	 */
	private final static String RESOURCE_LOGO = RESOURCE_AVATAR;
	public static String composeComLogoPath(String shortname) {
		return String.format("%s%s%s", BASE_JOIN, RESOURCE_LOGO, shortname);
	}
	
	private final static String RESOURCE_ZHENGSHU = "resource/zhengshu/";
	public static String composeComZSPath(String shortname) {
		return String.format("%s%s%s", BASE_JOIN, RESOURCE_ZHENGSHU, shortname);
	}
	
	private final static String RESOURCE_HANGYE = "resource/hangye/";
	public static String composeShifuPath(String shortname) {
		return String.format("%s%s%s", BASE_JOIN, RESOURCE_HANGYE, shortname);
	}
	
	//////////////////// private methods
	/**
	 * http post请求json结果的功能
	 * @param url URL
	 * @param params 请求参数
	 * @param completion 请求响应Handler
	 */
	private final void base_postjson(String url, RequestParams params, final WebMgrCompletion completion) {
		// All the callbacks below run as AsyncHttpClient delivers them. onSuccess or onFailure
		// reports the result, and onFinish then calls done.
		TextHttpResponseHandler textHttpResponseHandler = new TextHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, String responseString) {
		    	// called when response HTTP status is "200 OK"
		    	if (statusCode == 204 || responseString == null) {
		    		// A 204 reply or a missing body carries no JSON, so it is reported as failure
		    		// code 1.
		    		completion.parseJson(null, 1);
		    	} else {
		    		try {
		    			// nextValue returns whatever value comes first in the text. A top-level
		    			// JSONArray, string or number therefore falls to the else branch and is
		    			// reported as failure.
		    			Object jsonResponse =  (Object) new JSONTokener(responseString).nextValue();
		    			if (jsonResponse instanceof JSONObject)  {
		    				completion.parseJson((JSONObject)jsonResponse, 0);
		    			} else {
		    				completion.parseJson(null, 1);
		    			}
		    		} catch (JSONException e) { 
		    			e.printStackTrace();
						completion.parseJson(null, 1);
					}
		    	}
		    }
		        
		    // Covers error statuses and transport errors alike; the status and body are not passed
		    // on, and the caller only sees code 1.
		    @Override
		    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		        // called when response HTTP status is "4XX" (eg. 401, 403, 404)
		        completion.parseJson(null, 1);
		    }
		        
		    @Override
		    public void onFinish() {
		    	// Runs after onSuccess or onFailure has returned, so in this path parseJson has
		    	// already been called by the time done fires.
		    	completion.done();
		    }
		};
		client.post(url, params, textHttpResponseHandler);
	}
	
	/**
	 * post请求得到Gzip压缩的Json Object
	 * @param url URL
	 * @param params RequestParams
	 * @param completion 请求响应Handler
	 */
	private final void base_postzipjson(String url, RequestParams params, final WebMgrCompletion completion) {
		// Takes the raw bytes instead of text, because the body is gzip data that must be inflated
		// before it can be parsed.
		AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// called when response HTTP status is "200 OK"
				if (statusCode == 204 || responseBody == null) {
					completion.parseJson(null, 1);
					// Returns at once on an empty reply, so no worker thread is started.
					return;
				}
				// Inflating and parsing happen on a separate thread, so the callback thread does
				// not block on a large body.
				Runnable parse = new Runnable() {
					@Override
					public void run() {
						try {
							// The body must be a gzip stream. Plain or corrupt data makes
							// GZIPInputStream throw an IOException, which ends in parseJson(null,
							// 1).
							GZIPInputStream zip = new GZIPInputStream(new ByteArrayInputStream(responseBody));
							InputStreamReader input = new InputStreamReader(zip, "UTF-8");//设置读取流的编码格式，自定义编码  
							BufferedReader reader = new BufferedReader(input);
							
							// Joins the lines with no newline between them. Line breaks in JSON
							// are only whitespace between tokens, so the parsed result does not
							// change.
							String responseString = ""; String line;
							while( (line = reader.readLine())!= null ) {
								responseString += line;
							}
							reader.close(); input.close();
							
							final Object jsonResponse = (Object) new JSONTokener(responseString).nextValue();
							// Passes the parsed value back to the handler's thread, so parseJson
							// runs there and not on the worker thread.
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (jsonResponse instanceof JSONObject)  {
										completion.parseJson((JSONObject)jsonResponse, 0);
									} else {
										completion.parseJson(null, 1);
									}
								}
							});
						} catch (IOException e) {
							e.printStackTrace();
							// Failures are also sent through the handler, so the caller always
							// receives parseJson on the same thread whatever the outcome.
							handler.post(new Runnable() {
								@Override
								public void run() {
									completion.parseJson(null, 1);
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
							handler.post(new Runnable() {
								@Override
								public void run() {
									completion.parseJson(null, 1);
								}
							});
						}
					}
				};
				Thread t = new Thread(parse);
				t.start();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, java.lang.Throwable error) {
				// called when response HTTP status is "4XX" (eg. 401, 403, 404)
				completion.parseJson(null, 1);
			}

			@Override
			public void onFinish() {
				// onFinish fires once onSuccess returns, which is usually before the worker posts
				// its result. In this path done can therefore reach the caller before parseJson,
				// unlike in base_postjson.
				completion.done();
			}
		};

		client.post(url, params, asyncHttpResponseHandler);
	}
	

	/**
	 * 下载文件，同一URL的并发请求只下载一次，完成后回调所有等待的completion
	 * @param url URL
	 * @param localPath 文件的本地存储地址
	 * @param completion 下载完的回调
	 */
	public void download_fileWithBlock(final String url, final String localPath, final DownloadCompletion completion ){// localPath - 文件（保存文件的路径 ＋ 文件的名字 ）
		
		// This handler is built on every call, but it is only used when this call is the first one
		// for its URL. It captures that first call's url and localPath.
		AsyncHttpResponseHandler asyncHttpResponseHandler = new BinaryHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bArray) {
				// called when response HTTP status is "200 OK"
				ArrayList<DownloadCompletion> dlcArray = downloadCompletionMap.get(url);
				
				try {
					// Writes the whole body to localPath, replacing any file already there; the
					// parent directory must already exist.
					FileOutputStream fout = new FileOutputStream(localPath);
					fout.write(bArray);
					fout.close();
					// With no waiting list the method returns after writing the file, so nobody is
					// notified.
					if (dlcArray == null) return;					
				} catch (Exception e) {
					// If the write fails, every waiter gets onFailed(url, 0) and the entry is
					// removed, so the next call for this URL starts a new GET.
					e.printStackTrace();
					Log.d("[ZOZO]", "onfail 11111");
					if (dlcArray != null) {
						for (DownloadCompletion cpl : dlcArray) {
							Log.d("[ZOZO]", "onfail 2222");
							cpl.onFailed(url, 0);
						}
						downloadCompletionMap.remove(url);
					}
					return;
				}
				// Waiters are notified in the order they called, and all of them receive the first
				// caller's localPath.
				for (DownloadCompletion cpl : dlcArray) {
					cpl.onSuccess(url, localPath);
				}
				// Removing the entry means a later call downloads the file again rather than
				// reusing this result.
				downloadCompletionMap.remove(url);
			}
			
			@Override
	        public void onFailure(int statusCode, Header[] headers, byte[] bArray, Throwable e) {
				// An HTTP or network failure reports onFailed(url, 0) to each waiter; the status
				// code is not passed on.
				ArrayList<DownloadCompletion> dlcArray = downloadCompletionMap.get(url);
				if (dlcArray != null) {
					for (DownloadCompletion cpl : dlcArray) {
						Log.d("[ZOZO]", "onfail 333");
						cpl.onFailed(url, 0);
					}
					downloadCompletionMap.remove(url);
				}
	        }
		};
		
		Log.i("[ZOZO]", "download_fileWithBlock:" + url);

		// For example, A asks for URL U, so no key exists yet: the list becomes [A] and the GET
		// starts. B then asks for U before it finishes, and is only appended, giving [A, B]. When
		// the download succeeds, both receive onSuccess(U, A's localPath).
		if(downloadCompletionMap.containsKey(url)) {
			ArrayList<DownloadCompletion> dlcArray = downloadCompletionMap.get(url);
			if (dlcArray != null) {
				dlcArray.add(completion);
			} // NOTE ： 否则可能是出现了意外。
		} else {
			ArrayList<DownloadCompletion> dlcArray = new ArrayList<DownloadCompletion>();
			dlcArray.add(completion);
			downloadCompletionMap.put(url, dlcArray);
			// Only the first caller for a URL starts a request; all later callers just wait on its
			// result.
			client.get(url, asyncHttpResponseHandler);
		}
		
	}
	
	//==================================================================================
	//========== interface functions
	//==================================================================================

	/**
	 * http-post 数据：注册
	 * @param completion 请求响应Handler
	 */
	public void request_register(RequestParams params, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "register.php");
		base_postjson(url, params, completion);
	}
	
	/**
	 * http-post 数据：登录功能
	 * @param completion 请求响应Handler
	 */
	public void request_login(RequestParams params, WebMgrCompletion completion) {
		// WEB_TIMEOUT is in seconds, to match tnow and tLastCallLogin.
		final int WEB_TIMEOUT = 20;  
		final int WLS_LOGINING = 1;
		
		long tnow = System.currentTimeMillis()/1000;
		if (webState == WLS_LOGINING )
		{
			// For example, a login accepted at t=1000 followed by a call at t=1015 gives 15 <= 20,
			// so that call is refused. A call at t=1021 gives 21 and goes through.
			if (tnow - tLastCallLogin <= WEB_TIMEOUT) // NOTE: 正在登录的web请求，没有超过20秒，不允许再次去进行登陆，保持登录。
			{
				Log.d("[ZOZO]", "WEBMGR state == WLS_LOGINING, 正在登录，重复调用被忽略");
				JSONObject result = new JSONObject();
				try {
					// A refused call gets a locally built reply {"status":10000} with code 0 and
					// no network request. Callers must check the status field to tell it apart
					// from a real reply, and done is not called for it.
					result.put("status", 10000);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				completion.parseJson(result, 0);
				return;
			} else {
				Log.d("[ZOZO]", "WEBMGR state == WLS_LOGINING, ，等待时间超过20秒，允许再次登陆");
			}
		}
		
		// Marks a login as in progress and stamps the time before the request starts, so calls
		// made while it is in flight are refused.
		webState = WLS_LOGINING;
		tLastCallLogin = tnow;
		
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "login.php");
		// Login replies are gzip-compressed, so they go through base_postzipjson.
		base_postzipjson(url, params, completion);
	}
	
	
	/**
	 * http-post 数据： 重置密码的接口
	 * @param completion 请求响应Handler
	 */
	public void request_resetpwd(RequestParams params, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "rspwd.php");
		base_postjson(url, params, completion);
	}
	
	public void request_MsgIDWithBlock(RequestParams params, WebMgrCompletion completion) {
		// Sends only the caller's params, so the caller must include any session fields the server
		// needs.
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "upmsgid.php");
		base_postjson(url, params, completion);
	}

	/**
	 * http-post 数据： 请求用户的基本信息
	 * @param completion 请求响应Handler
	 */
	public void request_UserBasicInfo(RequestParams params, WebMgrCompletion completion) {
		// member.php also serves request_UserShortInfo, request_SearchUser and
		// request_addFriendWithBlock. The only difference between them is the params the caller
		// passes.
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "member.php");
		base_postjson(url, params, completion);
	}

	public void request_UserShortInfo(RequestParams params,
			WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "member.php");
		base_postjson(url, params, completion);
	}

	/**
	 * 网络请求，HTTP-POST, 搜索用户
	 * @param completion 请求响应Handler
	 */
	public void request_SearchUser(RequestParams params, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "member.php");
		base_postjson(url, params, completion);
	}
	
	/**
	 * http-post 数据： 批量更新用户或群的信息
	 * @param completion 请求响应Handler
	 */
	public void request_BatchUpdateUGInfo(RequestParams params, WebMgrCompletion completion) {
		// Batch replies come back gzip-compressed, so this goes through base_postzipjson.
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "getgf.php");
		base_postzipjson(url, params, completion);
	}

	
	/**
	 * http-post 数据： 网络请求，HTTP-POST, 上传消息图片的
	 * @param filepath 本地文件路径
	 * @param msgKey 消息ID
	 * @param completion 请求响应Handler
	 */
	public void upload_MsgPic(String filepath, long msgKey, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "uppicture.php");
		RequestParams params = new RequestParams();
		// Session fields are read from Login when the call is made, so the user must be logged in
		// before uploading.
		params.put("globalkey", Login.instance().globalkey);
		params.put("session", Login.instance().websession);
		params.put("msgid", msgKey);
		File f = new File(filepath);
		// The name the server sees is the current time in milliseconds plus ".jpg"; the local file
		// name is not sent.
		String filename = String.format("%d.jpg",System.currentTimeMillis());
		try {
			// A missing file makes put throw here. The method then reports parseJson(null, 1) if
			// completion is non-null and returns without a request, so done is not called.
			params.put("upfile", f, "image/jpeg", filename);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (completion != null) completion.parseJson(null, 1);
			return;
		}
		base_postjson(url, params, completion);
	}
	
	/**
	 * http-post 数据： 网络请求，HTTP-POST, 上传语音
	 * @param filepath 本地文件路径
	 * @param msgKey 消息ID
	 * @param completion 请求响应Handler
	 */
	public void upload_Voice(String filepath, long msgKey, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "upspx.php");
		RequestParams params = new RequestParams();
		params.put("globalkey", Login.instance().globalkey);
		params.put("session", Login.instance().websession);
		params.put("msgid", msgKey);
		File f = new File(filepath);
		String filename = String.format("%d.spx",System.currentTimeMillis());
		try {
			// The file is sent as audio/ogg under a ".spx" name.
			params.put("upfile", f, "audio/ogg", filename);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (completion != null) completion.parseJson(null, 1);
			return;
		}
		base_postjson(url, params, completion);
	}
	
	/**
	 * http-post 数据： 网络请求，HTTP-POST, 上传头像。
	 * @param filepath 本地文件路径
	 * @param completion 请求响应Handler
	 */
	public void upload_Avatar(String filepath, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "upavatar.php");
		RequestParams params = new RequestParams();
		params.put("globalkey", Login.instance().globalkey);
		params.put("session", Login.instance().websession);
		File f = new File(filepath);
		String filename = String.format("%d.jpg",System.currentTimeMillis());
		try {
			params.put("upfile", f, "image/jpeg", filename);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (completion != null) completion.parseJson(null, 1);
			return;
		}
		base_postjson(url, params, completion);
	}


	/**
	 * http-post 数据： 网络请求，HTTP-POST, 上传公司LOGO。
	 * @param filepath 本地文件路径
	 * @param completion 请求响应Handler
	 */
	public void upload_ComLogo(RequestParams params, String filepath, WebMgrCompletion completion) {
		// Unlike the other uploads, this adds the file to the caller's own params, which it
		// changes in place. The caller must have put the session fields in params already.
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "uplogo.php");
		File f = new File(filepath);
		String filename = String.format("%d.jpg",System.currentTimeMillis());
		try {
			params.put("upfile", f, "image/jpeg", filename);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (completion != null) completion.parseJson(null, 1);
			return;
		}
		base_postjson(url, params, completion);
	}


	/**
	 * http-post 数据： 网络请求，HTTP-POST, 上传公司图片。
	 * @param filepath 本地文件路径
	 * @param completion 请求响应Handler
	 */
	public void upload_CompanyPic(RequestParams params, String filepath, WebMgrCompletion completion) {
		// Posts to the same kind of script as the certificate files that composeComZSPath points
		// to, and likewise uses the caller's params in place.
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "upzhengshu.php");
		File f = new File(filepath);
		String filename = String.format("%d.jpg",System.currentTimeMillis());
		try {
			params.put("upfile", f, "image/jpeg", filename);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (completion != null) completion.parseJson(null, 1);
			return;
		}
		base_postjson(url, params, completion);
	}

	/**
	 * http-post 数据： 网络请求，HTTP-POST, 拉离线消息
	 * @param completion 请求响应Handler
	 */
	public void fetch_OfflineMsg(RequestParams params, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "offmsg.php");
		// Offline messages come back gzip-compressed, so this goes through base_postzipjson.
		base_postzipjson(url, params, completion);
	}
	
	/**
	 * http-post 数据： 网络请求，HTTP-POST, 企业圈的各种行为
	 * @param completion 请求响应Handler
	 */
	public void request_CompanyAction(RequestParams params, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "qiye.php");
		base_postjson(url, params, completion);
	}
	
	public void request_CompanyActionWithZip(RequestParams params, WebMgrCompletion completion) {
		// Uses the gzip variant of the company script, so the reply must be compressed.
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "zqiye.php");
		base_postzipjson(url, params, completion);
	}
	
	/**
	 * http-post 数据： 网络请求: 联系人分组的接口
	 * @param completion 请求响应Handler
	 */
	public void request_ContactsGroupAction(RequestParams params, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "group.php");
		base_postjson(url, params, completion);
	}
	
	
	/**
	 * http-post 数据： 网络请求： 更新好友信息
	 * @param completion 请求响应Handler
	 */
	public void request_updateFriend(RequestParams params, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "friendmodi.php");		
		base_postjson(url, params, completion);		
	}
	
	/**
	 * http-post 数据： 网络请求：举报的接口
	 * @param completion 请求响应Handler
	 */
	public void request_ReportIllegal(RequestParams params, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "report.php");
		base_postjson(url, params, completion);
	}


	public void request_RecommendUser(RequestParams params, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "haoyoutuijian.php");
		base_postzipjson(url, params, completion);
	}
	
	/**
	 * http-post 数据： 网络请求, 添加好友
	 * @param completion 请求响应Handler
	 */
	public void request_addFriendWithBlock(RequestParams params, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "member.php");
		base_postjson(url, params, completion); 
	}

	/**
	 * http-post 数据： 网络请求,HTTP--获取地图的时候，地图数据的更新操作
	 * @param completion 请求响应Handler
	 */
	public void request_LBSAction(RequestParams params, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "lbs.php");
		base_postjson(url, params, completion);		
	}

	
	/**
	 * http-post 数据： 网络请求,HTTP--获取地图的时候，地图数据的更新操作(传输路径是压缩后的json数据)
	 * @param completion 请求响应Handler
	 */
	public void request_LBSActionWithZip(RequestParams params, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "lbsz.php");
		base_postzipjson(url, params, completion); 
	}
	
	
	/**
	 * http-post 数据： 网络请求,HTTP--上下级之间的网络请求
	 * @param completion 请求响应Handler
	 */
	public void request_ShangJiAction(RequestParams params, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "shangji.php");
		base_postjson(url, params, completion);		
	}
	
	
	/**
	 * http-post 数据： 网络请求,HTTP--获取同级或者下级的表格
	 * @param completion 请求响应Handler
	 */
	public void request_ComppActionWithZip(RequestParams params, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "comppz.php");
		base_postzipjson(url, params, completion); 
	}


	
	/**
	 * Returns the reply as text, not JSON, through WebMgrTextCompletion. It builds its own handler
	 * instead of using base_postjson.
	 */
	public void request_CompanyHtml(RequestParams params, final WebMgrTextCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "comd.php");
		TextHttpResponseHandler textHttpResponseHandler = new TextHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, String responseString) {
		    	if (statusCode == 204 || responseString == null) {
		    		completion.parseText(null, 1);
		    	} else {
		    		// The body is handed over unparsed; only a 204 reply or a missing body counts
		    		// as failure.
		    		completion.parseText(responseString, 0);
		    	}
		    	
		    }
		        
		    @Override
		    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		        // called when response HTTP status is "4XX" (eg. 401, 403, 404)
		        completion.parseText(null, 1);
		    }
		        
		    @Override
		    public void onFinish() {
		    	completion.done();
		    }
		};
		client.post(url, params, textHttpResponseHandler);
	}

	
	/**
	 * http-post 数据： 网络请求 拉取动态的列表
	 * @param completion 请求响应Handler
	 */
	public void request_TweetsWithZip(RequestParams params, WebMgrCompletion completion) {
		// request_Tweet_Comments posts to the same script, so the params decide whether tweets or
		// comments are listed.
		String url = String.format("%s%s", BASE_JOIN, API2_INTERFACE + "topiclist.php");
		base_postzipjson(url, params, completion);
	}
	
	
	/**
	 * http-post 数据： 网络请求,like动态的接口
	 * @param completion 请求响应Handler
	 */
	public void request_Tweet_DoLike(RequestParams params, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, API2_INTERFACE + "like.php");
		base_postjson(url, params, completion);
	}
	
	/**
	 * http-post 数据： 网络请求,评论
	 * @param completion 请求响应Handler
	 */
	public void request_Tweet_DoComment(RequestParams params, WebMgrCompletion completion) {
		// topicpost.php also serves request_Tweet_DeleteTweet, request_Tweet_DoTweet and
		// upload_TweetImage, so the action is chosen by fields in params.
		String url = String.format("%s%s", BASE_JOIN, API2_INTERFACE + "topicpost.php");
		base_postjson(url, params, completion);
	}
	
	/**
	 * http-post 数据： 网络请求,删除- 删除一条说说
	 * @param completion 请求响应Handler
	 */
	public void request_Tweet_DeleteTweet(RequestParams params, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, API2_INTERFACE + "topicpost.php");
		base_postjson(url, params, completion);
	}
	
	
	public void upload_TweetImage(String filepath, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, API2_INTERFACE + "topicpost.php");
		RequestParams params = new RequestParams();
		// The type field "post_pic" marks this post to topicpost.php as an image upload.
		params.put("type", "post_pic");
		params.put("globalkey", Login.instance().globalkey);
		params.put("session", Login.instance().websession);
		File f = new File(filepath);
		String filename = String.format("%d.jpg",System.currentTimeMillis());
		try {
			params.put("upfile", f, "image/jpeg", filename);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (completion != null) completion.parseJson(null, 1);
			return;
		}
		base_postjson(url, params, completion);
	}
	public void request_Tweet_DoTweet(RequestParams params, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, API2_INTERFACE + "topicpost.php");
		base_postjson(url, params, completion);
	}
	
	/**
	 * HTTP-post 获取评论列表
	 * @param completion 请求响应Handler
	 */
	public void request_Tweet_Comments(RequestParams params, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, API2_INTERFACE + "topiclist.php");
		base_postzipjson(url, params, completion);
	}
	
	
	// 上传行业图片
	public void upload_ShifuImage(String filepath, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "uphangye.php");
		RequestParams params = new RequestParams();
		// The same type field "post_pic" is also sent to uphangye.php.
		params.put("type", "post_pic");
		params.put("globalkey", Login.instance().globalkey);
		params.put("session", Login.instance().websession);
		File f = new File(filepath);
		String filename = String.format("%d.jpg",System.currentTimeMillis());
		try {
			params.put("upfile", f, "image/jpeg", filename);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (completion != null) completion.parseJson(null, 1);
			return;
		}
		base_postjson(url, params, completion);
	}
	
	public void request_Shifu_ShareOrder(RequestParams params, WebMgrCompletion completion) {
		// request_Shifu_ShareYingXiao posts to this same script; only the params tell the two
		// apart.
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "share.php");
		base_postjson(url, params, completion);
	}
	
	public void request_Shifu_ShareYingXiao(RequestParams params, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "share.php");
		base_postjson(url, params, completion);
	}
	
	
	public void request_Shifu_Template(RequestParams params, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "shifu.php");
		base_postjson(url, params, completion);
	}
	
	public void request_feedback_Template(RequestParams params, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "feedback.php");
		base_postjson(url, params, completion);
	}
	
	public void request_Shifu_TemplateZip(RequestParams params, WebMgrCompletion completion) {
		// This is the gzip variant of shifu.php, so the reply must be compressed.
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "shifuz.php");
		base_postzipjson(url, params, completion);
	}
	
	// 上传认证图片
	public void upload_VerifyImage(String filepath, WebMgrCompletion completion) {
		// Built like the other single-file uploads: session fields from Login, then a JPEG with a
		// timestamp name.
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "uphyzs.php");
		RequestParams params = new RequestParams();
		params.put("globalkey", Login.instance().globalkey);
		params.put("session", Login.instance().websession);
		File f = new File(filepath);
		String filename = String.format("%d.jpg",System.currentTimeMillis());
		try {
			params.put("upfile", f, "image/jpeg", filename);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (completion != null) completion.parseJson(null, 1);
			return;
		}
		base_postjson(url, params, completion);
	}
	
	public void request_Pay(RequestParams params, WebMgrCompletion completion) {
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "pay.php");
		base_postjson(url, params, completion);
	}
	
	public void upload_BusinessVoice(String filepath, WebMgrCompletion completion) {
		// The file is sent as audio/ogg under a ".spx" name, like upload_Voice, but without a
		// msgid.
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "uphangyespx.php");  
		RequestParams params = new RequestParams();
		params.put("globalkey", Login.instance().globalkey);
		params.put("session", Login.instance().websession);
		File f = new File(filepath);
		String filename = String.format("%d.spx",System.currentTimeMillis());
		try {
			params.put("upfile", f, "audio/ogg", filename);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (completion != null) completion.parseJson(null, 1);
			return;
		}
		base_postjson(url, params, completion);
	}
	
	
	/**
	 * http-post 发票
	 * @param completion 请求响应Handler
	 */
	public void request_Fapiao(RequestParams params, WebMgrCompletion completion) {
		// Sends only the caller's params, so the caller must include any session fields the server
		// needs.
		String url = String.format("%s%s", BASE_JOIN, PATH_INTERFACE + "fapiao.php");
		base_postjson(url, params, completion);
	}
}
