/*
 * Builds the emoji list once from two parallel resource arrays: descriptions, and drawables in the
 * same order.
 */
package com.renvovan.rbchat.cache;

import android.content.Context;
import android.content.res.TypedArray;

import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.model.FaceEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天界面表情面板的表情数据（来自App资源：各表情的描述文字及其图片）.
 */
public class FaceDataProvider
{
	private final List<FaceEntity> faceDatas = new ArrayList<FaceEntity>();

	public FaceDataProvider(Context context)
	{
		String[] descs = context.getResources().getStringArray(R.array.chat_face_descs);
		TypedArray images = context.getResources().obtainTypedArray(R.array.chat_face_images);
		// The loop runs over the descriptions, so the image array must have at least as many
		// entries, in matching order.
		for(int i = 0; i < descs.length; i++)
		{
			int resId = images.getResourceId(i, 0);
			// Each drawable's resource entry name is stored as the emoji's identifier.
			faceDatas.add(new FaceEntity(context.getResources().getResourceEntryName(resId), descs[i], context.getResources().getDrawable(resId)));
		}
		// A TypedArray must be recycled once it has been read.
		images.recycle();
	}

	/**
	 * @return 表情列表（可被调用者改动的同一个列表）
	 */
	public List<FaceEntity> getFaceDatas()
	{
		return faceDatas;
	}
}
