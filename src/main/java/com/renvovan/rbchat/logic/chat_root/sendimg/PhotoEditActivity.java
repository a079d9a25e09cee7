/*
 * Lets the user edit the image named by EXTRA_IMAGE_PATH and returns the edited copy. onCreate
 * reads the paths, binds the views, builds a PhotoEditor over the editor view, wires the buttons
 * and loads the image, in that order. Brush, text, eraser, undo and redo act on the PhotoEditor.
 * Crop hands the current image to UCrop, and a successful crop replaces the source path, picks a
 * fresh output path and reloads. Save writes to the output path and finishes with RESULT_OK and
 * the saved path under EXTRA_OUTPUT_PATH, while close finishes without setting a result.
 */
package com.renvovan.rbchat.logic.chat_root.sendimg;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.BaseActivity;
import com.renvovan.rbchat.R;
import com.yalantis.ucrop.UCrop;

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.ViewType;

import java.io.File;

/**
 * 图片编辑Activity
 * 
 */
public class PhotoEditActivity extends BaseActivity implements OnPhotoEditorListener {
    private static final String TAG = "PhotoEditActivity";
    /**
     * Intent extra holding the source image path. It is required, and without it the activity
     * shows a toast and finishes.
     */
    public static final String EXTRA_IMAGE_PATH = "image_path";
    /**
     * Serves two roles: an optional input extra naming where to save, and the result extra
     * carrying the path that was actually saved.
     */
    public static final String EXTRA_OUTPUT_PATH = "output_path";
    
    private PhotoEditorView mPhotoEditorView;
    private PhotoEditor mPhotoEditor;
    
    private Button btnBrush;
    private Button btnText;
    private Button btnCrop;
    private Button btnEraser;
    private Button btnUndo;
    private Button btnRedo;
    private Button btnSave;
    private Button btnClose;
    
    private LinearLayout colorPickerLayout;
    
    /**
     * Replaced by the cropped file's path after each successful crop, so later crops and reloads
     * start from the cropped image.
     */
    private String mImagePath;
    /**
     * Target file for saveImage. When the intent does not supply it,
     * SendImageWrapper.createTempImageFileLocation provides one, and a new one is made after every
     * crop.
     */
    private String mOutputPath;
    private RecyclerView rvColorPicker;
	
	/**
	 * Passed to the PhotoEditor builder so that text added with the text button can be resized by
	 * pinching.
	 */
	private boolean mIsTextPinchZoomable = true;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_edit);
        
        // loadImage, run last, needs mImagePath from initData and the view bound in initViews.
        // initPhotoEditor needs mPhotoEditorView from initViews. The color swatches built in
        // initViews read mPhotoEditor only when clicked, after it exists.
        initData();
        initViews();
        initPhotoEditor();
        initListeners();
        loadImage();
    }

    private void initData() {
        // 获取传入的参数
        mImagePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        mOutputPath = getIntent().getStringExtra(EXTRA_OUTPUT_PATH);
        
        if (mImagePath == null) {
            Toast.makeText(this, getString(R.string.photo_edit_path_empty_error), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // 未传入输出路径时使用临时文件路径
        if (mOutputPath == null) {
            // When launched through startForResult, which never sets EXTRA_OUTPUT_PATH, the edit
            // is always saved to such a temporary location.
            mOutputPath = SendImageWrapper.createTempImageFileLocation();
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        mPhotoEditorView = findViewById(R.id.photoEditorView);
        btnBrush = findViewById(R.id.btn_brush);
        btnText = findViewById(R.id.btn_text);
        btnEraser = findViewById(R.id.btn_eraser);
        btnUndo = findViewById(R.id.btn_undo);
        btnRedo = findViewById(R.id.btn_redo);
        btnCrop = findViewById(R.id.btn_crop);
        btnSave = findViewById(R.id.btn_save);
        btnClose = findViewById(R.id.btn_close);
        colorPickerLayout = findViewById(R.id.color_picker_layout);
        rvColorPicker = findViewById(R.id.rv_color_picker);
        
        // 设置颜色选择器
        setupColorPicker();
    }

    /**
     * 初始化PhotoEditor
     */
    private void initPhotoEditor() {
        // The builder ties the editor to mPhotoEditorView. The activity registers itself as
        // listener, and its add, remove and change callbacks only log.
        mPhotoEditor = new PhotoEditor.Builder(this, mPhotoEditorView)
                .setPinchTextScalable(mIsTextPinchZoomable)
                .build();
        
        mPhotoEditor.setOnPhotoEditorListener(this);
    }

    /**
     * 初始化监听器
     */
    private void initListeners() {
        btnBrush.setOnClickListener(v -> {
            // Turns on brush mode and shows the color row. A color picked afterwards applies to
            // the strokes drawn from then on.
            mPhotoEditor.setBrushDrawingMode(true);
            showColorPicker(true);
        });

        btnText.setOnClickListener(v -> {
            // Leaves brush mode and hides the colors before adding text. Each press adds one more
            // red item with the default string, whatever brush color was chosen.
            mPhotoEditor.setBrushDrawingMode(false);
            showColorPicker(false);
            // 添加文本
            mPhotoEditor.addText(getString(R.string.photo_edit_default_text), android.graphics.Color.RED);
        });

        btnEraser.setOnClickListener(v -> {
            // Switches to erasing brush strokes and leaves the color row as it was.
            mPhotoEditor.brushEraser();
        });

        btnUndo.setOnClickListener(v -> {
            mPhotoEditor.undo();
        });

        btnRedo.setOnClickListener(v -> {
            mPhotoEditor.redo();
        });

        btnCrop.setOnClickListener(v -> {
            startCropAndRotate();
        });

        btnSave.setOnClickListener(v -> {
            saveImage();
        });

        btnClose.setOnClickListener(v -> {
            // Finishes without calling setResult, so the caller receives RESULT_CANCELED and no
            // path.
            finish();
        });
    }

	/**
	 * 设置颜色选择器
	 */
	private void setupColorPicker() {
		// 预定义的颜色列表
		int[] colors = {
				android.graphics.Color.RED,
				android.graphics.Color.BLUE,
				android.graphics.Color.GREEN,
				android.graphics.Color.BLACK,
				android.graphics.Color.WHITE,
				android.graphics.Color.YELLOW,
				android.graphics.Color.MAGENTA,
				android.graphics.Color.CYAN
		};

		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayout.HORIZONTAL, false);
		rvColorPicker.setLayoutManager(layoutManager);

		// 颜色选择器显示为一个简单的横向布局
		LinearLayout colorLayout = new LinearLayout(this);
		colorLayout.setOrientation(LinearLayout.HORIZONTAL);

		// One 80×80 swatch is made per color, with 8 margins on each side. LayoutParams and
		// setMargins take pixels, not dp. Each swatch's listener captures its own loop color and
		// sets it as the brush color.
		for (int color : colors) {
			ImageView colorView = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(80, 80);
			params.setMargins(8, 8, 8, 8);
			colorView.setLayoutParams(params);
			colorView.setBackgroundColor(color);
			colorView.setOnClickListener(v -> {
				mPhotoEditor.setBrushColor(color);
			});
			colorLayout.addView(colorView);
		}

		// Clearing first stops the row from collecting duplicate swatches if this method runs
		// again.
		colorPickerLayout.removeAllViews();
		colorPickerLayout.addView(colorLayout);
	}
    /**
     * 显示颜色选择器
     */
    private void showColorPicker(boolean show) {
        // GONE rather than INVISIBLE, so the hidden row takes no layout space.
        colorPickerLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * 加载图片
     */
    private void loadImage() {
        try {
            // The image is decoded through setImageURI on the editor's source view. Any exception
            // thrown here shows a toast and closes the activity.
            Uri imageUri = Uri.fromFile(new File(mImagePath));
            mPhotoEditorView.getSource().setImageURI(imageUri);
        } catch (Exception e) {
            Log.e(TAG, "加载图片失败", e);
            Toast.makeText(this, getString(R.string.photo_edit_load_image_failed), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * 保存编辑后的图片
     */
    private void saveImage() {
        try {
            File file = new File(mOutputPath);
            
            // Saving is asynchronous. Only onSuccess closes the activity, while onFailure leaves
            // it open with a toast so the user can try again. The outer catch covers only errors
            // thrown before the save starts.
            mPhotoEditor.saveAsFile(file.getAbsolutePath(), new PhotoEditor.OnSaveListener() {
                @Override
                public void onSuccess(String imagePath) {
                    Log.d(TAG, "图片保存成功: " + imagePath);
                    
                    Intent resultIntent = new Intent();
                    // The path reported by the editor is returned under the same key that may have
                    // named the target.
                    resultIntent.putExtra(EXTRA_OUTPUT_PATH, imagePath);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }

                @Override
                public void onFailure(Exception exception) {
                    Log.e(TAG, "图片保存失败", exception);
                    Toast.makeText(PhotoEditActivity.this, getString(R.string.photo_edit_save_failed_with_reason, exception.getMessage()), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "保存图片时出错", e);
            Toast.makeText(this, getString(R.string.photo_edit_save_failed), Toast.LENGTH_SHORT).show();
        }
    }

    // OnPhotoEditorListener 回调方法
    @Override
    public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {
        Log.d(TAG, "添加了视图: " + viewType + ", 总数: " + numberOfAddedViews);
    }

    @Override
    public void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {
        Log.d(TAG, "移除了视图: " + viewType + ", 剩余: " + numberOfAddedViews);
    }

    @Override
    public void onStartViewChangeListener(ViewType viewType) {
        Log.d(TAG, "开始改变视图: " + viewType);
    }

    @Override
    public void onStopViewChangeListener(ViewType viewType) {
        Log.d(TAG, "停止改变视图: " + viewType);
    }

    @Override
    public void onEditTextChangeListener(View rootView, String text, int colorCode) {
    }

    @Override
    public void onTouchSourceImage(MotionEvent event) {
        Log.d(TAG, "触摸源图片");
    }

	/***************************** 图片裁剪支持 **************************************/
	/** UCrop裁剪请求码 */
	private static final int REQUEST_CODE_CROP = 1022;

	/**
	 * 启动图片裁剪
	 */
	private void startCropAndRotate() {
		try {
			Uri inputUri = Uri.fromFile(new File(mImagePath));
			// 使用外部文件目录存储临时文件
			String fileName = "cropped_" + System.currentTimeMillis() + ".jpg";
			File cacheDir = new File(this.getExternalFilesDir(null), fileName);
			Uri outputUri = Uri.fromFile(cacheDir);

			Log.d(TAG, "开始裁剪 - 源文件: " + mImagePath);
			Log.d(TAG, "开始裁剪 - 目标文件: " + cacheDir.getAbsolutePath());

			// 配置UCrop选项
			UCrop.Options options = new UCrop.Options();
			// Sets the quality of the JPEG that UCrop writes. Freestyle crop lets the frame take
			// any aspect ratio.
			options.setCompressionQuality(90);                // 设置压缩质量
			options.setHideBottomControls(false);             // 显示底部控制
			options.setFreeStyleCropEnabled(true);            // 启用自由裁剪
			options.setShowCropFrame(true);                   // 显示裁剪框
			options.setShowCropGrid(true);                    // 显示裁剪网格
			options.setToolbarTitle(getString(R.string.photo_edit_crop_rotate_title)); // 设置标题

			// 启动裁剪
			UCrop.of(inputUri, outputUri)
					.withOptions(options)
					.start(PhotoEditActivity.this, REQUEST_CODE_CROP);

		} catch (Exception e) {
			Log.e(TAG, "启动裁剪失败", e);
			Toast.makeText(this, "启动裁剪失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the crop request is handled here. A cancelled crop matches neither branch below, so
		// the current image and paths stay as they are.
		if (requestCode == REQUEST_CODE_CROP) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				// 裁剪成功
				Uri resultUri = UCrop.getOutput(data);
				if (resultUri != null) {
					// 更新图片路径
					mImagePath = resultUri.getPath();

					// 重新生成输出路径
					mOutputPath = SendImageWrapper.createTempImageFileLocation();

					// 重新加载新的图片
					loadImage();
					Log.d(TAG, "裁剪完成，重新加载图片: " + mImagePath);
					Log.d(TAG, "更新输出路径: " + mOutputPath);
				}
			} else if (resultCode == UCrop.RESULT_ERROR && data != null) {
				// 裁剪出错
				final Throwable cropError = UCrop.getError(data);
				// A UCrop error is only logged and toasted, and the current image stays loaded.
				Log.e(TAG, "裁剪出错", cropError);
				Toast.makeText(this, "裁剪失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	// 静态启动方法
	public static void startForResult(Activity activity, String imagePath, int requestCode) {
		// Only the image path is put in the intent, so the output path falls back to a temporary
		// file. The result reaches the caller's onActivityResult under requestCode.
		Intent intent = new Intent(activity, PhotoEditActivity.class);
		intent.putExtra(EXTRA_IMAGE_PATH, imagePath);
		activity.startActivityForResult(intent, requestCode);
	}
}
