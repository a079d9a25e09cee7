package com.renvovan.rbchat.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvovan.lan.network.network.bean.ServiceSetting;
import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.im.dto.RevokedMeta;
import com.renvovan.rbchat.logic.chat_root.impl.MessageRevokingManager;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Chat history: received messages go into the chat caches and their SQLite tables, and come back
 * from the tables when a cache is built again (as after a restart).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest
{
	private MyApplication app;
	private IMClientManager imc;

	@Before
	public void setUp()
	{
		// the node's settings as fetched at start: machine translation off
		MyApplication.serviceSetting = new ServiceSetting();
		app = (MyApplication) RuntimeEnvironment.getApplication();
		imc = app.getIMClientManager();
		// the tables outlive a test in the test process: this class keeps to its own uids
		UserEntity me = new UserEntity().setUser_uid("51001").setNickname("Me");
		imc.setLocalUserInfo(me);
	}

	private Message received(String fromUid, String text, long time, String fingerPrint)
	{
		Message m = MessageExt.prepareChatMessageData_incoming(fromUid, "Bob", text, app, time, 0);
		m.setFingerPrintOfProtocal(fingerPrint);
		return m;
	}

	@Test
	public void aReceivedFriendMessageIsReadBackFromHistoryAfterTheCacheIsRebuilt()
	{
		String text = "{\"text\":\"hello\",\"language\":\"en\"}";
		assertTrue(imc.getMessagesProvider().putMessage(app, "51002", received("51002", text, System.currentTimeMillis(), "fp-1")));

		imc.getMessagesProvider().removeAllMessage();
		List<Message> history = imc.getMessagesProvider().getMessages(app, "51002").getDataList();

		assertEquals(1, history.size());
		Message back = history.get(0);
		assertEquals("51002", back.getSenderId());
		// the text as the chat list shows it (history rows pass through the translation cache)
		assertEquals(0, back.getMsgType());
		assertEquals("hello", MessageExt.parseMessageContentPreview(app, back.getText(), back.getMsgType()));
		assertEquals("fp-1", back.getFingerPrintOfProtocal());
		assertEquals(1, back.getSendStatus());
	}

	@Test
	public void theSameFingerprintArrivingTwiceIsKeptOnce()
	{
		long now = System.currentTimeMillis();
		assertTrue(imc.getMessagesProvider().putMessage(app, "51003", received("51003", "hi", now, "fp-2")));
		assertFalse(imc.getMessagesProvider().putMessage(app, "51003", received("51003", "hi", now + 1000, "fp-2")));
		assertEquals(1, imc.getMessagesProvider().getMessages(app, "51003").getDataList().size());

		imc.getMessagesProvider().removeAllMessage();
		assertEquals(1, imc.getMessagesProvider().getMessages(app, "51003").getDataList().size());
	}

	@Test
	public void aRevokeRecordedInAGroupChatsHistoryReadsBackAsRevoked()
	{
		// a group message carries the sender's fingerprint as its parent fingerprint
		Message m = received("51002", "hello all", System.currentTimeMillis(), "delivery-fp");
		m.setFingerPrintOfParent("sender-fp");
		assertTrue(imc.getGroupsMessagesProvider().putMessage(app, "51900", m));

		RevokedMeta revoke = new RevokedMeta("51002", "Bob", "sender-fp");
		MessageRevokingManager.processRevokeMessage_incoming(2, "revoke-cmd-fp", "51900", RevokedMeta.toJSON(revoke));

		imc.getGroupsMessagesProvider().removeAllMessage();
		List<Message> history = imc.getGroupsMessagesProvider().getMessages(app, "51900").getDataList();

		assertEquals(1, history.size());
		assertEquals(91, history.get(0).getMsgType());
		RevokedMeta back = RevokedMeta.fromJSON(history.get(0).getText());
		assertEquals("sender-fp", back.getFpForMessage());
		assertEquals("51002", back.getUid());
	}
}
