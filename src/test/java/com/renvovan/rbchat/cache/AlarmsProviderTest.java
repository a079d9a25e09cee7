package com.renvovan.rbchat.cache;

import static org.junit.Assert.assertEquals;

import com.renvovan.lan.network.network.bean.ServiceSetting;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.alarm.model.AlarmDto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The conversation list: one row per chat, merged and counted, pinned rows first, kept in the
 * alarms_history table.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsProviderTest
{
	private MyApplication app;

	@Before
	public void setUp()
	{
		MyApplication.serviceSetting = new ServiceSetting();
		app = (MyApplication) RuntimeEnvironment.getApplication();
		// the tables outlive a test in the test process: this class keeps to its own uids
		app.getIMClientManager().setLocalUserInfo(new UserEntity().setUser_uid("52001").setNickname("Me"));
	}

	private static String rows(AlarmsProvider ap)
	{
		StringBuilder sb = new StringBuilder();
		for (AlarmDto al : ap.getAlarmsData().getDataList())
			sb.append(al.getDataId()).append(':').append(al.getAlarmContent()).append(':').append(al.getFlagNum())
					.append(al.isAlwaysTop() ? ":top" : "").append(' ');
		return sb.toString().trim();
	}

	@Test
	public void aSecondMessageOfAChatMergesIntoItsRowAndSetOnTopOrdersTheList()
	{
		AlarmsProvider ap = app.getIMClientManager().getAlarmsProvider();
		ap.addSingleChatMessageAlarm(app, "52002", "Bob", "hi", 1000, 1, 4);
		ap.addSingleChatMessageAlarm(app, "52003", "Carol", "yo", 2000, 1, 4);
		ap.addSingleChatMessageAlarm(app, "52002", "Bob", "again", 3000, 1, 4);
		assertEquals("52002:again:2 52003:yo:1", rows(ap));

		ap.setAlwaysTop(app, true, ap.getAlarmDto(4, "52003"));
		assertEquals("52003:yo:1:top 52002:again:2", rows(ap));

		// the list as the next start loads it from alarms_history
		AlarmsProvider reloaded = new AlarmsProvider(app);
		reloaded.loadDatasOnce();
		assertEquals("52003:yo:1:top 52002:again:2", rows(reloaded));
	}
}
