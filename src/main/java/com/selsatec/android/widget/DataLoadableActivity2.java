package com.selsatec.android.widget;

import android.os.Bundle;
import android.util.Log;

import com.selsatec.android.HttpServiceFactory4A;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.R;

/**
 * 带“加载数据”及进度对话框特性的Activity模板类.
 * <br>
 * 本类增加了配置自动加载数据方式；对于该自动加载数据方式可以自己调用：{@link #setLoadDataOnCreate(boolean)}方法进行配置.
 * 
 * */
public abstract class DataLoadableActivity2 extends ActivityRoot
{
	private static final String TAG = DataLoadableActivity2.class.getSimpleName();
    
    /**
     * 进度对话框（对于比较耗时才能有结果的操作，可用它来防止重复操作）.
     */
    protected AProgressDialog pd = null;
    
    /**
     * 是否在OnCreate()方法里面就加载数据，默认是。
     * 如果不需要在OnCreate()时自动加载数据，则可以
     * setLoadDataOnCreate(false)来设置。 
     */
    private boolean loadDataOnCreate = true;
    
    
	/**
	 * Loads with the progress dialog and the default text unless auto-loading was turned off
	 * first.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(isLoadDataOnCreate())
		{
			loadData();
		}
	}
	
	
    /**
     * 显示加载对话框.
     * 
     * @param msg 对话框文本信息
     */
    public void showProgress(String msg)
    {
        // The dialog is created once and kept. Later calls replace its message and show it again,
        // with null meaning the default loading text.
        if(pd == null)
        	pd = createProgressDialog(msg);
        else
        {
        	pd.setMessage((msg == null ? $$(R.string.general_data_loading) : msg));
        	pd.show();
        }
    }
    
    
    /**
     * 隐藏加载对话框.
     */
    public void hideProgress()
    {
        // pd can be null if it was never shown or if creating it failed.
        if(pd != null) pd.dismiss();
    }
    
    
    /**
     * 创建一个进度动画对话框.
     * 
     * @param msg 对话框文本信息（为null时显示默认的加载提示）
     */
    protected AProgressDialog createProgressDialog(String msg)
    {
        try
        {
            AProgressDialog aPD = new AProgressDialog(DataLoadableActivity2.this
            		, (msg == null ? $$(R.string.general_data_loading) : msg)
            		);
            aPD.show();
            return aPD;
        }
        catch (Exception  e)
        {
            Log.w(TAG, e.getMessage(), e);
            // On failure pd stays null, so the next showProgress tries to create the dialog again.
            return null;
        }
    }

	/**
	 * 刷新数据.
	 * <br>
	 * 默认情况下，本方法将使用{@link #loadData(boolean, String)}方法中，参数isShowProgress=true即显示loading进度动画,
	 * 且无预置的loading 提示文字（参看{@link #showProgress(String)}方法）.
	 */
	public void loadData()
	{
		// A null tip means R.string.general_data_loading is shown.
		this.loadData(true, null);
	}
	
    
	/**
	 * 执行{@link #queryData(boolean, String)}方法进行数据查询. 
	 * 
	 * @param isShowProgress
	 * true - 显示进度动画，否则不显示
	 * @param loadingTIP
	 * loading提示文字（注意：如果本参数传递null，则显示：{@link R.string#general_data_loading}，否则将显示本参数指定的字串）
	 */
	public void loadData(boolean isShowProgress, String loadingTIP)
	{
		queryData(isShowProgress, loadingTIP);
	}
	
    
    /**
     * 数据查询.
     * <p>
     * 默认实现仅按需显示loading动画，子类覆盖该方法进行具体的数据获取操作.
     * 
     * @param isShowProgress
     * 是否显示loading动画（为true显示，否则不显示）
     * @param loadingTIP
     * loading提示文字
     */
    protected void queryData(final boolean isShowProgress, final String loadingTIP)
    {
        // This default only shows the dialog. A subclass that fetches data must call
        // queryDataAfter, which is what hides it.
        if(isShowProgress)
        {	
        	this.showProgress(loadingTIP);
        }
        
	}
    
	
	/**
	 * A null reply counts as a failure.
	 */
	protected boolean checkResultValid(DataFromServer d)
	{
		return (d != null && HttpServiceFactory4A.isSuccess(d, DataLoadableActivity2.this));
	}
	
    /**
     * 数据加载完成后回调此方法.
     * <p>
     * 加载、刷新UI到View的操作参见 refreshToView()
     * 
     */
    protected void queryDataAfter(DataFromServer cloudReplyValue)
    {
        // The dialog is hidden on both paths. On failure the hook receives null when the reply
        // itself was null.
        if(checkResultValid(cloudReplyValue))
        {
        	System.out.println("--成功");
        	this.hideProgress();
        	this.onPostExecuteImpl(cloudReplyValue.getReturnValue());
        }
        else
        {
        	System.out.println("--失败");
        	this.hideProgress();
        	onPostExecuteFailImpl(cloudReplyValue == null ? null : cloudReplyValue.getReturnValue());
        }
    }

    protected void onPostExecuteImpl(Object result)
    {
        // The return value must be a String or null, otherwise this cast throws.
        refreshToView((String)result);
    }
    
	/**
	 * UI主线程，刷新界面主要代码.
	 * <p>
	 * 数据查询成功后，会经{@link #onPostExecuteImpl}调用本方法，从而完成对界面UI的更新
	 * 
	 * @param dataFromCloud 服务器返回的数据
	 */
    protected abstract void refreshToView(String dataFromCloud);
    
    
    /**
     * 查询完成后不成功时调用本方法.
     * 
     * @param gotReturnValue 服务端返回的值
     * */
    protected void onPostExecuteFailImpl(Object gotReturnValue)
	{
		//do nothing yet!
	}

    /**
     * 是否要在OnCreate()时就加载数据default: true.
     * 
     * @return the isAutomaticLoadDataOnCreate
     */
	public boolean isLoadDataOnCreate()
	{
		return loadDataOnCreate;
	}

	/**
	 * 设置是否要在OnCreate()时就加载数据default: true.
	 * 
	 * @param isAutomaticLoadDataOnCreate the isAutomaticLoadDataOnCreate to set
	 */
	public void setLoadDataOnCreate(boolean isAutomaticLoadDataOnCreate)
	{
		this.loadDataOnCreate = isAutomaticLoadDataOnCreate;
	}
	
}
