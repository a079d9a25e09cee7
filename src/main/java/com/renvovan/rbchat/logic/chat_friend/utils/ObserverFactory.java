/*
 * Observers whose updateInMain runs through ObserverMain. FriendLiveStatusChangeObs unpacks a
 * String array of uid, status and time, and calls fireOnline or fireOffline. Both hooks do nothing
 * by default, so subclasses override them. ReceivedGiftObserverForCommonUI loads gift metadata
 * asynchronously, then toasts the received gift's name and price.
 */
package com.renvovan.rbchat.logic.chat_friend.utils;

import android.app.Activity;

import com.selsatec.android.ObserverMain;
import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_friend.gift.GiftsProvider;
import com.renvovan.rbchat.logic.chat_friend.gift.model.Gift;
import com.renvovan.rbchat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.renvovan.rbchat.logic.chat_friend.gift.model.GiftsMeta;

import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;

/**
 * 消息相关的各个ObserverMain
 */
public class ObserverFactory
{
	public static class FriendLiveStatusChangeObs extends ObserverMain
	{
		@Override
		public void updateInMain(Observable o, Object data)
		{
			if(data != null)
			{
				// Expects {uid, status, time}: "1" means online and "0" offline, and any other
				// status is ignored. Fewer than three elements would throw.
				String[] fd = (String[])data;
				// 对方上线
				if("1".equals(fd[1]))
				{
					// 子类实现
					fireOnline(fd[0], fd[2]);
				}
				// 对方下线
				else if("0".equals(fd[1]))
				{
					// 子类实现
					fireOffline(fd[0], fd[2]);
				}
			}
		}

		/**
		 * Empty by default; subclasses override only the transitions they care about.
		 */
		protected void fireOnline(String userUid, String timeInfo){}
		protected void fireOffline(String userUid, String timeInfo){}
	}

	/**
	 * 收到礼物时的公共UI更新观察者（仅用于通用的UI提示）。
	 */
	public static class ReceivedGiftObserverForCommonUI extends ObserverMain
	{
		private Activity activity = null;

		public ReceivedGiftObserverForCommonUI(Activity actObj)
		{
			activity = actObj;
		}

		@Override
		public void updateInMain(Observable o, Object data)
		{
			// data must be an Object array holding the gift identifier and a GiftInPackageMeta, or
			// the casts throw.
			Object[] arr = (Object[])data;
			final String giftIdent = (String) arr[0];
			final GiftInPackageMeta gipm = (GiftInPackageMeta) arr[1];

			// Loads the gift metadata without a progress UI, then looks up the identifier in the
			// callback. An unknown gift produces no toast.
			new GiftsProvider.LoadGiftsMetaAsyncTask(activity).setShowProgress(false).execute(GiftsProvider.getIntance().getGiftsMeta(false), new Observer() {
				@Override
				public void update(Observable o, Object arg)
				{
					Gift g = ((GiftsMeta) arg).getGift(giftIdent);
					if(g != null)
						WidgetUtils.showToast(activity, MessageFormat.format(activity.getString(R.string.chatting_gift_received_hint), g.getGift_name(), g.getPrice()), WidgetUtils.ToastType.OK);
				}
			});
		}
	}
}
