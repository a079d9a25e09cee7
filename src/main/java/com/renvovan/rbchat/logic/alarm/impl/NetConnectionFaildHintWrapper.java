package com.renvovan.rbchat.logic.alarm.impl;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.renvovan.rbchat.R;

import net.renvovan.mobileimsdk.android.ClientCoreSDK;

/**
 * The "network not connected" bar of the conversation list: shown while the IM link is down; a
 * tap opens the system's network settings.
 */
public class NetConnectionFaildHintWrapper
{
	private final View hintView;

	public NetConnectionFaildHintWrapper(Fragment fragment, View root)
	{
		this.hintView = root.findViewById(R.id.main_alarms_net_faild_hintLL);
		hintView.setOnClickListener(v -> fragment.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS)));
	}

	public void refreshUI()
	{
		hintView.setVisibility(ClientCoreSDK.getInstance().isConnectedToServer() ? View.GONE : View.VISIBLE);
	}
}
