/*
 * Turns message text into a SpannableString in which emoji markers of the form [/word] are drawn
 * as images. replaceEmoticons first swaps the mention-all and group-notice markers for localized
 * strings through replaceAllAndAnnText, then scans the result for [/word] tokens. Each token is
 * looked up by exact description in the face data list and, when found, covered by an ImageSpan of
 * a fresh, sized Drawable. Tokens without a matching entry stay as plain text.
 */
package com.renvovan.rbchat.logic.chat_root.face;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.model.FaceEntity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情相关的工具类。
 *
 * <p>该类提供了将表情描述文本转为SpannableString的静态方法。
 */
public class EmojiUtil
{
	// 匹配出来的表情符是形如： [/xxx]
	private static Pattern eMojiPattern = Pattern.compile("\\[/\\w+\\]");

	/**
	 * 获得表情描述（sem格式）对应的表情动画显示的Drawable。
	 * 
	 * @param context
	 * @param eMoji
	 * @param width 要显示的具体Drawable的宽度
	 * @param height 要显示的具体Drawable的高度
	 * @return 找不到对应表情时返回null
	 * @see #getIEmojiDrawableByDesc(String)
	 */
	public static Drawable getEmojiDrawableByDesc(Context context, String eMoji, int width, int height)
	{
		// Copying through ConstantState gives each span its own Drawable, so setting bounds here
		// leaves the image held by the face entry unchanged. A drawable without a constant state
		// yields null, and the caller skips it.
		Drawable drawble = getIEmojiDrawableByDesc(eMoji);
		
		Drawable eMojiDrawable = null;
		if (drawble != null)
		{
			Drawable.ConstantState constantState = drawble.getConstantState();
			if (constantState != null)
				eMojiDrawable = constantState.newDrawable();

			if(eMojiDrawable != null)
				eMojiDrawable.setBounds(0, 0, (int) (width), (int) (height));
		}
		return eMojiDrawable;
	}

	/**
	 * 获得表情描述（sem格式）对应的表情动画显示的Drawable。
	 * 
	 * @param desc
	 * @return 找不到对应表情时返回null
	 */
	private static Drawable getIEmojiDrawableByDesc(String desc)
	{
		if(TextUtils.isEmpty(desc))
			return null;

		FaceEntity FaceEntity = getIEmojiByDesc(desc);
		return FaceEntity == null ? null : FaceEntity.getImage();
	}

	/**
	 * 获得给出的<code>desc</code>值对应的emoji信息。
	 * 
	 * @param desc 即相应表情设计时的“描叙信息”值
	 * @return 找不到对应表情时返回null
	 */
	public static FaceEntity getIEmojiByDesc(String desc)
	{
		if(TextUtils.isEmpty(desc))
			return null;
		
		// A linear scan over all entries on each call; the first entry whose description equals
		// desc wins.
		for (FaceEntity faceEntity : MyApplication.getInstance2().getIMClientManager().getFaceDataProvider().getFaceDatas())
		{
			if (desc.equals(faceEntity.getDesc()))
				return faceEntity;
		}
		return null;
	}

	/**
	 * 将给入的<code>字符串</code>中的sem格式的表情描述文字替换为表情符号
	 * <b>另外</b>：该函数也同时会替换@所有人、【群公告】文字
	 *
	 * @param context
	 * @param str
	 * @return
	 */
	public static SpannableString replaceEmoticons(Context context, String str, int width_emoji, int heigth_emoji, int ImageSpan_ALIGN)
	{
		str = TextUtils.isEmpty(str)?"":str;// 预防消息为空
		
		// 转换完成后的字符串
		str = replaceAllAndAnnText(context, str); // 增加@所有人的" @所有人 " -> " @XXX "的格式转换
		SpannableString spanS = new SpannableString(str);
		
		Drawable eMojiDrawable = null;
		Matcher matcher = eMojiPattern.matcher(str);
		while (matcher.find())
		{
			// 获取该匹配字符串的开始索引
			int start = matcher.start();
			// 获取该匹配字符串的结束索引
			int end = matcher.end();
			// The whole match, brackets included, is the description: in hi[/smile] it spans 2 to
			// 10 and desc is [/smile].
			String desc = str.substring(start, end);
			
			eMojiDrawable = getEmojiDrawableByDesc(context, desc, width_emoji, heigth_emoji);

			// 如果存在相应的emoji图标的话
			if (eMojiDrawable != null)
			{
				ImageSpan imageSpan = new ImageSpan(eMojiDrawable, ImageSpan_ALIGN);
				spanS.setSpan(imageSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spanS;
	}

	/**
	 * 增加@所有人的" @所有人 " -> " @XXX "的格式转换
	 *
	 * @param context
	 * @param msgText
	 * @return
	 */
	public static String replaceAllAndAnnText(Context context, String msgText)
	{
		msgText = TextUtils.isEmpty(msgText)?"":msgText;// 预防消息为空
				Pattern p = Pattern.compile("(@所有人|【群公告】)", Pattern.CASE_INSENSITIVE);

				if (!msgText.isEmpty())
				{
					Matcher m = p.matcher(msgText);
					StringBuffer sb = new StringBuffer();
					while (m.find())
					{
						String result = m.group();
						String replacement = "";
						if (result.equals("@所有人"))
							replacement = "@" + context.getString(R.string.target_choose_activity_at_all);
						else if (result.equals("【群公告】")|| result.equals("【本群公告】"))
							replacement = "【" + context.getString(R.string.team_notice) + "】";
						// quoteReplacement keeps any $ or backslash in the localized string
						// literal, which appendReplacement would otherwise treat as group
						// references or escapes.
						m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
					}
					m.appendTail(sb);

					msgText = sb.toString();
				}

		return msgText;

	}
}
