/*
 * Reads and writes the app's saved login and user state through Android SharedPreferences. Most of
 * it lives in one file named "userinfo", which the account, profile, flag and login-type methods
 * all share. Every setter builds an Editor and calls commit, which writes synchronously before
 * returning, so a read made right afterwards sees the new value. clearUserInfo blanks the profile
 * keys and sets firstIn to true again, while clearData wipes "userinfo" and five other preference
 * files completely. saveObject and readObject store a Serializable object as a Base64 string in a
 * preference file whose name matches its key, and the guide flags sit in their own files, which
 * clearData does not touch.
 */
package com.privilin.breath.datatransport;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.util.Base64;

import com.privilin.breath.Params;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class SharedPreferenceHelper {
	
	public static void saveNetWorkNotice(Context context, boolean isOpen){
		SharedPreferences share = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		Editor edit = share.edit();
		edit.putBoolean("notice", isOpen);
		edit.commit();
	}
	
	public static boolean getNetWorkNotice(Context context){
		SharedPreferences share = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// Defaults to true, so a fresh install reports the notice as on until
		// saveNetWorkNotice(false) is stored.
		return share.getBoolean("notice", true);
	}
	
	public static void saveOrderNews(Context context, boolean isOrder){
		SharedPreferences share = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		Editor edit = share.edit();
		edit.putBoolean("order", isOrder);
		edit.commit();
	}
	
	public static boolean getOrderNews(Context context){
		SharedPreferences share = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// Uses the same default of true as the notice flag when "order" has never been written.
		return share.getBoolean("order", true);
	}
	
	// 保存账号和密码
	public static void saveAccount(Context context, String account, String password){
		// Both strings go into one commit, so getAccount sees either both new values or the
		// earlier state.
		SharedPreferences share = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		Editor edit = share.edit();
		edit.putString("account", account);
		edit.putString("password", password);
		edit.commit();
	}
	
	public static void savePicpath(Context context, String picPath){
		SharedPreferences share = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		Editor edit = share.edit();
		edit.putString("picPath", picPath);
		edit.commit();
	}
	
	public static String getPicpath(Context context){
		SharedPreferences share = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// Returns the empty string, not null, when no path was saved or after clearUserInfo
		// blanked it.
		return share.getString("picPath", "");
	}
	
	// 清除密码
	public static void clearPassword(Context context){
		SharedPreferences share = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		Editor edit = share.edit();
		// Writes "" instead of removing the key, so "password" still exists and getAccount keeps
		// returning a map whose value is "".
		edit.putString("password", "");
		edit.commit();
	}
	
	// 获取密码
	public static String getPassword(Context context){
		SharedPreferences share = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		String password = "";
		// A missing key and the "" default both give "", so callers must test for emptiness rather
		// than null.
		if(share.contains("password")){
			password = share.getString("password", "");
		}
		return password;
	}

	//获取保存的账号和密码
	public static HashMap<String,String> getAccount(Context context){
		SharedPreferences share = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// Both keys must exist, so the result is null before the first saveAccount.
		if(share.contains("account") && share.contains("password")){
			HashMap<String,String> map = new HashMap<String, String>();
			// The map holds exactly one entry, keyed by the account string with the password as
			// its value, e.g. {"user1": "pw"}.
			map.put(share.getString("account", ""), share.getString("password", ""));
			return map;
		}else{
			return null;
		}
	}
	
	//保存用户信息(accountId,userId,nickName)
	public static void saveUserInfo(Context context, String accountId, 
			String userId, String nickName){
		// A null context makes the call a silent no-op rather than throwing.
		if(context != null){
			SharedPreferences share = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
			Editor edit = share.edit();
			edit.putString("accountId", accountId);
			edit.putString("userId", userId);
			edit.putString("nickName", nickName);
			edit.commit();
		}
		
	}
	
	//获取保存的用户信息(accountId,userId,nickName)
	public static JSONObject getUserInfo(Context context){
		SharedPreferences share = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// Missing keys default to "", so the returned JSON always has all three fields as strings.
		String accountId = share.getString("accountId", "");
		String userId = share.getString("userId", "");
		String nickName = share.getString("nickName", "");
		JSONObject json = new JSONObject();
		// The keys are fixed literals and the values are strings, so put is not expected to throw;
		// any exception is ignored and the object is returned as built.
		try {
			json.put("accountId", accountId);
			json.put("userId", userId);
			json.put("nickName", nickName);
		} catch (Exception e) {
		}
		return json;
	}
	
	//清除用户信息
	public static void clearUserInfo(Context context){
		SharedPreferences share = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		Editor edit = share.edit();
		// Profile keys are set to "" rather than removed, so getUserInfo afterwards returns empty
		// strings; account and password stay in place.
		edit.putString("accountId", "");
		edit.putString("userId", "");
		edit.putString("nickName", "");
		edit.putString("picPath","");
		// Setting firstIn back to true makes isFirstIn report a first entry again once the profile
		// has been cleared.
		edit.putBoolean("firstIn", true);	//重置第一次进入
		edit.commit();
	}
	
	/**
	 * 记录是否第一次进入
	 * @param context
	 * @param firstIn		是否第一次进入
	 */
	public static void setFirstIn(Context context, boolean firstIn){
		SharedPreferences share = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		Editor edit = share.edit();
		edit.putBoolean("firstIn", firstIn);
		edit.commit();
	}
	
	/**
	 * 获取是否第一次进入
	 * @param context
	 * @return
	 */
	public static boolean isFirstIn(Context context){
		SharedPreferences share = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// Defaults to false, so firstIn reads true only after setFirstIn(true) or clearUserInfo
		// has written it.
		return share.getBoolean("firstIn", false);
	}
	
	/**
	 * 保存登录方式
	 * @param context
	 */
	public static void setLoginType(Context context, String type){
		SharedPreferences share = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		Editor edit = share.edit();
		edit.putString("loginType", type);
		edit.commit();
	}
	
	/**
	 * 获取登录方式
	 * @param context
	 * @return
	 */
	public static String getLoginType(Context context){
		SharedPreferences share = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// Falls back to Params.WITHOUTNAMELOGIN when no login type is stored, including after
		// clearData.
		return share.getString("loginType", Params.WITHOUTNAMELOGIN);
	}
	
	public static void clearData(Context context){
		SharedPreferences share = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		Editor edit = share.edit();
		// clear() drops every key in the file, unlike clearUserInfo, which blanks only some keys;
		// every later read returns its getter's default.
		edit.clear();
		edit.commit();
		
		// Each file gets its own commit, so the six clears are not applied as one unit.
		SharedPreferences share2 = context.getSharedPreferences("base", Context.MODE_PRIVATE);
		Editor edit2 = share2.edit();
		edit2.clear();
		edit2.commit();
		
		SharedPreferences share3 = context.getSharedPreferences("discoverData", Context.MODE_PRIVATE);
		Editor edit3 = share3.edit();
		edit3.clear();
		edit3.commit();
		
		SharedPreferences share4 = context.getSharedPreferences("homeData", Context.MODE_PRIVATE);
		Editor edit4 = share4.edit();
		edit4.clear();
		edit4.commit();
		
		SharedPreferences share5 = context.getSharedPreferences("mine", Context.MODE_PRIVATE);
		Editor edit5 = share5.edit();
		edit5.clear();
		edit5.commit();
		
		SharedPreferences share6 = context.getSharedPreferences("orderData", Context.MODE_PRIVATE);
		Editor edit6 = share6.edit();
		edit6.clear();
		edit6.commit();
	}
	
	/**
	 *在SharedPreferences中保存java对象
	 * @param context
	 * @param obj		保存的java对象
	 * @param objName	对应的标识，一个标识对应于一个java对象
	 */
	public static void saveObject(Context context, Object obj, String objName){
		// A null context skips everything silently.
		if(context != null){
			ByteArrayOutputStream bOutStream;
			ObjectOutputStream outStream;
			String base64Str;
			try {
				bOutStream = new ByteArrayOutputStream();
				// writeObject needs obj and everything it references to be Serializable; otherwise
				// it throws, the trace is printed and nothing is stored.
				outStream = new ObjectOutputStream(bOutStream);
				outStream.writeObject(obj);
				// readObject decodes with the same Base64.DEFAULT flag, so the line breaks this
				// flag inserts into long output are handled on the way back.
				base64Str =new String(Base64.encode(bOutStream.toByteArray(), Base64.DEFAULT));

				// The file is named after objName and the value is stored under the same key, so
				// each object gets its own file; saving under "homeData" would write into a file
				// that clearData wipes.
				SharedPreferences share = context.getSharedPreferences(objName, Context.MODE_PRIVATE);
				Editor edit = share.edit();
				edit.putString(objName, base64Str);
				edit.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**从SharedPreferences中获取java对象
	 * @param context
	 * @param objName	保存java对象时的标识，一个标识对应一个java对象
	 * @return
	 */
	public static Object readObject(Context context, String objName){
		SharedPreferences share = context.getSharedPreferences(objName, Context.MODE_PRIVATE);
		Object o = null;
		// Returns null at once when nothing has been saved under objName.
		if(share != null && !share.contains(objName)) return o;
		String base64Str = share.getString(objName, null);
		// An empty stored string also yields null.
		if(TextUtils.isEmpty(base64Str)) return o;
		try {
			ByteArrayInputStream bInStream = new ByteArrayInputStream(Base64.decode(base64Str.getBytes(), Base64.DEFAULT));
			ObjectInputStream oInputStream = new ObjectInputStream(bInStream);
			// Decode and deserialization failures are printed and leave o null, so a failed read
			// looks the same as a missing one; callers must cast the result to the saved type.
			o = oInputStream.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return o;
	}
	
	public static boolean getNowplayingGuide(Context context){
		SharedPreferences share = context.getSharedPreferences("nowPlaying", Context.MODE_PRIVATE);
		// Stays false until setNowplayingGuide has run, and nothing here sets it back.
		return share.getBoolean("guide", false);
	}
	
	public static void setNowplayingGuide(Context context){
		SharedPreferences share = context.getSharedPreferences("nowPlaying", Context.MODE_PRIVATE);
		Editor edit = share.edit();
		// Always writes true, so the flag only moves one way.
		edit.putBoolean("guide", true);
		edit.commit();
	}
	
	public static boolean getIndexGuide(Context context){
		SharedPreferences share = context.getSharedPreferences("index", Context.MODE_PRIVATE);
		// Follows the same one-way pattern as the now-playing guide, kept in the "index" file.
		return share.getBoolean("guide", false);
	}
	
	public static void setIndexGuide(Context context){
		SharedPreferences share = context.getSharedPreferences("index", Context.MODE_PRIVATE);
		Editor edit = share.edit();
		edit.putBoolean("guide", true);
		edit.commit();
	}
}
