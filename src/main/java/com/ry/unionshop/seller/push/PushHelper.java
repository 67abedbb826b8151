/*
 * Wraps the push SDK's PushManager in a lazily created singleton. The first getInstance call
 * initializes the SDK with its context, and later calls reuse that instance to read the client id
 * and to bind or unbind an alias built from a user's id.
 */
package com.ry.unionshop.seller.push;

import android.content.Context;
import android.util.Log;

import com.igexin.sdk.PushManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PushHelper {
	private Context context;
	private static PushHelper instance;
	
	private PushHelper(Context context){
		if(context==null)throw new NullPointerException();
		this.context = context;
		PushManager.getInstance().initialize(this.context);
		
	}
	/**
	 * Later calls return the first instance and ignore their context; a null context on the first
	 * call throws NullPointerException.
	 */
	public static synchronized PushHelper getInstance(Context context){
		if(instance!=null)return instance;
		instance = new PushHelper(context);
		return instance;
	}
	
	public String getClientId(){
		return PushManager.getInstance().getClientid(context);
	}
	
	public boolean bindAlias(JSONObject user){
		if(user==null)return false;
		boolean bind = false;
		try{
			// For id 42 the alias is "S_42"; a missing id throws, so the method returns false.
			String alias = "S_"+user.get("id");
			bind = PushManager.getInstance().bindAlias(context, alias);
		}catch(Exception e){
			e.printStackTrace();
		}
		return bind;
	}
	public boolean unbindAlias(JSONObject user){
		if(user==null){
			Log.w("##", "push 别名解绑失败，用户信息为空!!");
			return false;
		}
		
		boolean unbind = false;
		try{
			String alias = "S_"+user.get("id");
			// Only JSONException is caught here, while bindAlias catches every exception.
			unbind = PushManager.getInstance().unBindAlias(context, alias, true);
			Log.i("##", "别名解绑 alias:"+alias+", result:"+unbind);
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return unbind;
	}

}
