/*
 * Shows one received large file (icon, name, size) with a single button that downloads, pauses or
 * opens it. The choice depends on whether the local copy exists at exactly the expected length and
 * on the status of the shared download manager. That manager may be tracking a different file, so
 * every click handler and observer callback first checks whether its current task matches this
 * file's md5. Parameters come from the intent and are validated in initViews before any status is
 * drawn. The observer built by initObservers is handed to the manager in onResume and removed in
 * onPause, so callbacks only touch the UI while the page is visible.
 */
package com.renvovan.rbchat.logic.chat_root.sendfile;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsatec.android.OpenFileUtil;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.epc.common.file.FileHelper;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.network.http.bigfile.BigFileDownloadManager;
import com.renvovan.rbchat.utils.IntentFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 实时消息中大文件传输文件查看器（支持下载和打开）。
 *
 */
public class BigFileViewerActivity extends DataLoadableActivity
{
	private final static String TAG = "BigFileViewerActivity";

	/**
	 * fileDir and fileName are joined into the local path; both must be non-empty, and the joined
	 * path must resolve inside fileDir or the activity closes.
	 */
	private String fileName;
	private String fileDir;
	private String fileMd5;
	/**
	 * Expected total size in bytes. The local file counts as complete only when its length equals
	 * this value exactly.
	 */
	private long fileLength;
	/** 标识是否可下载该文件，为false时点击按钮将直接打开文件 */
	private boolean canDownload = false;

	private ImageView mViewFileIcon = null;
	private TextView mViewFileName = null;
	private TextView mViewFileSize = null;
	private ProgressBar mDownloadProgress = null;
	private Button mBtnOpr = null;
	private TextView mViewHint = null;

	/**
	 * Built once by initObservers and registered with the shared manager only between onResume and
	 * onPause.
	 */
	private BigFileDownloadManager.BigFileDownloadObserver downloadObserver = null;

	@Override
	protected void onResume() 
	{
		super.onResume();

		// 页面可见时设置下载观察者
		imc().getBigFileDownloadManager().setDownloadObserver(this.downloadObserver);
	}
	 
	@Override
	protected void onPause() 
	{
		super.onPause();

		// 页面不可见时取消下载观察者
		imc().getBigFileDownloadManager().setDownloadObserver(null);
	}

	@Override
	protected void initDataFromIntent() 
	{
		// The list is positional: name, dir, md5, length, canDownload. Element 3 must be a Long
		// and element 4 a Boolean, or the unboxing casts throw.
		ArrayList<Object> data = IntentFactory.parseBigFileViewerIntent(getIntent());
		this.fileName = (String)data.get(0); 
		this.fileDir = (String)data.get(1);  
		this.fileMd5 = (String)data.get(2);
		this.fileLength = (long)data.get(3);
		this.canDownload = (boolean)data.get(4);

		Log.w(TAG, "【文件查看】Intent传进来的参数：fileName="+fileName+", fileDir="+fileDir+", fileMd5="+fileMd5+", fileLen="+fileLength);

		// A negative length is clamped to 0, which checkInitParams then rejects because it
		// requires a length above 0.
		if(this.fileLength < 0)
			this.fileLength = 0;
	}

	@Override
	protected void initViews(Bundle savedInstanceState) 
	{
		customeTitleBarResId = R.id.big_file_viewer_activity_titleBar;

		setContentView(R.layout.big_file_viewer_activity);

		mViewFileIcon = (ImageView)this.findViewById(R.id.big_file_viewer_activity_fileiconView);
		mViewFileName = (TextView)this.findViewById(R.id.big_file_viewer_activity_filenameView);
		mViewFileSize = (TextView)this.findViewById(R.id.big_file_viewer_activity_filesizeView);
		mDownloadProgress = ((ProgressBar)this.findViewById(R.id.big_file_viewer_activity_downloadbar));
		mBtnOpr = (Button)this.findViewById(R.id.big_file_viewer_activity_oprBtn);
		mViewHint = ((TextView)this.findViewById(R.id.big_file_viewer_activity_hintView));

		// Progress bar and hint start hidden; refreshUI, showDownloadPregress and showHint reveal
		// them when the status calls for it.
		mDownloadProgress.setVisibility(View.GONE);
		mViewHint.setVisibility(View.GONE);

		this.setTitle("文件信息");


		// If validation fails, the activity finishes before initObservers runs, so
		// downloadObserver stays null and no status is drawn.
		if(!this.checkInitParams())
		{
			finish();
			return;
		}

		// The icon is chosen from the file extension by getFileIconDrawableId.
		mViewFileIcon.setImageDrawable(getResources().getDrawable(BigFileViewerActivity.getFileIconDrawableId(this.fileName)));
		mViewFileName.setText(this.fileName);

		// The observer is built before the initial status is drawn; initFileStatusForUI reads the
		// manager directly, not through the observer.
		initObservers();
		initFileStatusForUI();
	}

	/**
	 * There is no server load here; all state comes from the intent, the local file and the
	 * download manager.
	 */
	@Override
	protected DataFromServer queryData(String... params) 
	{
		return null;
	} 
	
	@Override
	protected void refreshToView(Object dataFromServer) 
	{
	}

	@Override
	protected void initListeners() 
	{
		// If canDownload is false, a click always opens the file. A complete local copy also
		// opens, whatever the manager says. Otherwise the manager's status decides, but only when
		// it is tracking this file; if not, a download starts.
		mBtnOpr.setOnClickListener((v)->{

			// * 不可下载时，直接打开文件
			if(!this.canDownload)
			{
				doOpen();
				return;
			}

			BigFileDownloadManager bfdm = imc().getBigFileDownloadManager();
			// * 上次的下载任务就是这个文件，则直接采用下载观察者中得到的结果和状态
			if(bfdm.isCurrentFile(this.fileMd5))
			{
				// * 要校验一下当前文件是否真的下载完毕
				if(isLocalFileCompelte())
				{
					Log.d(TAG, "【文件查看-当前任务】[isFileCompelte=true]initListeners调用中。。");
					doOpen();
				}
				// * 本地文件不完整，则采用当前下载任务中的状态和结果
				else
				{
					Log.d(TAG, "【文件查看-当前任务】[isFileCompelte=false]initListeners调用中。。（bfdm.getFileStatus()="+bfdm.getFileStatus()+")");

					// Example: the manager reports FILE_DOWNLOADING while 40 of 100 bytes are on
					// disk, so the click pauses, and the UI is then redrawn from the status the
					// manager reports after the pause.
					switch(bfdm.getFileStatus())
					{
						// * 任务已下载完成，按钮变为打开按钮，点击时直接打开文件
						case FILE_COMPLETE:
							doOpen();
							break;
						// * 任务未完成，点击时直接下载文件
						case FILE_NOT_COMPLETE:
							doDownload();
							break;
						// * 文件正在下载中，点击时暂停下载
						case FILE_DOWNLOADING:
							doPause();
							break;
						// * 下载被暂停，启动下载
						case FILE_DOWNLOAD_PAUSE:
							doDownload();
							break;
						default:
							break;
					}

					// * 按下载管理器中的最新状态刷新UI
					refreshUI(bfdm.getFileStatus());
				}
			}
			// * 上次传输任务的不是当前的文件
			else
			{
				// * 要校验一下当前文件是否真的下载完毕
				if(isLocalFileCompelte())
				{
					Log.d(TAG, "【文件查看-非当前任务】initListeners调用中，用户可以直接打开文件，因为文件已就绪。");
					doOpen();
				}
				// * 当前文件未下载完成，则不理会下载管理器中的状态和结果，直接下载
				else
				{
					Log.d(TAG, "【文件查看-非当前任务】initListeners调用中，用户应是点击 doDownload()了");
					// doDownload may first ask the user to cancel a different file that is
					// downloading.
					doDownload(); 
				}
			}
		});
	}
	
	private void initObservers() 
	{
		// 得到大文件下载观察者对象
		this.downloadObserver = new BigFileDownloadManager.BigFileDownloadObserver()
		{
			// The manager reference is captured once, when the observer is created.
			private BigFileDownloadManager bfdm = imc().getBigFileDownloadManager();

			@Override
			protected void onPreExecute(String fileMd5)
			{
				// Each callback ignores its fileMd5 argument and instead asks whether the
				// manager's current task is this activity's file.
				if(bfdm.isCurrentFile(BigFileViewerActivity.this.fileMd5))
				{
					Log.d(TAG, "[观察者实现类中-当前任务] onPreExecute被调用了！");
					_refreshUI();
					showDownloadPregress(true);
					showHint(null);
				}
				else
				{
					Log.d(TAG, "[观察者实现类中-非当前任务] onPreExecute被调用了！");
					// do nothing.
				}
			}

			@Override
			protected void onProgressUpdate(String fileMd5, Integer... values)
			{
				if(bfdm.isCurrentFile(BigFileViewerActivity.this.fileMd5))
				{
					_refreshUI();
					// Expects at least one value; the first one is passed straight to the progress
					// bar.
					mDownloadProgress.setProgress(values[0]);
					showLocalFileSize();
				}
			}

			@Override
			protected void onPostExecute_onException(String fileMd5, final Exception e) 
			{
				if(bfdm.isCurrentFile(BigFileViewerActivity.this.fileMd5))
				{
					Log.d(TAG, "[观察者实现类中-当前任务] onPostExecute_onException被调用了！");
					_refreshUI();

					// The hint stays visible until a later onPreExecute for this file clears it
					// with showHint(null).
					showHint("文件下载无法继续，请检查您的网络.");
					Log.d(TAG, "【文件查看】"+"文件下载停止了，原因是："+e.getMessage());
				}
				else
				{
					Log.d(TAG, "[观察者实现类中-非当前任务] onPostExecute_onException被调用了！");
					// do nothing.
				}
			}

			@Override
			protected void onPostExecute_onSucess(String fileMd5, String imgFilePathAndName)
			{
				if(bfdm.isCurrentFile(BigFileViewerActivity.this.fileMd5))
				{
					Log.d(TAG, "[观察者实现类中-当前任务] onPostExecute_onSucess被调用了！");
					_refreshUI();
				}
				else
				{
					Log.d(TAG, "[观察者实现类中-非当前任务] onPostExecute_onSucess被调用了！");
					// do nothing.
				}
			}

			@Override
			protected void onCancel(String fileMd5)
			{
 				if(bfdm.isCurrentFile(BigFileViewerActivity.this.fileMd5))
				{
					Log.d(TAG, "[观察者实现类中-当前任务] onCancel被调用了！");
					_refreshUI();
				}
				else
				{
					Log.d(TAG, "[观察者实现类中-非当前任务] onCancel被调用了！");
					// do nothing.
				}
			} 

			@Override
			protected void onPause(String fileMd5)
			{
 				if(bfdm.isCurrentFile(BigFileViewerActivity.this.fileMd5))
				{
					Log.d(TAG, "[观察者实现类中-当前任务] onPause被调用了！");
					_refreshUI();
				}
				else
				{
					Log.d(TAG, "[观察者实现类中-非当前任务] onPause被调用了！");
					// do nothing.
				}
			} 

			// Redraws from the manager's current status, not from anything passed to the callback.
			private void _refreshUI()
			{
				// 先判下当前下载任务是否真是本UI中正在查看的文件，不是则不处理
				if(bfdm.isCurrentFile(fileMd5))
				{
					// 刷新大文件状态UI（按钮、进度条等）
					refreshUI(bfdm.getFileStatus());
				}
			}
		};
	} 

	/**
	 * Sets the initial state. A non-downloadable or complete file shows as openable. An incomplete
	 * file shows the manager's status if the manager tracks it, otherwise "not complete". The
	 * progress bar is shown after refreshUI because refreshUI hides it for every status except
	 * downloading.
	 */
	private void initFileStatusForUI()
	{
        // * 不可下载时，直接显示为可打开状态
        if(!this.canDownload)
        {
            this.refreshUI(BigFileDownloadManager.FileStatus.FILE_COMPLETE);

            return;
        }

        // Used here only for the log line.
        File localF = getLocalFilePath();

        if(!this.isLocalFileCompelte())
        {
            Log.i(TAG, localF.getAbsolutePath() + " 未下载完成。。。");

            // * 读取一下大文件下载管理器中的信息
            BigFileDownloadManager bfdm = imc().getBigFileDownloadManager();

            // * 判下当前下载任务是否真是本文件
            if(bfdm.isCurrentFile(this.fileMd5))
            {
                // * 按下载管理器中的状态刷新UI
                this.refreshUI(bfdm.getFileStatus());

                // 如果当前是正在下载或下载暂停状态时，需显示进度条哦^_^
                if(bfdm.isDownloading() || bfdm.isPause())
                    this.showDownloadPregress(true);
            }
            else
            {
                // The manager is tracking another file, so its status is ignored. A partially
                // present file still gets the bar, showing its local percentage.
                this.refreshUI(BigFileDownloadManager.FileStatus.FILE_NOT_COMPLETE);

                // 已下载了一部分时，需显示下载进度条
                if(this.getLocalFileCurrentLength() > 0)
                    this.showDownloadPregress(true);
            }
        }
        else
        {
            this.refreshUI(BigFileDownloadManager.FileStatus.FILE_COMPLETE);
        }
    }

	/**
	 * Paused and not-complete look identical (download button, bar hidden). Only downloading shows
	 * the bar, and a click in that state calls doPause.
	 */
	private void refreshUI(BigFileDownloadManager.FileStatus fileStatus)
	{
		switch(fileStatus)
		{
			// * 任务已下载完成，按钮变为打开按钮，点击时直接打开文件
			case FILE_COMPLETE:
				mBtnOpr.setText(R.string.openFile);
				mBtnOpr.setBackgroundResource(R.drawable.common_btn_lightgreen_2019);
				mDownloadProgress.setVisibility(View.GONE);  
				break;
			// * 任务未完成，点击时直接下载文件
			case FILE_NOT_COMPLETE:
				mBtnOpr.setText(R.string.downloadFile);
				mBtnOpr.setBackgroundResource(R.drawable.common_btn_lightblue_2019);
				mDownloadProgress.setVisibility(View.GONE); 
				break;
			// * 下载被暂停，下载按钮显示为下载
			case FILE_DOWNLOAD_PAUSE:
				mBtnOpr.setText(R.string.downloadFile);
				mBtnOpr.setBackgroundResource(R.drawable.common_btn_lightblue_2019);
				mDownloadProgress.setVisibility(View.GONE); 
				break;
			// * 文件正在下载中，按钮显示为取消
			case FILE_DOWNLOADING:
				mBtnOpr.setText(R.string.cancel);
				mBtnOpr.setBackgroundResource(R.drawable.common_btn_lightred_2019);
				mDownloadProgress.setVisibility(View.VISIBLE); 
				break;
			default:
				break;
		}

		// * 每次都实时显示本地文件大小
		showLocalFileSize();
	}
	
	private void showHint(String s) 
	{
		// Null or empty text hides the hint view; the text is set either way.
		if(!CommonUtils.isStringEmpty(s, true))
		{
			mViewHint.setVisibility(View.VISIBLE);
		}
		else
		{
			mViewHint.setVisibility(View.GONE);
		}

		mViewHint.setText(s);
	}
	
	/** 显示本地已下载大小及文件总大小 */
	private void showLocalFileSize()
	{
		// Example: 1048576 of 2097152 bytes shows both formatted sizes joined by "/". Nothing on
		// disk, or exactly the full length, shows only the total. A file longer than the total
		// also uses the slash form.
		long currentLength = getLocalFileCurrentLength();
		// 文件已下载了一部分的情况下，显示下载的字节数和总字节数
		if(currentLength > 0 && currentLength != this.fileLength)
		{
			mViewFileSize.setText(CommonUtils.getConvenientFileSize(currentLength, 2)
					+ "/" + CommonUtils.getConvenientFileSize(this.fileLength, 2));
		}
		// 文件已下载完整时，或还未下载时，始显示完整文件大小
		else
		{
			mViewFileSize.setText(CommonUtils.getConvenientFileSize(this.fileLength, 2));
		}
	}

	private File getLocalFilePath()
	{
		// Built by plain concatenation, so a fileName containing ".." or separators can point
		// elsewhere; isLocalFilePathInsideDir checks the canonical result.
		return new File(fileDir+File.separator+fileName);
	}
	private long getLocalFileCurrentLength()
	{
		// File.length() returns 0 for a missing file, so a missing file reads as "not started".
		return getLocalFilePath().length();
	}

	/**
	 * 获得当前本地文件是否已完整下载的判定结论.
	 *
	 * @return true表示已完整下载完成，否则未完成
	 */
	private boolean isLocalFileCompelte()
	{
		File localF = getLocalFilePath();
		// A file longer than expected counts as incomplete, not complete.
		return (localF.exists() && localF.length() == this.fileLength);
	}

	/**
	 * 判断由fileDir和fileName组成的本地文件路径是否位于fileDir目录之内.
	 *
	 * @return true表示位于该目录之内，否则不是
	 */
	private boolean isLocalFilePathInsideDir()
	{
		try
		{
			// Canonical paths resolve ".." and symlinks. Example: dir "/a/files" with name "../x"
			// gives "/a/x", which fails the prefix "/a/files/". The trailing separator stops
			// "/a/files2/x" from passing for base "/a/files".
			String base = new File(fileDir).getCanonicalPath();
			String target = getLocalFilePath().getCanonicalPath();
			String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(basePrefix);
		}
		catch (IOException e)
		{
			Log.w(TAG, "【文件查看】无法解析本地文件路径：" + e.getMessage());
			// A path that cannot be resolved counts as outside the directory, so it is rejected.
			return false;
		}
	}
	
	private boolean checkInitParams() 
	{
		// fileMd5 is not validated here.
		if(CommonUtils.isStringEmpty(fileName) || CommonUtils.isStringEmpty(fileDir) || fileLength <= 0
				|| !isLocalFilePathInsideDir())
		{
			WidgetUtils.showWithDialog(this, "提示", "无效的文件信息参数！");
			Log.w(TAG, "【文件查看】fileName="+fileName+", fileDir="+fileDir+", fileMd5="+fileMd5+", fileLen="+fileLength);
			return false;
		}
		
		return true;
	}

	/**
	 * 显示或隐藏下载进度条UI。
	 * @param show true表示显示下载进度条，否则隐藏它
	 */
	private void showDownloadPregress(boolean show)
	{
		if(show)
		{ 
			mDownloadProgress.setVisibility(View.VISIBLE);
			long currentLength = getLocalFileCurrentLength();
			// Example: 30 of 200 bytes gives 3000/200 = 15. Anything at or past the total is
			// pinned to 100, which also means a zero fileLength never reaches the division.
			int percentage = currentLength >= this.fileLength ? 100 : ((int)((currentLength * 100)/this.fileLength));
			mDownloadProgress.setProgress(percentage);
		}
		else
		{
			mDownloadProgress.setVisibility(View.GONE);
		}
	}
	
	private void doDownload() 
	{
		BigFileDownloadManager bfdm = imc().getBigFileDownloadManager();
		Log.d(TAG, "【文件查看】[doDownload] bfdm="+bfdm+", bfdm.fileStatus="+bfdm.getFileStatus());
		bfdm.printDebug();
		
		// * 先看下大文件下载管理器中是否有其它正在下载的文件，有则需用户确认后先停止它
		if(!bfdm.isCurrentFile(this.fileMd5) && bfdm.isDownloading())
		{
			Log.d(TAG, "【文件查看】下载管理器中存在未完成的下载任务。。。");

			// Yes cancels the other task and then starts this one; No does nothing.
			new AlertDialog.Builder(this).setTitle(R.string.general_prompt)
					.setMessage("\""+bfdm.getFileName()+"\"正在后台下载中，开始新的下载前需先停止该文件的下载，确认要这样做吗？")
					.setPositiveButton(R.string.general_yes, (dialog, which)->{

						// 先取消下载管理器中正在进行的下载任务
						bfdm.cancelTask(true);
						// 开始全新的下载任务
						doDownloadImpl(bfdm);
					}).setNegativeButton(R.string.general_no, null).show();
		}
		else
		{
			doDownloadImpl(bfdm);
		}
	}
	private void doDownloadImpl(BigFileDownloadManager bfdm)
	{
		// Parameters are re-checked before each start.
		if(checkInitParams() && bfdm != null)
		{
			// 读取之前的已下载下来的文件长度，以便从已下载的位置继续
			long currentLength = getLocalFileCurrentLength();
			// The resume offset is the local length; 500 bytes on disk of 1000 starts the task at
			// offset 500.
			currentLength = currentLength <= 0 ? 0 : currentLength;
			// * 之前的已下载文件长度大于整个文件长度，本算法并不处理但得提示出来
			if(currentLength > this.fileLength)
			{
				showHint("下载无法完成，原因是：文件大小异常.");
				Log.w(TAG, "【文件查看】文下载无法完成，原因是：currentLength="+currentLength+" > fileLength="+this.fileLength);
				return;
			}

			// 启动下载
			bfdm.startTask(this.fileMd5, currentLength, this.fileDir, this.fileName, this.fileLength);
		}
	}

	private void doPause()
	{
		BigFileDownloadManager bfdm = imc().getBigFileDownloadManager();
		// The UI is redrawn from whatever status the manager reports after pauseTask returns.
		bfdm.pauseTask();
		refreshUI(bfdm.getFileStatus());
	}

	private void doOpen() 
	{
		File f = getLocalFilePath();
		// Opening requires that the file exists and stays inside fileDir, not that its length is
		// complete.
		if(f.exists() && isLocalFilePathInsideDir())
		{
			boolean openOK = OpenFileUtil.openFile(this, f.getAbsolutePath());
			if(!openOK)
				WidgetUtils.showWithDialog(this, "友情提示", "没有找到可以打开此文件的程序，请安装相关程序后再试！");
		}
		else
			WidgetUtils.showWithDialog(this, "友情提示", "文件不存在，请稍后再试！");
	}

 	/**
	 * 根据给定的文件名返回以文件类型区分的文件图标drawable id。
	 * <p>
	 * 例如：pdf文件的图标与txt的不同等。
	 * @param fileName	文件名
	 * @return	返回可显示文件类型图标的drawable id
	 */
	public static int getFileIconDrawableId(String fileName)
	{
		// Extensions are matched after lowercasing; no extension, or an unlisted one, keeps the
		// unknown-type icon.
		int dpId = R.drawable.file_type_unknow_big;
		String ex = FileHelper.getFileExName(fileName);
		if(ex != null)
		{
			ex = ex.toLowerCase();
			if("xls".equals(ex) || "xlsx".equals(ex))
				dpId = R.drawable.file_type_excel_big;
			else if("gif".equals(ex))
				dpId = R.drawable.file_type_gif_big;
			else if("html".equals(ex) || "htm".equals(ex))
				dpId = R.drawable.file_type_html_big;
			else if("jpg".equals(ex) || "jpeg".equals(ex))
				dpId = R.drawable.file_type_jpg_big;
			else if("mp4".equals(ex))
				dpId = R.drawable.file_type_mp4_big;
			else if("pdf".equals(ex))
				dpId = R.drawable.file_type_pdf_big;
			else if("png".equals(ex))
				dpId = R.drawable.file_type_png_big;
			else if("ppt".equals(ex) || "pptx".equals(ex))
				dpId = R.drawable.file_type_ppt_big;
			else if("rar".equals(ex))
				dpId = R.drawable.file_type_rar_big;
			else if("txt".equals(ex))
				dpId = R.drawable.file_type_txt_big;
			else if("apk".equals(ex))
				dpId = R.drawable.file_type_apk_big;
			else if("doc".equals(ex) || "docx".equals(ex))
				dpId = R.drawable.file_type_word_big;
			else if("zip".equals(ex) || "7z".equals(ex) || "gz".equals(ex) || "tar".equals(ex))
				dpId = R.drawable.file_type_zip_big;
		}

		return dpId;
	}
}
