/*
 * Adapter for one emoji page grid of 28 cells: cells 0 to 26 show the page's emoji list and cell
 * 27 is the delete key. It draws one square ImageView per cell. Each cell's absolute index,
 * mStartIndex plus position, is compared with EmojiPageFragment.getDisplayCount to choose between
 * emoji, delete key and blank.
 */
package com.renvovan.rbchat.logic.chat_root.face;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.model.FaceEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情排列根据动态的大小可能会有较大的屏幕留白，我们可通过调节表情图片的内边距来大致达到一个比较平衡的显示效果
 * 每页显示28格（27个表情+删除键）
 *  */
public class EmojiGridAdapter extends BaseAdapter {

	private final Context cxt;  
	private List<FaceEntity> datas;
	/**
	 * Absolute index of this page's first entry in the full emoji list; EmojiPageFragment passes
	 * the page number times 27 as the pageIndex argument.
	 */
	private int mStartIndex;
	
	
	public EmojiGridAdapter(Context cxt, List<FaceEntity> datas, int pageIndex){
		this.cxt = cxt;
		this.datas = datas == null? new ArrayList<FaceEntity>(0) : datas;
		this.mStartIndex = pageIndex;
	}

	public void refresh(List<FaceEntity> lFaceEntities)
	{
		this.datas = lFaceEntities == null? new ArrayList<FaceEntity>(0) : lFaceEntities;
		notifyDataSetChanged();
	}
	
	@Override  
	public int getCount(){  // 每页固定28格（含删除键）
		return 28;
	}
	
	@Override  
	public Object getItem(int position){ //获取指定数据
		return datas.get(position);
	}
	
	@Override  
	public long getItemId(int position) {
		return position;
	}
	
	@Override  
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder = null;
		
		if (convertView == null){
			
			viewHolder = new ViewHolder();
			
			ImageView imageView = new ImageView(cxt);

			DisplayMetrics dm = imageView.getContext().getResources().getDisplayMetrics();
			int height = dm.heightPixels;
			int width = dm.widthPixels;  //获得手机的分辨率
			// The edge is a seventh of the screen width capped at 120 px, and padding is a sixth
			// of the edge. A 1080 px screen gives 154, capped to 120, with padding 20; a 720 px
			// screen gives 102 with padding 17.
			int edgeLength = Math.min(120, width/7); // 单元格边长最大120像素
			int uy = edgeLength / 6;
			System.out.println("表情单元格尺寸(像素), 手机屏幕="+height+"*"+width+", 单元格边长="+edgeLength+", 单元格内边距="+uy);
			imageView.setLayoutParams(new AbsListView.LayoutParams(edgeLength, edgeLength));
			imageView.setPadding(uy, uy, uy, uy);
			imageView.setBackgroundResource(R.drawable.chat_face_emoji_bg);
			convertView = imageView;
			viewHolder.image = imageView;

			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final int emojiPageSize = EmojiPageFragment.getDisplayCount();
		final int absPosition = mStartIndex + position;
		// Every branch sets the background because a recycled cell may have been the delete key,
		// whose background is cleared. Position 27 always shows the delete key; the absolute check
		// also shows it wherever the index equals the total count.
		if (position == EmojiPageFragment.ITEM_PAGE_COUNT
				|| absPosition == emojiPageSize) {
			viewHolder.image.setImageResource(R.drawable.chat_face_emoji_del_btn);
			convertView.setBackgroundDrawable(null);
		}else if(absPosition < emojiPageSize){
			viewHolder.image.setImageDrawable(datas.get(position).getImage());
			convertView.setBackgroundResource(R.drawable.chat_face_emoji_bg);
		}else{
			viewHolder.image.setImageDrawable(null);
			convertView.setBackgroundResource(R.drawable.chat_face_emoji_bg);
		}
		
		return convertView;
	}
	
	private static class ViewHolder {
		ImageView image;
	}
	
}
