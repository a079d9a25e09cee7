/*
 * Shows a popup grid of gifts in one of two modes fixed at construction. In chat mode, a tap
 * charges the sender on the server and then sends a gift message to friendUid, and a long press
 * sends a request for that gift. In package mode, the grid lists the gifts the local user owns
 * with their counts, and one button exchanges them all for balance. loadGiftsData fills the grid
 * from the cached catalog through GiftsProvider's tasks; in package mode it then loads the package
 * and keeps only gifts the catalog knows. The host activity must call forParentResume and
 * forParentPause so that received gifts reload the grid, and forParentAvtivityResult after
 * recharging so the balance is refreshed.
 */
package com.renvovan.rbchat.logic.chat_friend.gift;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvovan.lan.activity.wallet.ChargeActivity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.http.logic.dto.GiftProcessResult;
import com.renvovan.rbchat.logic.chat_friend.gift.model.Gift;
import com.renvovan.rbchat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.renvovan.rbchat.logic.chat_friend.gift.model.GiftsMeta;
import com.renvovan.rbchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.renvovan.rbchat.utils.ActivityRequestCode;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

/**
 * 礼物弹窗.
 * <p>
 * 聊天中（forPackage=false）：显示礼物目录和本地用户余额，点一个礼物即送给好友（服务端扣款，1012-21-8，
 * 成功后发礼物消息），长按则向好友索要此礼物；"充值"打开充值界面（请求码
 * {@link ActivityRequestCode#GIFTS_RECHARGE_CIONS_RESULT}）。
 * 礼物包（forPackage=true）：显示收到的礼物及个数，"兑换"把礼物包全部兑换成余额（1012-21-9）.
 */
public class GiftsToolsPopupWindow extends PopupWindow
{
	/**
	 * Fixed for the popup's life; it picks the buttons, the click handlers and the item captions.
	 */
	private final boolean forPackage;
	private final Activity parent;
	private final String friendUid;

	private final TextView viewScore;
	private final ArrayAdapter<Gift> giftsAdapter;
	/**
	 * Stays null until loadGiftsData sets it in package mode. The package-mode captions read it,
	 * so the grid only gets items after it is set.
	 */
	private GiftInPackageMeta packageMeta = null;

	/** 收到礼物时刷新礼物包 */
	private final Observer receivedGiftObserver = (o, data) -> loadGiftsData();

	public GiftsToolsPopupWindow(boolean forPackage, Activity parent, String friendUid)
	{
		super(parent);
		this.forPackage = forPackage;
		this.parent = parent;
		this.friendUid = friendUid;

		View contentView = LayoutInflater.from(parent).inflate(R.layout.gifts_tools_popup, null);
		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// The popup is focusable and has a white background set, so it takes key events and can be
		// dismissed by touches outside it.
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));

		viewScore = contentView.findViewById(R.id.gifts_tools_scoreView);
		View btnRecharge = contentView.findViewById(R.id.gifts_tools_rechargeBtn);
		View btnToJifen = contentView.findViewById(R.id.gifts_tools_toJifenBtn);
		// Only one of the two buttons is visible: recharge in chat mode, exchange in package mode.
		btnRecharge.setVisibility(forPackage ? View.GONE : View.VISIBLE);
		btnToJifen.setVisibility(forPackage ? View.VISIBLE : View.GONE);
		btnRecharge.setOnClickListener(v -> parent.startActivityForResult(new Intent(parent, ChargeActivity.class)
				, ActivityRequestCode.GIFTS_RECHARGE_CIONS_RESULT));
		// Action 9 asks the server to turn the whole package into balance.
		btnToJifen.setOnClickListener(v -> new GiftProcessAsyncTask().execute(9));

		giftsAdapter = new ArrayAdapter<Gift>(parent, R.layout.gifts_tools_grid_item)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup p)
			{
				// Reuses convertView when the grid passes one, so each caption and icon is set
				// again on every call.
				View v = convertView != null ? convertView : LayoutInflater.from(parent).inflate(R.layout.gifts_tools_grid_item, p, false);
				Gift g = getItem(position);
				// In package mode the caption is "x" plus the owned count, for example "x3"; in
				// chat mode it is the price.
				GiftsMeta.showGiftDrawable(parent, (ImageView) v.findViewById(R.id.gifts_tools_item_icon), g.getRes_drawable_id());
				((TextView) v.findViewById(R.id.gifts_tools_item_name)).setText(g.getGift_name());
				((TextView) v.findViewById(R.id.gifts_tools_item_desc)).setText(forPackage
						? "x" + packageMeta.getCounts().get(g.getGift_ident()) : String.valueOf(g.getPrice()));
				return v;
			}
		};
		GridView gridView = contentView.findViewById(R.id.gifts_tools_gridView);
		gridView.setAdapter(giftsAdapter);
		// Package mode sets no item listeners, so taps there do nothing.
		if(!forPackage)
		{
			// Action 8 charges the local user for this gift. The gift message goes out only after
			// the server confirms.
			gridView.setOnItemClickListener((a, v, position, id) -> new GiftProcessAsyncTask().execute(8, giftsAdapter.getItem(position)));
			gridView.setOnItemLongClickListener((a, v, position, id) -> {
				// A long press sends a request for the gift without charging anyone, then closes
				// the popup.
				MessageHelper.sendGift$For$GetMessageAsync(parent, friendUid, giftsAdapter.getItem(position).getGift_ident(), null);
				dismiss();
				return true;
			});
		}
	}

	/**
	 * 加载礼物目录（礼物包模式下再加载礼物包）和余额，并显示.
	 */
	public void loadGiftsData()
	{
		// Uses the cached catalog, or fetches it once. The package load is nested inside the
		// catalog callback so the loaded catalog gm can be used to look up owned gifts.
		new GiftsProvider.LoadGiftsMetaAsyncTask(parent).setShowProgress(false).execute(GiftsProvider.getIntance().getGiftsMeta(false), (Observer) (o, gm) -> {
			if(forPackage)
			{
				// Reuses the cached package object; the task below refreshes its counts from the
				// server on each load.
				packageMeta = GiftsProvider.getIntance().getGiftInPackageMeta(false, parent);
				new GiftsProvider.LoadGiftInPackageMetaAsyncTask(parent).setShowProgress(false).execute(packageMeta, (Observer) (o2, pm) -> {
					List<Gift> owned = new ArrayList<>();
					// Keys follow the package map's order. A gift ident the catalog lacks is
					// skipped: with counts {a:2, z:1} and a catalog holding only a, just a is
					// shown.
					for(String ident : packageMeta.getCounts().keySet())
						if(((GiftsMeta) gm).getGift(ident) != null)
							owned.add(((GiftsMeta) gm).getGift(ident));
					showGifts(owned);
				});
			}
			else
				showGifts(((GiftsMeta) gm).getGifts());
		});
		// The balance query runs separately and does not wait for the gift loads.
		new ScoreAsyncTask().execute();
	}

	private void showGifts(List<Gift> gifts)
	{
		// Clears, then adds everything, so each load replaces the grid instead of appending to it.
		giftsAdapter.clear();
		giftsAdapter.addAll(gifts);
	}

	public void forParentResume()
	{
		// While the parent is resumed, a received gift runs receivedGiftObserver, which reloads
		// the whole grid and the balance.
		MyApplication.getInstance2().getIMClientManager().getTransDataListener().setReceivedGiftObserverForGiftToolsUI(receivedGiftObserver);
	}

	public void forParentPause()
	{
		// Passing null on pause stops the reload while the popup's activity is not in front.
		MyApplication.getInstance2().getIMClientManager().getTransDataListener().setReceivedGiftObserverForGiftToolsUI(null);
	}

	/**
	 * 充值界面返回后：刷新余额.
	 */
	public void forParentAvtivityResult()
	{
		// Only the balance is reloaded; the gift grid does not depend on recharging.
		new ScoreAsyncTask().execute();
	}

	private String localUid()
	{
		return MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid();
	}

	/**
	 * 查询余额（1012-21-7）.
	 */
	private class ScoreAsyncTask extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
	{
		ScoreAsyncTask()
		{
			super(parent, false);
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			return HttpRestHelper.queryUserScoreFromServer(localUid());
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// The result is taken as the balance text and formatted into the tvBalance string.
			viewScore.setText(parent.getString(R.string.tvBalance, (String) result));
		}
	}

	/**
	 * 送礼物（execute(8, gift)）或礼物包兑换余额（execute(9)）.
	 */
	private class GiftProcessAsyncTask extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
	{
		private int action;
		private Gift gift;

		GiftProcessAsyncTask()
		{
			super(parent);
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			// The first execute argument picks the action: 8 sends a gift and needs a Gift as the
			// second argument. Any other value runs the exchange.
			action = (Integer) params[0];
			if(action == 8)
			{
				gift = (Gift) params[1];
				return HttpRestHelper.submitSendGifToFriendFromServer(localUid(), friendUid, gift.getGift_ident());
			}
			return HttpRestHelper.submitGiftToJifenFromServer(localUid());
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// The response is parsed with the parser that matches the action, so the balance field
			// is read the right way for each.
			GiftProcessResult r = action == 8 ? HttpRestHelper.parseSendGifToFriendFromServer((String) result)
					: HttpRestHelper.parseGiftToJifenFromServer((String) result);
			// Any non-zero code shows the low-balance warning and stops, so the shown balance and
			// the popup stay as they were.
			if(r.getCode() != 0)
			{
				WidgetUtils.showToast(parent, parent.getString(R.string.gift_balance_too_low), WidgetUtils.ToastType.WARN);
				return;
			}
			// A successful reply carries the new balance, so no separate balance query is needed.
			viewScore.setText(parent.getString(R.string.tvBalance, r.getScore()));
			if(action == 8)
			{
				// The gift message is sent only after the server has charged for it; then the
				// popup closes.
				MessageHelper.sendGift$For$SendMessageAsync(parent, friendUid, gift.getGift_ident(), null);
				dismiss();
			}
			else
				loadGiftsData();
		}
	}
}
