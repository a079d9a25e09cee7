/*
 * Static UI helpers used across the app. They cover toasts colored by type, message and confirm
 * dialogs built with AlertDialog.Builder, and dp-to-pixel conversion. They also cover keyboard and
 * cursor control, a live character counter, layout-parameter setters, drawing a view to a bitmap,
 * and keyword highlighting. The public toastTypeSurport bit mask is the only static state and
 * decides which ToastType values get the custom colored view. RenderedSpinnerCreatorAsync fetches
 * its items in doInBackground and touches the Spinner only in onPostExecute.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.selsatec.android.NewAsyncTask;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.epc.common.dto.IdName;
import com.renvovan.rbchat.R;

import java.util.Locale;

/**
 * 界面组件工具：提示（Toast、对话框）、尺寸换算、输入框辅助等.
 */
public class WidgetUtils
{
	/**
	 * 提示的类型.
	 */
	public enum ToastType
	{
		OK,
		INFO,
		WARN,
		ERROR
	}

	/**
	 * 按类型着色显示的Toast类型（按位：第ToastType.ordinal()位为1的类型着色显示，其它类型以系统默认样式显示）.
	 */
	public static int toastTypeSurport = 0;

	public static void showToast(Context context, String text)
	{
		showToast(context, text, ToastType.INFO);
	}

	public static void showToast(Context context, String text, ToastType type)
	{
		showToast(context, text, type, Toast.LENGTH_SHORT);
	}

	public static void showToastLong(Context context, String text, ToastType type)
	{
		showToast(context, text, type, Toast.LENGTH_LONG);
	}

	private static void showToast(Context context, String text, ToastType type, int duration)
	{
		Toast toast = Toast.makeText(context, text, duration);
		// Shifting 1 left by the type's ordinal picks that type's bit, e.g. ERROR gives 1 << 3 =
		// 8.
		if((toastTypeSurport & (1 << type.ordinal())) != 0)
		{
			TextView v = new TextView(context);
			v.setText(text);
			v.setTextColor(Color.WHITE);
			// 12 dp of horizontal padding and half that vertically; at density 2.0 this is 24 px
			// by 12 px.
			int pad = dip2px(context, 12);
			v.setPadding(pad, pad / 2, pad, pad / 2);
			GradientDrawable bg = new GradientDrawable();
			bg.setCornerRadius(dip2px(context, 6));
			bg.setColor(ContextCompat.getColor(context, toastColor(type)));
			v.setBackground(bg);
			// The text is set on the new TextView because it replaces the view that makeText
			// built.
			toast.setView(v);
		}
		toast.show();
	}

	private static int toastColor(ToastType type)
	{
		switch(type)
		{
			case OK:
				return R.color.fw_toast_ok;
			case WARN:
				return R.color.fw_toast_warn;
			case ERROR:
				return R.color.fw_toast_error;
			// INFO, and any other value, uses the info color.
			default:
				return R.color.fw_toast_info;
		}
	}

	/**
	 * 以对话框显示一条信息（只有一个"确定"按钮）.
	 */
	public static void showWithDialog(Context context, String title, CharSequence message)
	{
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(R.string.general_ok, null)
			.show();
	}

	/**
	 * 确认对话框：用户点"确定"时执行onYes，点"取消"时执行onNo（可为null）.
	 */
	public static void areYouSure(Context context, String message, String title, Action onYes, Action onNo)
	{
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(R.string.general_ok, (dialog, which) -> {
				// Each callback receives the dialog as its argument; a null callback leaves the
				// button only closing the dialog.
				if(onYes != null)
					onYes.actionPerformed(dialog);
			})
			.setNegativeButton(R.string.general_cancel, (dialog, which) -> {
				if(onNo != null)
					onNo.actionPerformed(dialog);
			})
			.show();
	}

	/**
	 * dp转成像素.
	 */
	public static int dip2px(Context context, float dp)
	{
		// Adding 0.5 before truncating rounds to the nearest pixel; e.g. 5 dp at density 1.5 is
		// 7.5 + 0.5 = 8 px.
		return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 隐藏输入法.
	 */
	public static void hideInputMethod(Context context, View view)
	{
		// Without a view there is no window token to hide the keyboard from.
		if(view == null)
			return;
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 把光标移到文本末尾.
	 *
	 * @param requestFocus true表示同时让输入框获得焦点
	 */
	public static void setCursorToEnd(EditText editText, boolean requestFocus)
	{
		if(requestFocus)
			editText.requestFocus();
		editText.setSelection(editText.getText().length());
	}

	/**
	 * 在counterView中实时显示输入框的字数（输入框设有最大长度时显示为"字数/最大长度"）.
	 */
	public static void setTextLengthCounter(final EditText editText, final TextView counterView)
	{
		// -1 means no length limit was found; if several LengthFilters are set, the last one wins.
		int max = -1;
		for(InputFilter f : editText.getFilters())
		{
			if(f instanceof InputFilter.LengthFilter)
				max = ((InputFilter.LengthFilter)f).getMax();
		}
		final int maxLength = max;
		TextWatcher watcher = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// e.g. 7 characters with a limit of 140 shows "7/140"; with no limit it shows just
				// "7".
				counterView.setText(maxLength > 0 ? s.length() + "/" + maxLength : String.valueOf(s.length()));
			}
		};
		editText.addTextChangedListener(watcher);
		// Run once by hand so the counter shows the current text before the first edit.
		watcher.afterTextChanged(editText.getText());
	}

	/**
	 * 在文本左边显示图标.
	 */
	public static void setDrawLeft(Context context, int drawableResId, TextView textView)
	{
		Drawable d = ContextCompat.getDrawable(context, drawableResId);
		textView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
	}

	public static void setWidth(View view, int width)
	{
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// The view must already have layout params; they are changed in place and set again so the
		// view is laid out anew.
		lp.width = width;
		view.setLayoutParams(lp);
	}

	public static void setHeight(View view, int height)
	{
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.height = height;
		view.setLayoutParams(lp);
	}

	/**
	 * 设置外边距（像素）.
	 */
	public static void setMargins(View view, int left, int top, int right, int bottom)
	{
		// Views whose params have no margins are left unchanged.
		if(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
		{
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
			lp.setMargins(left, top, right, bottom);
			view.setLayoutParams(lp);
		}
	}

	/**
	 * 把组件（已完成布局）画成图片.
	 */
	public static Bitmap generateBitmap(View view)
	{
		// Each side is at least 1 px because createBitmap rejects a zero size, which a view that
		// hasn't been laid out reports.
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// Painting white first makes transparent parts of the view come out white in the bitmap.
		canvas.drawColor(Color.WHITE);
		view.draw(canvas);
		return bmp;
	}

	/**
	 * 让一条消息的列表项背景闪烁一次，使用户注意到它.
	 *
	 * @param message 该列表项的消息（由调用者在闪烁后清除其高亮标记）
	 * @param itemView 该消息的列表项
	 */
	public static void highlightOnceMessageItem(Object message, final View itemView)
	{
		final int color = ContextCompat.getColor(itemView.getContext(), R.color.fw_highlight);
		itemView.setBackgroundColor(color);
		// After 1500 ms the background is set to transparent, whatever it was before the
		// highlight.
		itemView.postDelayed(() -> itemView.setBackgroundColor(Color.TRANSPARENT), 1500);
	}

	/**
	 * 把文本中出现的关键字（不分大小写）着色.
	 */
	public static SpannableStringBuilder coloredStringForSearch(Context context, String text, String keyword, int colorResId)
	{
		SpannableStringBuilder ssb = new SpannableStringBuilder(text == null ? "" : text);
		if(text == null || keyword == null || keyword.isEmpty())
			return ssb;
		int color = ContextCompat.getColor(context, colorResId);
		// Both strings are lowercased with Locale.ROOT so matching ignores case the same way on
		// every device; match positions in lower are used as span bounds on the original text.
		String lower = text.toLowerCase(Locale.ROOT);
		String kl = keyword.toLowerCase(Locale.ROOT);
		int from = 0, at;
		while((at = lower.indexOf(kl, from)) >= 0)
		{
			ssb.setSpan(new ForegroundColorSpan(color), at, at + kl.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Search resumes after the match, so matches don't overlap; e.g. "aaa" with keyword
			// "aa" colors only characters 0 to 2.
			from = at + kl.length();
		}
		return ssb;
	}

	/**
	 * 异步取得数据字典（{@link #fetchDataRender()}在后台线程中执行）后填充到界面中指定id的Spinner.
	 */
	public abstract static class RenderedSpinnerCreatorAsync extends NewAsyncTask<Object, Integer, DataRender>
	{
		private final Activity activity;
		private final int spinnerId;

		public RenderedSpinnerCreatorAsync(Activity activity, int spinnerId)
		{
			this.activity = activity;
			this.spinnerId = spinnerId;
		}

		/**
		 * 取得Spinner要显示的数据字典（后台线程中执行）.
		 */
		protected abstract DataRender fetchDataRender();

		@Override
		protected DataRender doInBackground(Object... params)
		{
			return fetchDataRender();
		}

		@Override
		protected void onPostExecute(DataRender render)
		{
			Spinner spinner = activity.findViewById(spinnerId);
			// If the activity's layout has no such Spinner or the fetch returned null, the Spinner
			// is left unchanged.
			if(spinner == null || render == null)
				return;
			// ArrayAdapter shows each IdName through toString, which is its name.
			ArrayAdapter<IdName> adapter = new ArrayAdapter<IdName>(activity, android.R.layout.simple_spinner_item, render.getItems());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		}
	}
}
