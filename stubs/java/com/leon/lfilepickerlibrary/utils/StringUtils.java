/*
 * Stand-in for LFilePicker's StringUtils (com.leon.lfilepickerlibrary), which no registry here
 * serves (and whose published version lacks isJson): the member the app calls.
 */
package com.leon.lfilepickerlibrary.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class StringUtils
{
	/** @return whether s is a JSON object */
	public static boolean isJson(String s)
	{
		try
		{
			new JSONObject(s);
			return true;
		}
		catch (JSONException | NullPointerException e)
		{
			return false;
		}
	}
}
