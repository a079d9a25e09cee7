/*
 * Builds the paged emoji keyboard. initData loads all face entries into the static datas list and
 * pads it to a multiple of 27. initWidget slices that list into pages of 27, gives each page a
 * 7-column GridView with an EmojiGridAdapter and a dot indicator, and places the grids in a
 * ViewPager. initWidget reads datas, so it relies on initData having run first. Taps on a cell
 * reach the FaceOnOperationListener set from FaceBoardView, either as a selected emoji or as a
 * backspace.
 */
package com.renvovan.rbchat.logic.chat_root.face;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selsatec.android.widget.AFragment;
import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.model.FaceEntity;

import java.util.List;

/**
 * 显示一个表情页面的fragment. <br>
 * 
 * 根据动态的布局实时大小，可能会有较大的屏幕留白，我们可通过调节表情图片的内边距来大致达到一个比较平衡的显示效果
 */
public class EmojiPageFragment extends AFragment
{
	/**
	 * 27 emoji plus a delete key fill the 4 x 7 = 28 cells of one page, matching
	 * EmojiGridAdapter's fixed count of 28.
	 */
	public final static int ITEM_PAGE_COUNT = 27;   //每页的表情数（不含删除键）
	public final static int EMOJI_ROWS = 4;
	public final static int EMOJI_COLUMNS = 7;

	private ViewPager mPagerFace;
	private GridView[] allPageViews;
	private RadioButton[] pointViews;
	private LinearLayout pagePointLayout;//存放页码指示点
	private FaceBoardView.FaceOnOperationListener listener;
	/**
	 * Static, so every instance of this fragment shares it and getDisplayCount reads it; after
	 * initData it also holds the padded entries.
	 */
	private static List<FaceEntity> datas;
	private Activity aty;

	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		aty = this.getActivity();
		return inflater.inflate(R.layout.chatting_face_emojipage_fragment, null);
	}

	@Override
	protected void initData()
	{
		super.initData();
		
		// 得到所有表情图标数据
		datas = MyApplication.getInstance2().getIMClientManager().getFaceDataProvider().getFaceDatas();
		addEmptyDatas();
	}

	@Override
	protected void initWidget(View view)
	{
		super.initWidget(view);

		mPagerFace = ((ViewPager)view.findViewById(R.id.frag_pager_face));
		pagePointLayout = (LinearLayout) view.findViewById(R.id.frag_point);
		
		//初始化表情页面
		//计算表情单元格的边长以及表情页面的高度，以实现表情页面高度的自适应。
		DisplayMetrics dm = view.getContext().getResources().getDisplayMetrics();
		int height = dm.heightPixels;
		int width = dm.widthPixels;  //获得手机的分辨率
		int edgeLength = Math.min(120, width/EMOJI_COLUMNS); // 单元格边长最大120像素
		// Four rows of cells plus 15 px for the top padding set below: a 120 px cell gives 4 x 120
		// + 15 = 495 px.
		int uHeight = edgeLength* EMOJI_ROWS + 15;
		
    	System.out.println("表情页面尺寸(像素), 手机屏幕="+height+"*"+width+", 表情页面高度="+uHeight);
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, uHeight);
    	mPagerFace.setLayoutParams(lp);
    	mPagerFace.setPadding(0, 15, 0, 0);
        
		// Ceiling division: 100 entries would give 3 + 1 = 4 pages. After padding the size is
		// already a multiple of 27, so the remainder term adds nothing.
		int foot = datas.size() / ITEM_PAGE_COUNT
				+ (datas.size() % ITEM_PAGE_COUNT == 0 ? 0 : 1);
		allPageViews = new GridView[foot];//向上取整
		pointViews = new RadioButton[foot];
		for (int index = 0; index < foot; index++){
			int startIndex  = index * ITEM_PAGE_COUNT;
			int endIndex = startIndex + ITEM_PAGE_COUNT;

			if(endIndex > datas.size())
				endIndex = datas.size();
			
			final List<FaceEntity> itemDatas = datas.subList(startIndex, endIndex);
			
			GridView ee = new GridView(aty);
			ee.setTag(index);
			// startIndex is passed rather than the page number so the adapter can compare absolute
			// indexes with getDisplayCount.
			final EmojiGridAdapter adapter = new EmojiGridAdapter(ee.getContext(), itemDatas, startIndex);

			ee.setNumColumns(EMOJI_COLUMNS);

			ee.setHorizontalSpacing(1);
			ee.setVerticalSpacing(1);
			ee.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			ee.setCacheColorHint(0);
			ee.setPadding(2, 0, 2, 0);
			ee.setBackgroundResource(android.R.color.transparent);
			ee.setSelector(android.R.color.transparent);
			ee.setVerticalScrollBarEnabled(false);
			ee.setGravity(Gravity.CENTER);
			ee.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			ee.setAdapter(adapter);
			
			ee.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position,
										long id) {
						// The grid's tag holds its page number, set above, so the same listener
						// code serves every page. Example: page 2, position 5 gives real position
						// 59.
						final int page = (Integer) adapter.getTag();
						final int realPosition = page * ITEM_PAGE_COUNT + position;
						final int emojiPageSize = getDisplayCount();
						// Position 27 is the delete cell, and any other cell whose real position
						// lies inside the list is an emoji. Padded blanks have an empty
						// description and are ignored, so tapping them does nothing.
						if (position != ITEM_PAGE_COUNT
								&& realPosition < emojiPageSize) {
							
							FaceEntity itemData = itemDatas.get(position);
							if(!TextUtils.isEmpty(itemData.getDesc()) && listener != null){
								listener.selectedIEmoji(itemData);
							}
						}else if(listener != null){
							listener.selectedBackSpaceInIEmoji();
						}
				}
			});
			
			allPageViews[index] = ee;//存放GridView视图到集合中
			// 创建一个RadioButton（点状按钮）
			RadioButton pointRadio = new RadioButton(aty);
			// 设置RadioButton的背景图片
			pointRadio
					.setBackgroundResource(R.drawable.selector_chat_face_pager_indicator);
			// 点状按钮的尺寸为5dp x 5dp
			RadioGroup.LayoutParams ll = new RadioGroup.LayoutParams(WidgetUtils.dip2px(aty, 5), WidgetUtils.dip2px(aty, 5));
			// Dots are 5 dp squares with a 6 dp gap before every dot except the first, and the
			// first starts checked to match page 0.
			if (index != 0)
				//给点状按钮之间添加一些距离
				ll.leftMargin = WidgetUtils.dip2px(aty, 6);
			// 将点状按钮添加到指示点布局中
			pagePointLayout.addView(pointRadio, ll);
			// 如果这个点状按钮是第一个的话，就让它一开始就是选中状态
			if (index == 0)
				pointRadio.setChecked(true);
			// 再将其存入指示点数组中
			pointViews[index] = pointRadio;
		}
		
		// 添加适配器
		FacePagerAdapter pagerAdapter = new FacePagerAdapter(allPageViews);
		mPagerFace.setAdapter(pagerAdapter);
		
		// 设置监听器
		mPagerFace.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
									   int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// The dots array is indexed like the pages, so the selected page number picks its
				// dot directly.
				pointViews[position].setChecked(true);
			}});
	}
	
	public void setOnOperationListener(FaceBoardView.FaceOnOperationListener listener) {
		this.listener = listener;
	}
	
	/**
	 * 获取当前表情数据的总数（含补位的空表情）.
	 */
	public static int getDisplayCount(){
		return datas.size();
	}

	/**************************************************************************************************************/
	
	/**
	 * 表情页面适配器. 
	 * 
	 * */
    public static class FacePagerAdapter extends PagerAdapter  
    {  
      
        private final GridView []gridViewList;  
  
        public FacePagerAdapter(GridView []gridViewList)  
        {  
            // All page views are built up front and kept for the adapter's lifetime; the pager
            // only attaches and detaches them.
            this.gridViewList = gridViewList;  
  
        }  
  
  
        @Override  
        public int getCount()  
        {  
            return gridViewList.length;  
        }  
  
        @Override  
        public boolean isViewFromObject(View view, Object object)  
        {  
            // instantiateItem returns the view itself as the page key, so identity comparison is
            // enough here.
            return view == object;  
        }  
  
        @Override  
        public int getItemPosition(Object object)  
        {  
            return super.getItemPosition(object);  
        }  
  
        @Override  
        public void destroyItem(View container, int position, Object object)  
        {  
            ((ViewPager)container).removeView(gridViewList[position]);   
        }  
  
        @Override  
        public Object instantiateItem(View container, int position)  
        {  
            ((ViewPager)container).addView(gridViewList[position]);  
            return gridViewList[position];  
        }  
    }  
    
    /**
     * 用空表情数据填满最后一页（每页固定27个表情，
     * 所以只要将最后一页不足27个表情的补满即可）。
     */
    private static void addEmptyDatas()
    {
    	if(EmojiPageFragment.datas.size() % ITEM_PAGE_COUNT != 0 ){
    		
    		// Computes 27 minus the last page's remainder: 100 entries leave 100 - 81 = 19, so 8
    		// blanks are added, giving 108. The outer check skips any size already divisible by
    		// 27, an empty list included.
    		int needAddEmptys = ITEM_PAGE_COUNT - (EmojiPageFragment.datas.size() - EmojiPageFragment.datas.size()/ITEM_PAGE_COUNT*ITEM_PAGE_COUNT);
    		
    		for(int addIndex = 0; addIndex < needAddEmptys; addIndex ++){
    			EmojiPageFragment.datas.add(new FaceEntity("", "", null));
    		}
    	}
    }
}
