package com.renvovan.rbchat.logic.alarm.impl;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.GroupsProvider;
import com.renvovan.rbchat.logic.alarm.AlarmsFragment;
import com.renvovan.rbchat.logic.alarm.model.AlarmDto;

/**
 * The world chat's bar at the top of the conversation list: its latest message and unread count,
 * shown once it has a message; a tap opens the world chat.
 */
public class BBSAlarmUIWrapper
{
	private final View bbsView;
	private final TextView msgView;
	private final TextView flagNumView;

	public BBSAlarmUIWrapper(Fragment fragment, View root)
	{
		this.bbsView = root.findViewById(R.id.main_alarms_bbsLL);
		this.msgView = root.findViewById(R.id.main_alarms_bbs_msgView);
		this.flagNumView = root.findViewById(R.id.main_alarms_bbs_flagNumView);
		bbsView.setOnClickListener(v -> {
			AlarmDto al = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getBBSAlarmData().getAlarm();
			if(al != null)
				AlarmsFragment.gotoGroupChattingActivity(fragment.getActivity(), al.getDataId(), GroupsProvider.getDefaultWordChatEntity(), null);
		});
	}

	/** Shows the world chat's row as it is now (e.g. after its chat was read). */
	public void onParentResume()
	{
		AlarmDto al = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getBBSAlarmData().getAlarm();
		if(al != null)
			refreshData(al);
	}

	public void refreshData(AlarmDto al)
	{
		bbsView.setVisibility(View.VISIBLE);
		msgView.setText(al.getAlarmContent());
		int unread = CommonUtils.getIntValue(al.getFlagNum(), 0);
		flagNumView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
		flagNumView.setText(String.valueOf(unread));
	}
}
