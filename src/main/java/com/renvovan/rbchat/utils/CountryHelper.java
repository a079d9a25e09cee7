/*
 * Reports whether the default locale's country code is CN in any letter case, printing the code
 * for debugging.
 */
package com.renvovan.rbchat.utils;

import java.util.Locale;

public class CountryHelper {
	public static boolean isChina() {
		Locale mLocale = Locale.getDefault();

		String country = mLocale.getCountry();
		System.out.println("[DEBUG] 此设备的国家是(getCountry)：" + country);
		if(country != null)
			return country.toLowerCase().equals("cn");
		return false;
	}
}
