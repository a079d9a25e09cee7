/*
 * Builds the screen in code as a vertical list of TextViews. When the intent carries a
 * LocationMeta, it shows the title, the address and "longitude, latitude". When it carries none,
 * it shows a single notice.
 */
package com.renvovan.rbchat.logic.chat_root.sendlocation;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsatec.android.widget.BaseActivity;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rbchat.utils.IntentFactory;

/**
 * 位置界面：显示位置消息的名称、地址和经纬度（文字形式，本应用没有地图）.
 * 用于选择要发送的位置时（没有传入位置），因没有定位服务而只显示提示，返回即取消.
 */
public class ViewLocationActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.view_location_title);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LocationMeta location = IntentFactory.parseViewLocationActivityIntent(getIntent());
		if(location == null)
			addText(root, getString(R.string.view_location_none));
		else
		{
			addText(root, location.getLocationTitle());
			addText(root, location.getLocationContent());
			// Longitude comes first, for example "116.4, 39.9".
			addText(root, location.getLongitude() + ", " + location.getLatitude());
		}
		setContentView(root);
	}

	private void addText(LinearLayout root, String text)
	{
		TextView v = new TextView(this);
		v.setText(text);
		root.addView(v);
	}
}
