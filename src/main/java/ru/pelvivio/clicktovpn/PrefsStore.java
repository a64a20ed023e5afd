package ru.pelvivio.clicktovpn;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore  {
	
	protected static com.google.gson.Gson gson = new com.google.gson.Gson();
	
	/**
	 * Opens a private-mode preferences file by name. Needs App.onCreate to have run.
	 */
	public static SharedPreferences getPreferences(String name) {	
		return App.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
	}


}
