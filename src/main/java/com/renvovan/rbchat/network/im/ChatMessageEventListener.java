/*
 * Receives packets from the IM SDK and routes each one by its numeric type code to a static
 * ChatMessageEventProcessor method, or to CallManager for audio/video call codes. It also receives
 * audio/video events, which go through onReceiveEvent onto vvEventHandler. For types 45 and 3, a
 * plain text body (ty 0, no "[/" marker) is packed into a four-string array (content, fingerprint,
 * sender, type) and handed to TranslateTextAsync. That task translates in the background, caches
 * the result in MessageLanguageTable, and on completion dispatches the possibly rewritten body to
 * the processor for that type. Observers are injected through setters; the two gift observers
 * travel with every type-3 dispatch.
 */
package com.renvovan.rbchat.network.im;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.translate.AmazonTranslateClient;
import com.amazonaws.services.translate.model.TranslateTextRequest;
import com.amazonaws.services.translate.model.TranslateTextResult;
import com.google.gson.Gson;
import com.renvovan.lan.LanUtil;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.im.dto.MsgBody4Group;
import com.renvovan.rbchat.im.dto.MsgBodyRoot;
import com.renvovan.rbchat.logic.chat_friend.nertc.CallManager;
import com.renvovan.rbchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rbchat.logic.chat_root.face.EmojiUtil;
import com.renvovan.rbchat.network.http.AWSS3Helper;
import com.renvovan.rbchat.sqlite.MessageLanguageTable;
import com.renvovan.rbchat.utils.BroadcastToolKits;
import com.renvovan.rbchat.utils.NotificationPromptHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.renvovan.mobileimsdk.android.event.ChatMessageEvent;
import net.renvovan.rainbowav.sdk.iface.IReceiveEventListener;

public class ChatMessageEventListener implements ChatMessageEvent, IReceiveEventListener
{
	private static final String TAG = "ChatMessageEventListener";

	/**
	 * Held for the listener's lifetime and shared by the processors, the inner translation task
	 * and the string lookups in processTranslatedText.
	 */
	private Context context;

	public ChatMessageEventListener(Context context)
	{
		this.context = context;
	}

	@Override
	public void onRecieveMessage(String fingerPrintOfProtocal, String fromUserId, String dataContent, int typeu)
	{
		// Any exception from parsing or from a processor is caught at the bottom and logged at
		// warn level, so it never propagates back to the SDK caller.
		try{
				Log.d(TAG, "[typeu="+typeu+"] IM通道收到来自对象"+fromUserId+"的数据dataContent="+dataContent+"，fingerPrintOfProtocal="+fingerPrintOfProtocal);

				// 需要翻译时交给TranslateTextAsync的参数
				String[] paramsForThread = new String[4];
				// The index order here is a contract: doInBackground unpacks 0..3 in the same
				// order, and onPostExecute parses index 3 back with Integer.parseInt.
				paramsForThread[0] = dataContent;
				paramsForThread[1] = fingerPrintOfProtocal;
				paramsForThread[2] = fromUserId;
				paramsForThread[3] = String.valueOf(typeu);

				// The branches are tested in order, so a code accepted by
				// CallManager.isVideoVoiceMessage goes to the call manager even if it is 3,
				// because the type-3 branch comes later.
				if(typeu == 1)// MT01
				{
					ChatMessageEventProcessor.processMT01(context, dataContent);
				}
				else if(typeu == 2)// MT02
				{
					ChatMessageEventProcessor.processMT02(dataContent);
				}
				else if(typeu == 43)// MT43
				{
					ChatMessageEventProcessor.processMT43(context,fingerPrintOfProtocal, dataContent);
				}
				else if(typeu == 45)// MT45
				{
					// A null body means the content could not be parsed; the packet is then
					// dropped without reaching any processor.
					MsgBodyRoot body = MsgBodyRoot.parseFromSender(dataContent);
					// 类型为92或90的消息直接忽略
					if(body==null||body.getTy()==92||body.getTy()==90){
						return;
					}
					//判断是否需要进行语言翻译
					if(body.getTy() == 0 && !body.getM().contains("[/")){
						// The processor runs later on the task's completion, so a translated
						// packet can be handled after packets that arrived behind it; for example,
						// "hi" goes here, while "hi [/smile]" skips translation and goes straight
						// to processMT45.
						new TranslateTextAsync().execute(paramsForThread);
					}else {
						ChatMessageEventProcessor.processMT45(context,fingerPrintOfProtocal, dataContent);
					}
				}
				else if(typeu == 46)// MT46
				{
					ChatMessageEventProcessor.processMT46(context,dataContent);
				}
				else if(typeu == 47)// MT47
				{
					MsgBodyRoot groupBody = MsgBodyRoot.parseFromSender(dataContent);
					// A group packet that is null, ty 92 or ty 90 is never passed to processMT47;
					// the mute keyword check only broadcasts the change for the body's target id.
					if(groupBody==null||groupBody.getTy()==92||groupBody.getTy()==90){
						// 含“禁言”的消息需通知群禁言状态变化
						if(groupBody!=null&&groupBody.getM().contains("禁言")){
							BroadcastToolKits.groupMuteChanged_SEND(context,groupBody.getT());
						}
						return;
					}
					ChatMessageEventProcessor.processMT47(context, fromUserId, dataContent);
				}
				else if(typeu == 48)// MT48
				{ChatMessageEventProcessor.processMT48_OF_GROUP$SYSCMD_DISMISSED_FROM$SERVER(context,fromUserId, dataContent);
				}
				else if(typeu == 49)// MT49
				{ChatMessageEventProcessor.processMT49(context,fromUserId, dataContent);
				}
				else if(typeu == 50)// MT50
				{ChatMessageEventProcessor.processMT50(context,fromUserId, dataContent);
				}
				else if(typeu == 51)// MT51
				{ChatMessageEventProcessor.processMT51(context,dataContent);
				}
				else if(typeu == 6)// 错误提醒
				{
					// The error text is parsed twice, once for the log and once for the
					// notification, from the same dataContent.
					Log.e(TAG, MessageHelper.parseAddFriendRequestResponse_for$error_server$to$a(dataContent));
					NotificationPromptHelper.showAddFriendRequest_RESPONSE$FOR$ERROR_SERVER$TO$ANotivication(context, MessageHelper.parseAddFriendRequestResponse_for$error_server$to$a(dataContent));
				}
				else if (typeu == 7) // MT07
				{ChatMessageEventProcessor.processMT07(context,dataContent);
				}
				else if (typeu == 10) // MT10
				{ChatMessageEventProcessor.processMT10(context,dataContent);
				}
				else if (typeu == 12) // MT12
				{ChatMessageEventProcessor.processMT12(context,dataContent);
				}
				else if (CallManager.isVideoVoiceMessage(typeu)) {//  音视频通话消息
					Log.d(TAG, "收到音视频消息: " + CallManager.getMessageTypeDescription(typeu));
					// The raw type code, content and sender are passed unchanged, so CallManager
					// does its own parsing.
					CallManager.getInstance().handleIMMessage(typeu, dataContent,fromUserId);
				}
				else if(typeu == 3)// MT03
					{
						// When cy is 3 and ty is 0, m is decrypted in place; if decryption throws,
						// m keeps its original value and processing continues.
						MsgBodyRoot freightBody = MsgBodyRoot.parseFromSender(dataContent);
						//aes解码
						if(freightBody!=null&&freightBody.getCy()==3&&
								freightBody.getTy()==0) {
							try {
								freightBody.setM(AWSS3Helper.aesDecrypt(freightBody.getM()));
							}catch (Exception e){

							}

						}
						if(freightBody!=null&&
								freightBody.getTy()==0
								&&!freightBody.getM().contains("[/")){
							String[] paramsForThread1 = new String[4];
							// The body is re-serialized with Gson so the decrypted text, not the
							// packet's original encrypted content, is what reaches the task and
							// the processor.
							paramsForThread1[0] = new Gson().toJson(freightBody);
							paramsForThread1[1] = fingerPrintOfProtocal;
							paramsForThread1[2] = fromUserId;
							paramsForThread1[3] = String.valueOf(typeu);
							new TranslateTextAsync().execute(paramsForThread1);
						}else {
                            // Only null bodies and ty 92 bodies are dropped here; ty 90 still
                            // reaches processMT03 on this path.
                            if(freightBody!=null&&freightBody.getTy()!=92){
                                ChatMessageEventProcessor.processMT03(context,fromUserId,fingerPrintOfProtocal, new Gson().toJson(freightBody), receivedGiftObserverForGiftToolsUI, receivedGiftObserverForCommonUI);
                            }
						}
					}
				else
					{
						// 未定义的typeu，只记录日志
						Log.e(TAG, "【非法】来自"+fromUserId+"的未定义typeu="+typeu+"数据包，无法继续处理，请核实协议定义！！！");
					}


		} catch (Exception e) {
			// Logs at warn with the stack trace and returns; the packet is not retried.
			Log.w(TAG, e);
		}
	}

	@Override
	public void onErrorResponse(int errorCode, String errorMsg)
	{
		Log.e(TAG, "收到了服务端返回的错误信息：errorCode="+errorCode+", errorMsg="+errorMsg);
	}

	// viodeoChatRequestObserver
	private Observer viodeoChatRequestObserver = null;
	/**
	 * These setters only store references, and fields stay null until set. The two call-out
	 * observers are null-checked before use; the gift observers are passed to processMT03 as they
	 * are, null or not.
	 */
	public void setViodeoChatRequestObserver(Observer viodeoChatRequestObserver)
	{
		this.viodeoChatRequestObserver = viodeoChatRequestObserver;
	}


	// realTimeVoiceChatRequestForNotIntChatUIObserver
	private Observer realTimeVoiceChatRequestForNotIntChatUIObserver = null;
	public void setRealTimeVoiceChatRequestForNotIntChatUIObserver(Observer realTimeVoiceChatRequestForNotIntChatUIObserver)
	{
		this.realTimeVoiceChatRequestForNotIntChatUIObserver = realTimeVoiceChatRequestForNotIntChatUIObserver;
	}


	// realTimeVoiceChatRequestObserver
	private Observer realTimeVoiceChatRequestObserver = null;
	public void setRealTimeVoiceChatRequestObserver(Observer realTimeVoiceChatRequestObserver)
	{
		this.realTimeVoiceChatRequestObserver = realTimeVoiceChatRequestObserver;
	}

	// videoCallOutObserver
	private Observer videoCallOutObserver = null;
	public void setVideoCallOutObserver(Observer videoCallOutObserver) {
		this.videoCallOutObserver = videoCallOutObserver;
	}
	
	// videoCallComeObserver
	private Observer videoCallComeObserver = null;
	public void setVideoCallComeObserver(Observer videoCallComeObserver) {
		this.videoCallComeObserver = videoCallComeObserver;
	}
	
	// realTimeVoiceCallOutObserver
	private Observer realTimeVoiceCallOutObserver = null;
	public void setRealTimeVoiceCallOutObserver(Observer realTimeVoiceCallOutObserver) {
		this.realTimeVoiceCallOutObserver = realTimeVoiceCallOutObserver;
	}

	// realTimeVoiceCallComeObserver
	private Observer realTimeVoiceCallComeObserver;
	public void setRealTimeVoiceCallComeObserver(Observer realTimeVoiceCallComeObserver) {
		this.realTimeVoiceCallComeObserver = realTimeVoiceCallComeObserver;
	}

	// receivedGiftObserverForGiftToolsUI
	private Observer receivedGiftObserverForGiftToolsUI = null;
	public void setReceivedGiftObserverForGiftToolsUI(Observer receivedGiftObserverForGiftToolsUI) {
		this.receivedGiftObserverForGiftToolsUI = receivedGiftObserverForGiftToolsUI;
	}

	// receivedGiftObserverForCommonUI
	private Observer receivedGiftObserverForCommonUI = null;
	public void setReceivedGiftObserverForCommonUI(Observer receivedGiftObserverForCommonUI) {
		this.receivedGiftObserverForCommonUI = receivedGiftObserverForCommonUI;
	}

	/**
	 * 对方同意实时语音聊天的处理
	 * @param fromAccount
	 */
	private void processRealTimeVoiceInteractProtocal_forAccept(String fromAccount)
	{
		// A null account ends processing silently; a missing observer is logged instead of
		// notified.
		if(fromAccount == null)
			return;

		// 通知界面对方已同意
		if(realTimeVoiceCallOutObserver != null)
			realTimeVoiceCallOutObserver.update(null, 1);// 1表示对方"同意了"你的实时语音聊天请求
		else
			Log.d(TAG, "收到了来自"+fromAccount+"的同意实时语音聊天请求，但realTimeVoiceCallOutObserver==null，无法进入实时语音聊天!");
	}

	/**
	 * 对方同意视频聊天的处理
	 * @param fromAccount
	 */
	private void processVideoChatRequest_forAccept(String fromAccount)
	{
		// Mirrors the voice case: value 1 passed to update means the other side accepted, and
		// there is no observable to report.
		if(fromAccount == null)
			return;

		// 通知界面对方已同意
		if(videoCallOutObserver != null)
			videoCallOutObserver.update(null, 1);// 1表示对方"同意了"你的实时视频聊天请求
		else
			Log.d(TAG, "收到了来自"+fromAccount+"的同意视频聊天请求，但videoCallOutObserver==null，无法进入视频聊天!");
	}

	/**
	 * 音视频事件处理handler
	 */
	private Handler vvEventHandler = new Handler(Looper.myLooper())
	{
		// The handler was built with Looper.myLooper() at construction time, so handleMessage runs
		// on the thread that created this listener.
		@Override
		public void handleMessage(Message msg)
		{
			// 获取参数
			long fromAccount = msg.getData().getLong("fromAccount",0);
			
			// msg.what is the raw eventType from onReceiveEvent: 1 is video accept, 2 is voice
			// accept, and every other code is ignored.
			switch (msg.what) {
				case 1:// 同意了视频聊天请求
				{
					System.out.println("NTMD:2同意了！！！！！！！！！！！！！！！！！！！！！！！！！！");

					Log.d(TAG, "《VV》《VEDEO》收到来自" + fromAccount + "的实时视频聊天\"同意\"指令。。。");

					// getLong falls back to 0 when the key is absent, so 0 is treated as an
					// invalid account and only logged.
					if (fromAccount != 0) {
						processVideoChatRequest_forAccept(String.valueOf(fromAccount));
					} else {
						Log.e(TAG, "《VV》《VEDEO》收到来自" + fromAccount + "的实时视频聊天\"同意\"指令，可是fromAccount=0！");
					}
					break;
				}
				case 2:// 同意了实时语音聊天请求
				{
					Log.d(TAG, "《VV》《VOICE》收到来自" + fromAccount + "的实时语音聊天\"同意\"指令。。。");

					if (fromAccount != 0) {
						processRealTimeVoiceInteractProtocal_forAccept(String.valueOf(fromAccount));
					} else {
						Log.e(TAG, "《VV》《VOICE》收到来自" + fromAccount + "的实时语音聊天\"同意\"指令，可是fromAccount=0！");
					}
					break;
				}
				default:
					break;
			}
		}
	};

	/**
	 * 把收到的音视频事件（类型、来源账号、详情）交给vvEventHandler处理。
	 */
	@Override
	public void onReceiveEvent(int eventType, long fromAccount, byte[] detail) {
		// Posting a Message moves the work onto vvEventHandler's looper thread, whichever thread
		// calls this method.
		Log.e(TAG, "onReceiveEvent: ");

		//放到vv消息接收的handler队列中处理
		Message message = new Message();
		message.what = eventType;
		Bundle data = new Bundle();
		data.putLong("fromAccount",fromAccount);
		data.putByteArray("detail", detail);
		message.setData(data);
		vvEventHandler.sendMessage(message);
	}

	/**
	 * A non-static inner class, so it reads the outer context and gift observers. Its input and
	 * output share the four-string shape, so untranslated input can be returned and dispatched
	 * unchanged.
	 */
	public class TranslateTextAsync extends AsyncTask<String, Void, String[]> {

		@Override
		protected String[] doInBackground(String... params) {
			String[] paramsArray = params;
			// 检查翻译开关状态
			if (MyApplication.serviceSetting.getTranslate_state() == 0) {
				return paramsArray; // 翻译开关关闭，直接返回原消息
			}

			String content = paramsArray[0];
			String fingerPrintOfProtocal = paramsArray[1];
			String fromUserId = paramsArray[2];
			String typeu = paramsArray[3];

			// Both single-chat and group content are parsed as MsgBody4Group here; a parse failure
			// returns the input untouched.
			MsgBody4Group msgBody = MsgBody4Group.parseFromSender(content);
			if (msgBody == null) {
				return paramsArray;
			}

			try {
				// 检查消息内容是否需要翻译
				if (!msgBody.getM().contains("\"language\"")) {
					return paramsArray;
				}

				String original = msgBody.getM();
				// The table is looked up as a shared instance; open and close here bracket only
				// this task's use.
				MessageLanguageTable languageTable = MessageLanguageTable.getInstance(context);
				// Every task takes its own reference through open(), so one that finishes does not
				// close the table under another.
				boolean isOpen = false;

				try {
					if (!isOpen) {
						languageTable.open();
					}

					// 检查是否已有缓存的翻译
					String oldTranslation = languageTable.findLanguage(original);
					if (!TextUtils.isEmpty(oldTranslation)) {
						Map<String, String> jsonMap = new Gson().fromJson(original, Map.class);
						if (jsonMap != null) {
							Map<String, String> showjsonMap = new HashMap<>();
							String myAppLanguage = LanUtil.getAppLanguage(context);
							showjsonMap.put("language", myAppLanguage);
							showjsonMap.put("text", oldTranslation);
							msgBody.setM(new Gson().toJson(showjsonMap));
							msgBody.setOldText(original);
							String json = new Gson().toJson(msgBody);
							return new String[]{json, fingerPrintOfProtocal, fromUserId, typeu};
						}
					}

					// 解析原始消息中的语言信息
					Map<String, String> jsonMap = new Gson().fromJson(msgBody.getM(), Map.class);
					// A missing or empty text field falls through to the final return, so the
					// packet is delivered untranslated.
					if (jsonMap != null && !TextUtils.isEmpty(jsonMap.get("text"))) {
						String originalText = jsonMap.get("text");
						String fromLanguage = jsonMap.get("language");
						String myAppLanguage = LanUtil.getAppLanguage(context);

						// 检查是否需要翻译
						if (!TextUtils.isEmpty(fromLanguage) && !fromLanguage.equals(myAppLanguage)) {
							// 预处理文本（处理特殊标记）
							String preparedText = prepareTextForTranslation(originalText);

							// 执行翻译
							String translatedText = translateText(fromLanguage, myAppLanguage, preparedText);
							// Null means translateText failed or the service threw; the original
							// is then delivered and nothing is cached.
							if (translatedText != null) {
								// 处理翻译结果
								translatedText = processTranslatedText(translatedText);

								// 保存翻译结果
								jsonMap.put("text", translatedText);
								jsonMap.put("language", myAppLanguage);
								String json = new Gson().toJson(jsonMap);
								// The cache row is written before the rewritten body is returned,
								// so a later identical message takes the cache branch.
								languageTable.inserLanguage(original, json);

								msgBody.setM(json);
								msgBody.setOldText(original);
								String json2 = new Gson().toJson(msgBody);
								return new String[]{json2, fingerPrintOfProtocal, fromUserId, typeu};
							}
						}
					}
				} finally {
					// 确保数据库连接被关闭
					if (!isOpen && languageTable != null && languageTable.isOpen()) {
						languageTable.close();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "翻译过程中发生异常: " + e.getMessage(), e);
			}

			// params and paramsArray are the same array, so this is the untouched input.
			return params; // 发生异常或未翻译时返回原消息
		}

		@Override
		protected void onPostExecute(String[] result) {
			// doInBackground always returns four elements, so this guard only skips a null or
			// short result.
			if (result != null && result.length >= 4) {
				String dataContent = result[0];
				String fingerPrintOfProtocal = result[1];
				String fromUserId = result[2];
				int typeu = Integer.parseInt(result[3]);

				// 根据消息类型分发到相应处理器
				try {
					// Only 43, 45 and 3 are dispatched; any other code reaching here is logged and
					// dropped.
					if (typeu == 43) {
						// 消息类型 0x2b
						ChatMessageEventProcessor.processMT43(context, fingerPrintOfProtocal, dataContent);
					} else if (typeu == 45) {
						// 消息类型 0x2d
						ChatMessageEventProcessor.processMT45(context, fingerPrintOfProtocal, dataContent);
					} else if (typeu == 3) {
						// 消息类型 0x03
						ChatMessageEventProcessor.processMT03(context, fromUserId, fingerPrintOfProtocal, dataContent,
								receivedGiftObserverForGiftToolsUI, receivedGiftObserverForCommonUI);
					} else {
						Log.e(TAG, "【非法】来自" + fromUserId + "的未定义typeu=" + typeu + "数据包，无法继续处理，请核实协议定义！！！");
					}
				} catch (Exception e) {
					Log.e(TAG, "处理翻译后的消息时发生异常: " + e.getMessage(), e);
				}
			}
		}

		/**
		 * 预处理文本，保护特殊标记（表情、@所有人、群公告等）不被翻译
		 */
		private String prepareTextForTranslation(String text) {
			// Wraps each recognised [/name] marker in <p translate=no>...</p> so the service
			// leaves it alone; markers EmojiUtil does not know are left bare and may be
			// translated.
			StringBuilder textBuilder = new StringBuilder(text);
			// 使用正则表达式查找所有 [/...] 标记
			Pattern pattern = Pattern.compile("\\[/\\w+\\]", Pattern.CASE_INSENSITIVE);
			// The matcher reads the builder, so all matches are collected before any replacement
			// changes its contents.
			Matcher matcher = pattern.matcher(textBuilder);

			// 收集所有匹配结果
			List<MatchResult> matches = new ArrayList<>();
			// Replacing from the end keeps earlier offsets valid: each wrap adds 20 characters, so
			// in "a[/x]b[/y]" the second match at 6–10 would move to 26–30 if the first were
			// replaced first.
			while (matcher.find()) {
				matches.add(matcher.toMatchResult());
			}

			// 从后往前替换（避免位置偏移）
			for (int i = matches.size() - 1; i >= 0; i--) {
				MatchResult result = matches.get(i);
				String emojiText = result.group();

				// 只保护能识别的表情
				if (EmojiUtil.getIEmojiByDesc(emojiText) != null) {
					String replacement = "<p translate=no>" + emojiText + "</p>";
					textBuilder.replace(result.start(), result.end(), replacement);
				}
			}

			// 处理群公告和@所有人标记
			Pattern groupPattern = Pattern.compile("(@所有人|【群公告】)", Pattern.CASE_INSENSITIVE);
			// This second pass runs on the already wrapped text and wraps every occurrence of the
			// two keywords, with no lookup needed.
			Matcher groupMatcher = groupPattern.matcher(textBuilder);

			// 收集所有匹配结果
			List<MatchResult> groupMatches = new ArrayList<>();
			while (groupMatcher.find()) {
				groupMatches.add(groupMatcher.toMatchResult());
			}

			// 从后往前替换
			for (int i = groupMatches.size() - 1; i >= 0; i--) {
				MatchResult result = groupMatches.get(i);
				String matchedText = result.group();
				String replacement = "<p translate=no>" + matchedText + "</p>";
				textBuilder.replace(result.start(), result.end(), replacement);
			}

			return textBuilder.toString();
		}

		/**
		 * 调用Amazon Translate API执行文本翻译
		 */
		private String translateText(String fromLanguage, String toLanguage, String text) {
			try {
				// 创建翻译请求
				TranslateTextRequest request = new TranslateTextRequest()
						.withSourceLanguageCode(fromLanguage)
						.withTargetLanguageCode(toLanguage)
						.withText(text);

				// 使用AWS SDK调用翻译服务
				AmazonTranslateClient client = new AmazonTranslateClient(AWSS3Helper.getAWSCredentials());
				// 翻译服务与对象存储同一地址
				client.setEndpoint(MyApplication.getInstance2().getString(R.string.s3_endpoint));
				try {
					TranslateTextResult result = client.translateText(request);
					return result.getTranslatedText();
				} finally {
					try {
						client.shutdown(); // 关闭连接
					} catch (Exception e) {
					}
				}
			} catch (AmazonServiceException e) {
				Log.e(TAG, "Amazon翻译API错误: " + e.getMessage(), e);
			} catch (Exception e) {
				Log.e(TAG, "翻译过程中发生异常: " + e.getMessage(), e);
			}
			// Null is the only failure signal; doInBackground checks for it before using the
			// result.
			return null; // 翻译失败返回null
		}

		/**
		 * 处理翻译后的文本，恢复特殊标记（表情、@所有人、群公告等）
		 */
		private String processTranslatedText(String translatedText) {
			StringBuilder textBuilder = new StringBuilder(translatedText);

			// 恢复表情标记
			Pattern patternRecover = Pattern.compile("<p translate=no>\\[/\\w+\\]</p>", Pattern.CASE_INSENSITIVE);
			Matcher matcherRecover = patternRecover.matcher(textBuilder);

			// 收集所有匹配结果
			List<MatchResult> recoverMatches = new ArrayList<>();
			while (matcherRecover.find()) {
				recoverMatches.add(matcherRecover.toMatchResult());
			}

			// 从后往前替换
			for (int i = recoverMatches.size() - 1; i >= 0; i--) {
				MatchResult result = recoverMatches.get(i);
				String matchedText = result.group();
				// 去掉开头16个字符和结尾4个字符（<p translate=no></p>）
				String replacement = matchedText.substring(16, matchedText.length() - 4);
				textBuilder.replace(result.start(), result.end(), replacement);
			}

			// 处理群公告和@所有人标记
			Pattern groupPattern = Pattern.compile("<p translate=no>(@所有人|【群公告】)</p>", Pattern.CASE_INSENSITIVE);
			Matcher groupMatcher = groupPattern.matcher(textBuilder);

			// 收集所有匹配结果
			List<MatchResult> groupMatches = new ArrayList<>();
			while (groupMatcher.find()) {
				groupMatches.add(groupMatcher.toMatchResult());
			}

			// 从后往前替换
			for (int i = groupMatches.size() - 1; i >= 0; i--) {
				MatchResult result = groupMatches.get(i);
				String currentMatched = result.group();
				int startPos = result.start();
				int endPos = result.end();
				String replacement = "";

				// 根据标记类型选择替换文本
				if (currentMatched.contains("@所有人")) {
					replacement = "@"+ context.getString(R.string.target_choose_activity_at_all);
				}
				if (currentMatched.contains("【群公告】") || currentMatched.equals("【本群公告】")) {
					replacement = "【" + context.getString(R.string.team_notice) + "】";
				}

				textBuilder.replace(startPos, endPos, replacement);
			}

			return textBuilder.toString();
		}
	}

	/**
	 * A plain holder for the short-named message fields, with getters exposing them under readable
	 * names.
	 */
	class Event {
		String m; //消息内容

		String t; //目标id

		String f; //来源id

		int ty; //消息的类型

		int cy; //消息聊天方式

		public String getToId() {
			return t;
		}
		public String getFromId() {
			return f;
		}
		public int getType() {
			return ty;
		}

		public int getChatType() {return cy;}

		public String getMessage() {
			return m;
		}
	}
}
