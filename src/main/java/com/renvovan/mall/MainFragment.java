/*
 * Builds a mall home screen that shows a picture carousel with indicator dots above a list of
 * goods, and in the background re-sends records cached in a local database to the server.
 * initViews inflates the layout and creates two helpers. ScoreOperationWrapper starts a timer that
 * submits every cached row and deletes the rows the server accepts. ShopOperationWrapper binds
 * views, listeners and adapters, draws the goods the provider already holds and then refreshes
 * them asynchronously; both the carousel features and the list items come from the goods
 * provider's roster data. onDestroyView cancels the timer and drops both helpers, so they live
 * only as long as the fragment's view.
 */
package com.renvovan.mall;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.android.widget.BaseFragment;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.mall.logic.score.DBAdapter;
import com.renvovan.mall.logic.shop.GoodsProvider;
import com.renvovan.mall.logic.shop.IndicationDotList;
import com.renvovan.mall.score.dto.TokenRechangeHistory;
import com.renvovan.mall.shop.dto.Device;
import com.renvovan.mall.shop.dto.Feature;
import com.renvovan.mall.shop.dto.SO;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**  
 * 商城首页的fragment实现。
 */
@Deprecated
public class MainFragment extends BaseFragment
{
	private static final String TAG = MainFragment.class.getSimpleName();

	/**
	 * Owns the background submission timer; it is created with the view and cancelled in
	 * onDestroyView.
	 */
	private ScoreOperationWrapper scoreOperationWrapper = null;
	private ShopOperationWrapper shopOperationWrapper = null;
	@Override
	public void onDestroyView()
	{
		// Cancelling the Timer discards its scheduled passes, though a pass that is already
		// running is allowed to finish; the null check covers a view destroyed before initViews
		// ran.
		if(this.scoreOperationWrapper != null)
			this.scoreOperationWrapper.task.cancel();
		this.scoreOperationWrapper = null;
		this.shopOperationWrapper = null;
		super.onDestroyView();
	}
	
	@Override
	protected View initViews(LayoutInflater inflater, ViewGroup container)
	{
		// Inflated with attachToRoot false, so the returned view is not added to container here.
		View v = inflater.inflate(R.layout.common_mall_main_fragment, container, false);

		// The timer starts as soon as the wrapper is constructed, so each new view schedules a new
		// submission loop.
		this.scoreOperationWrapper = new ScoreOperationWrapper();
		// Passes the inflated root because every view lookup in the shop helper goes through it.
		this.shopOperationWrapper = new ShopOperationWrapper(v);

		return v;
	}
	
	
	/******************************************************************************/
	
	private class ScoreOperationWrapper
	{
		// ========================变、常量声明区 begin==========================
		
		private Button btnGoToChongZhi = null;
		/**
		 * One timer thread per wrapper; this same instance is cancelled from onDestroyView.
		 */
		private Timer task = null;
		// 正在提交（还没有返回）的数据的key_id，定时器不再重复提交它们
		private final Set<String> submitting = Collections.synchronizedSet(new HashSet<>());
		
		// ========================变、常量声明区 end==========================
	
		//构造方法中启动定时器，定时将本地缓存的数据提交到服务端
	    public ScoreOperationWrapper()
	    {
            task = new Timer();
            // The first pass runs 5 seconds after construction and then about every 30 seconds, on
            // the timer's own thread rather than the UI thread.
            task.schedule(new TimerTask() {
                @Override
                public void run(){
                    // Each pass opens its own database connection, and the finally block closes it
                    // even when reading fails.
                    DBAdapter mDBAdapter = new DBAdapter(MyApplication.getInstance2());
                    mDBAdapter.open();
                    Cursor cursor = null;
                    try {
                        // Reads every cached row; each row carries a key_id, JSON text in content,
                        // and the name of the class to rebuild in cls_name.
                        cursor = mDBAdapter.getAll();
                        // moveToFirst, together with a loop bounded by getCount and moveToNext,
                        // visits each row once; an empty table gives a count of zero and sends
                        // nothing.
                        cursor.moveToFirst();
                        for (int i = 0; i < cursor.getCount(); i++) {
                            //如果网络请求返回成功则删除
                            CommonDataAsync asyncTask = new CommonDataAsync(getActivity()) {
                                @Override
                                protected DataFromClient forDoInBackground(String content, String clsName) {
                                    // Chooses the request from the stored class name: a
                                    // TokenRechangeHistory row and an SO row are each rebuilt from
                                    // JSON and wrapped with their own processor and action ids,
                                    // while any other class name yields null.
                                    if(clsName.equals(TokenRechangeHistory.class.getCanonicalName())){
                                        TokenRechangeHistory h = JSON.parseObject(content, TokenRechangeHistory.class);
                                        return DataFromClient.n().setProcessorId(8001).setJobDispatchId(1).setActionId(0).setNewData(h);
                                    }else if(clsName.equals(SO.class.getCanonicalName())){
                                        SO s = JSON.parseObject(content, SO.class);
                                        return DataFromClient.n().setProcessorId(8002).setJobDispatchId(1).setActionId(1).setNewData(s);
                                    }
                                    return null;
                                }

                                @Override
                                protected void forOnPostExecute(DataFromServer getData, String mKye_Id) {
                                    Log.v("TAG","定时器服务端返回数据:");
                                    // A row is deleted only when the server reports success; a
                                    // failed or missing reply leaves it cached for a later pass.
                                    if(getData != null && getData.isSuccess()) {
                                        // Uses its own connection rather than the pass's
                                        // connection, which the finally block may already have
                                        // closed by the time this callback runs.
                                        DBAdapter mDBAdapter = new DBAdapter(MyApplication.getInstance2());
                                        mDBAdapter.open();
                                        System.out.println("=======打开");
                                        mDBAdapter.delete(mKye_Id);
                                        // The remaining count is read only for the console output.
                                        Cursor remain = mDBAdapter.getAll();
                                        System.out.println("======剩余 count : "+remain.getCount());
                                        remain.close();
                                        mDBAdapter.close();
                                        System.out.println("=======关闭");
                                    }
                                    // Releases the key on success and failure alike, so a failed
                                    // row becomes eligible again on the next pass.
                                    submitting.remove(mKye_Id);
                                }
                            };
                            // Set.add returns false while the same key_id is still in flight, so a
                            // slow request is not sent twice. For example, a request started at 5
                            // seconds that takes 45 seconds is skipped by the pass at 35 seconds.
                            // The three strings go to the task as key_id, content and cls_name, in
                            // that order.
                            if(submitting.add(cursor.getString(cursor.getColumnIndex("key_id"))))
                                asyncTask.execute(new String[]{cursor.getString(cursor.getColumnIndex("key_id")), cursor.getString(cursor.getColumnIndex("content")), cursor.getString(cursor.getColumnIndex("cls_name"))});
                            cursor.moveToNext();
                        }
                    }catch(Exception e){
                        // Any exception in a pass is logged and swallowed, so run returns normally
                        // and the timer goes on to the next pass.
                        Log.w(TAG, e);
                    }finally{
                        if(cursor != null) cursor.close();
                        mDBAdapter.close();
                    }
                }
	    	},5000, 30000);
	    }
	}
	
	/**
	 * Owns the list and carousel views of the screen. Its constructor must run initViews,
	 * initListeners and initDatas in that order, because each step uses the fields the step before
	 * it set.
	 */
	private class ShopOperationWrapper
	{
		/*
		 * 界面元素区
		 */
		private LinearLayout layoutInfiniteProgessBar = null;
		/**
		 * Declared as a ListView despite its name; refreshDatasToUI later resizes its height to
		 * fit all rows.
		 */
		private ListView gridview = null;
		
		/*
		 * 数据区
		 */
		private ArrayList<Device> staticListData = null;// 本地 staticListData 来源于 MallGlobal.getRobotimeMall().getGoodsProvider().getRosterData()
		//为UI创建的专用数据对象（已经进行了过滤和其它整理工作）
		private ArrayList<Feature> features = null;
		
		/*
		 * UI区
		 */
		private Gallery galeryPics = null;
		private IndicationDotList mDotList = null;
		private PicsGalleryAdapter galleryAdapter = null;
		
		private DefaultListAdapter listAdapter = null;
		
		/*
		 * 其它实例区
		 */
		private View parentView = null;
		
		// 构造方法（中包含界面数据的初始化和刷新工作）
		public ShopOperationWrapper(View rootView)
		{
			this.parentView = rootView;
			//界面初始化
			initViews();
			//界面监听初始化
			initListeners();
			//初始化和刷新要显示的数据
			initDatas();
		}
		
		private void initViews()
		{
			this.layoutInfiniteProgessBar = (LinearLayout) parentView.findViewById(R.id.common_mall_main_layout_entrance_device_goodslist_infinite_progress_ll);
			
			//设备列表UI初始化
			this.gridview = (ListView) parentView.findViewById(R.id.common_mall_main_layout_entrance_device_devicesGridView);
			// Loaded once from the goods provider and then kept. It must be set before the adapter
			// below is built, because the adapter's createListData returns this field; getFeatures
			// reads it too.
			if(staticListData == null)
				staticListData = MallGlobal.getMallProviderInstance(getContext()).getRobotimeMall().getGoodsProvider().getRosterData();
			listAdapter = new DefaultListAdapter(getActivity());
			this.gridview.setAdapter(listAdapter);
			
			//品牌图片广告位UI初始化
			this.galeryPics = (Gallery) parentView.findViewById(R.id.common_mall_main_layout_entrance_header_picsGalery);
			// The carousel's items are Feature objects taken from the devices and filled in by
			// refreshDatasToUI.
			galleryAdapter = new PicsGalleryAdapter(getActivity());
			this.galeryPics.setAdapter(galleryAdapter);
			//品牌图片广告位小点UI初始化
			this.mDotList = (IndicationDotList) parentView.findViewById(R.id.common_mall_main_layout_entrance_header_index_indication);
		}
		
		private void initListeners()
		{
			//设备列表item条目点击事件
			this.gridview.setOnItemClickListener(new DefaultItemClickListener());
			
			//品牌图片广告位滑动事件监听
			this.galeryPics.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				public void onItemSelected(AdapterView<?> parent, View view,
										   int position, long id)
				{
					// Keeps the indicator dot in step with the carousel, using the same index as
					// the selected picture.
					mDotList.setIndex(position);
				}
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			
			//品牌图片广告位单击事件监听
			this.galeryPics.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position,
										long id)
				{
				}
			});
		}
		
		/** 先用缓存数据刷新界面，再异步查询最新的商品列表。 */
		private void initDatas()
		{
			// Logs whether the goods provider reports that it has already been initialised.
			Log.d("XXXXXXXXXXXXXX", "initDatas,isHasInit?"+MallGlobal.getMallProviderInstance(getContext()).getRobotimeMall().getGoodsProvider().isHasInit());
			
			// Draws whatever the provider already holds before the network refresh, so the screen
			// is not empty while loading.
			refreshDatasToUI();
			
			//查询当前可用的商品列表
			new GoodsProvider.DataRefreshAsyncTask(getActivity(), MallGlobal.getMallProviderInstance(getContext()).getRobotimeMall().getGoodsProvider())
				{
					// The task's hooks show the infinite progress bar around the query and redraw
					// the UI when loading succeeds.
					@Override
					protected void _showProgessBar()
					{
						showProgessBar();
					}

					@Override
					protected void _hideProgessBar()
					{
						hideProgessBar();
					}
					
					@Override
					protected void _dataLoadSucess()
					{
						refreshDatasToUI();
					}
				}.execute();
		}
		
		private void showProgessBar()
		{
			this.layoutInfiniteProgessBar.setVisibility(View.VISIBLE);
		}
		
		private void hideProgessBar()
		{
			// GONE rather than INVISIBLE, so the hidden bar takes no layout space.
			this.layoutInfiniteProgessBar.setVisibility(View.GONE);
		}
		
		private void refreshDatasToUI()
		{
			/** 设备列表初始化 begin.............................................. */
			listAdapter.setListData(MallGlobal.getMallProviderInstance(getContext()).getRobotimeMall().getGoodsProvider().getRosterData());
			/** 设备列表初始化end.................................................................................. */
			
			/** 品牌图片展示初始化 begin........................................................................ */
			this.features = getFeatures();
			
			// The carousel features come from staticListData, the list captured in initViews, not
			// from the roster read just above.
			this.galleryAdapter.setListData(this.features);
			
			// The dot count equals the feature count, so a device without a feature adds neither a
			// picture nor a dot.
			this.mDotList.setCount(this.features.size());
			
			// Both adapters are notified only after both data sets and the dot count are in place.
			this.listAdapter.notifyDataSetChanged();
			this.galleryAdapter.notifyDataSetChanged();
			
			//改变布局尺寸（使之大小适配于其显示内容的所有item）
			Utility.setListViewHeightBasedOnChildren(this.gridview);
			/** 品牌图片展示初始化end........................................................................... */
		}
		
		private ArrayList<Feature> getFeatures()
		{
			ArrayList<Feature> f = new ArrayList<Feature>();

			// Keeps only devices whose feature is non-null, in roster order. With three devices
			// where only the second lacks a feature, the result holds the first and third
			// features; an empty roster gives an empty list.
			for(Device s : staticListData)
			{
				if(s.getFeature() != null)
					f.add(s.getFeature());
			}
			
			return f;
		}
		
		/** 专供Gallery使用的adapter */
		private class PicsGalleryAdapter extends AListAdapter2<Feature>
		{
			/**
			 * The loader caches pictures in the directory the mall reports, which the base
			 * MallGlobal leaves null unless a subclass overrides it.
			 */
			private AsyncBitmapLoader asyncLoader = null;
			private int selectedListViewIndex = -1;
			
			public PicsGalleryAdapter(Activity c)
			{
				super(c, R.layout.common_mall_main_fragment_pic_item);
				this.asyncLoader = new AsyncBitmapLoader(MallGlobal.getMallProviderInstance(c).getRobotimeMall().getGoodPicsCachedDirPath());
			}

			public View getView(final int position, View convertView, ViewGroup parent)
			{
				View convertViewCopy = convertView;
				// A null convertView means no recycled view exists, so a new item view is
				// inflated; otherwise the recycled view is refilled.
				boolean isInitViews = convertViewCopy == null;
				try
				{
					final Feature objs = listData.get(position);
					if(isInitViews)
						convertViewCopy = layoutInflater.inflate(itemResId, null);
					
					final ImageView picImageView = ((ImageView) convertViewCopy.findViewById(R.id.common_mall_main_layout_entrance_pic_item_imageView));
					// The picture address is the mall's picture root followed by the feature's
					// pic_path. The loader returns a bitmap at once when it already has one;
					// otherwise the callback later sets the image and notifies the adapter so the
					// carousel redraws.
					Bitmap loadedBitmap = this.asyncLoader.loadBitmap(picImageView, MallGlobal.getMallProviderInstance(getContext()).getRobotimeMall().GOODS_PIC_HTTP_ROOT_URL() + objs.getPic_path(), new AsyncBitmapLoader.ImageCallBack(){
						public void imageLoad(ImageView imageView, Bitmap bitmap)
						{
							imageView.setImageBitmap(bitmap);
							PicsGalleryAdapter.this.notifyDataSetChanged();
						}
					});
					// Until the picture arrives the default picture is shown, so a recycled view
					// does not keep showing an earlier picture.
					if(loadedBitmap == null)
						picImageView.setImageResource(R.drawable.common_mall_default_pic);
					else
						picImageView.setImageBitmap(loadedBitmap);
				}
				// 商品图片加载可能发生内存不足
				catch(OutOfMemoryError e) 
				{
					// Running out of memory while showing a picture is caught here and reported in
					// a short toast, and the view is still returned.
					Log.w("GoodDetailActivity", "商品图片显示内存不足,建议退出程序并重新进入.",e);
					Toast.makeText(getContext(), "Product pictures show enough memory, it is recommended to exit the program and re-enter.", Toast.LENGTH_SHORT).show();
				}
				return convertViewCopy;
			}
			
			public int getSelectedListViewIndex() {
				return selectedListViewIndex;
			}

			public void setSelectedListViewIndex(int selectedListViewIndex) {
				this.selectedListViewIndex = selectedListViewIndex;
			}
			
		}

		
		/** 设备列表的adapter。 */
		private class DefaultListAdapter extends AListAdapter2<Device>
		{
			private int selectedListViewIndex = -1;

			public DefaultListAdapter(Activity c)
			{
				super(c, R.layout.common_mall_main_fragment_gridview_item);
			}

			/**
			 * Supplies the adapter's initial list from staticListData, which initViews fills
			 * before this adapter is created.
			 */
			@Override
			protected ArrayList<Device> createListData()
			{
				return staticListData;
			}

			public View getView(final int position, View convertView, ViewGroup parent)
			{
				View convertViewCopy = convertView;
				boolean isInitViews = convertViewCopy == null;
				// Binds one device to each row: its name, an icon that Utility chooses from the
				// short name, its description, the currency label and the sale price.
				final Device dd = listData.get(position);
				
				if(isInitViews)
					convertViewCopy = layoutInflater.inflate(itemResId, null);

				((TextView) convertViewCopy.findViewById(R.id.common_mall_main_layout_entrance_gridview_item_textView)).setText(dd.getDevice_short_name());
				
				((ImageView) convertViewCopy.findViewById(R.id.common_mall_main_layout_entrance_gridview_item_imageView)).setImageResource(Utility.getDefaultGoodPreviewIconRes(dd.getDevice_short_name()));
				((TextView) convertViewCopy.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_goodDescView)).setText(dd.getDevice_desc());
				
				((TextView) convertViewCopy.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_priceCurrencyView)).setText(Utility.DEFAULT_CURRENCY_TYPE_NAME);
				((TextView) convertViewCopy.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_goodPriceView)).setText(dd.getSale_price());
					
				return convertViewCopy;
			}
			
			public int getSelectedListViewIndex()
			{
				return selectedListViewIndex;
			}

			public void setSelectedListViewIndex(int selectedListViewIndex)
			{
				this.selectedListViewIndex = selectedListViewIndex;
			}
		}
		
		/** 设备列表item点击事件实现：打开商品详情界面 */
		private class DefaultItemClickListener implements AdapterView.OnItemClickListener
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Reads the Device back from the adapter by position and opens the goods detail
				// screen for it through IntentFactory.
				Device o = (Device) parent.getItemAtPosition(position);
				startActivity(IntentFactory.createGoodDetailActivityIntent(getActivity(), o));
			}	
		}
	}
}
