/*
 * Scans QR codes, either live from the camera through the CaptureActivity base class or from an
 * image the user picks from the gallery through a bottom popup menu. A gallery image is loaded in
 * onActivityResult and decoded in a background task. On success the text goes back to the caller
 * as a RESULT_OK intent under CameraScan.SCAN_RESULT, and the activity finishes. Two static
 * helpers surround that flow: gotoQrCodeScan asks for camera permission and starts this screen for
 * a result, and processQRCodeScanResult splits a decoded string with QRCodeScheme and routes it to
 * the user-profile or join-group screen. The activity registers with AppManager in onCreate and
 * removes itself in onDestroy.
 */
package com.renvovan.rbchat.logic.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.selsatec.android.AppManager;
import com.selsatec.android.PictureHelper;
import com.selsatec.android.widget.ChoiceItemPopWindow;
import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.king.zxing.CameraScan;
import com.king.zxing.CaptureActivity;
import com.king.zxing.DecodeConfig;
import com.king.zxing.DecodeFormatManager;
import com.king.zxing.analyze.MultiFormatAnalyzer;
import com.king.zxing.util.CodeUtils;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.qrcode.utils.QRCodeScheme;
import com.renvovan.rbchat.logic.qrcode.utils.StatusBarUtils;
import com.renvovan.rbchat.network.http.async.QueryFriendInfo;
import com.renvovan.rbchat.permission2.PermissionManager;
import com.renvovan.rbchat.utils.ActivityRequestCode;
import com.renvovan.rbchat.utils.IntentFactory;

import java.io.IOException;

/**
 * 实现客户端二维码扫描识别的页面Activity。
 *
 * <p>
 * 【此activity的功能】：
 * <ol>
 *     <li>通过调用camera扫描二维码图片；</li>
 *     <li>调用相册图片来识别二维码；</li>
 *     <li>跳转到二维码显示页，显示自己的二维码（名片二维码）；</li>
 * </ol>
 */
public class QRCodeScanActivity extends CaptureActivity {
    private static final String TAG = QRCodeScanActivity.class.getSimpleName();

    private ImageView ivMore = null;
    /**
     * Holds the most recently created popup; the item listener built in showMenuWindow reads this
     * field to dismiss that same window.
     */
    private MorePopWindow menuWindow = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with removeActivity in onDestroy, so the two calls must stay
        // together.
        AppManager.getAppManager().addActivity(this);

        initViews();
    }

    /**
     * 界面组件初始化。
     */
    private void initViews() {
        StatusBarUtils.immersiveStatusBar(this, findViewById(R.id.toolbar), 0.2f);

        // 界面标题栏
        ((TextView) findViewById(com.white.sugar.im.R.id.tvTitle)).setText(R.string.qrcode_scan_activity_title);

        // 显示菜单的图标按钮
        ivMore = (ImageView) findViewById(R.id.ivRight);
        ivMore.setVisibility(View.VISIBLE);
        // The right-hand toolbar icon is made visible and opens the bottom menu; a new popup is
        // built on every tap.
        ivMore.setOnClickListener(v -> showMenuWindow());
    }

    /**
     * 显示扫码页面的菜单。
     *
     * @see MorePopWindow#showAtLocation(View, int, int, int)
     */
    public void showMenuWindow() {
        // The shared listener dismisses the popup first and then acts only for the photo button;
        // any other id that reaches it just closes the menu.
        View.OnClickListener menuItemOnClickListener = view -> {
            menuWindow.dismiss();
            if (view.getId() == R.id.qrcode_scan_activity_popmenu_dialog_btn_selectFromPhoto) {
				/* 读取相册缩放图片是调用系统box来处理的，不需要任何权限申请！ */
                onFromPhoto(null);
            }
        };
        //实例化MorePopWindow
        menuWindow = new MorePopWindow(this, menuItemOnClickListener);
        //显示窗口
        menuWindow.showAtLocation((View) findViewById(R.id.qrcode_scan_activity_MainLL), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 菜单的界面：底部对齐感觉好一些。
     */
    private class MorePopWindow extends ChoiceItemPopWindow {
        private Button btnSelectFromPhoto = null;
        private Button btnCancel = null;

        public MorePopWindow(Activity context, View.OnClickListener itemsOnClick) {
            // Passes the popup's layout and the id of its inner panel to ChoiceItemPopWindow,
            // along with the activity's item listener.
            super(context, itemsOnClick, R.layout.qrcode_scan_activity_popmenu_dialog, R.id.qrcode_scan_activity_popmenu_dialog_pop_layout);
        }

        @Override
        protected void initContentViewComponents(View mMenuView) {
            btnSelectFromPhoto = (Button) mMenuView.findViewById(R.id.qrcode_scan_activity_popmenu_dialog_btn_selectFromPhoto);
            btnCancel = (Button) mMenuView.findViewById(R.id.qrcode_scan_activity_popmenu_dialog_btn_cancel);

            // add items' click listener
            btnCancel.setOnClickListener(createCancelClickListener());
            // Only the photo button gets the activity's listener; Cancel uses the base class's own
            // cancel listener, so the activity's listener never sees a cancel tap.
            btnSelectFromPhoto.setOnClickListener(mItemsOnClick);
        }
    }

    @Override
    protected void onDestroy() {
        // Removal comes before super.onDestroy, mirroring the registration order in onCreate.
        AppManager.getAppManager().removeActivity(this);
        super.onDestroy();
    }

    @Override
    public int getLayoutId() {
        // This layout must contain the views looked up by id in initViews and showMenuWindow, such
        // as the toolbar, ivRight and qrcode_scan_activity_MainLL.
        return R.layout.qrcode_scan_activity;
    }

    @Override
    public void initCameraScan() {
        // The base setup runs first; the decode config and camera options below are then applied
        // to getCameraScan().
        super.initCameraScan();
        //设置自己需要识别的码，不设置默认识别全部
        DecodeConfig config = new DecodeConfig();
        config
                .setHints(DecodeFormatManager.QR_CODE_HINTS)//如果只有识别二维码的需求，这样设置效率会更高，不设置默认为DecodeFormatManager.ALL_HINTS
                .setFullAreaScan(true)//设置是否全区域识别，默认false
                .setAreaRectRatio(0.8f)//设置识别区域比例，默认0.8，设置的比例最终会在预览区域裁剪基于此比例的一个矩形进行扫码识别
                .setAreaRectVerticalOffset(0)//设置识别区域垂直方向偏移量，默认为0，为0表示居中，可以为负数
                .setAreaRectHorizontalOffset(0);//设置识别区域水平方向偏移量，默认为0，为0表示居中，可以为负数

        getCameraScan()
                .setVibrate(true)//设置是否震动，默认为true
                .setPlayBeep(true)//设置是否播放音效，默认为true
                .setNeedAutoZoom(true)//二维码太小时可自动缩放，默认为true
                .setAnalyzer(new MultiFormatAnalyzer(config));// 设置解码器
    }

    /**
     * 顶部导航栏的返回按钮被点击了。
     *
     * @param view
     */
    public void onBackClick(View view) {
        // Finishes without calling setResult, so a caller that started this screen for a result
        // gets RESULT_CANCELED and no scan text.
        finish();
    }

    /**
     * ”显示我的名片“按钮的点按处理事件。
     *
     * @param view
     */
    public void onShowMyCard(View view) {
        Intent intent = IntentFactory.createQRCodeGenerateMyIntent(this);
        // IntentFactory may return null; in that case the tap does nothing.
        if (intent != null)
            startActivity(intent);
    }

    /**
     * ”从相册选取“按钮的点按处理事件。
     *
     * @param view
     */
    public void onFromPhoto(View view) {
        // The view argument is unused, which lets the popup menu call this with null; the picked
        // image comes back in onActivityResult under REQUEST_CODE_FOR_CHOOSE_PHOTO.
        PictureHelper.choosePhoto3(this, ActivityRequestCode.REQUEST_CODE_FOR_CHOOSE_PHOTO);
    }

    /**
     * 识别从相册里选取的图片中的二维码内容。
     *
     * @param bitmap 从相册里选取的位图。
     */
    private void parseQRCodeFromPhoto(Bitmap bitmap) {
        // A null bitmap is only logged and no dialog is shown, because onActivityResult already
        // shows one for a null image before calling here.
        if (bitmap == null) {
            Log.w(TAG, "无效的参数：bitmap=null!");
            return;
        }

        // Decoding runs in the task's doInBackground on the bitmap captured from this method, and
        // the string reaches onPostExecuteImpl as an Object, hence the cast.
        new DataLoadingAsyncTask2<Object, Integer, String>(this, getString(R.string.qrcode_scan_activity_scaning)) {
            @Override
            protected String doInBackground(Object[] params) {
                return CodeUtils.parseQRCode(bitmap);
            }

            @Override
            protected void onPostExecuteImpl(Object result) {
                String qrcodeStr = (String) result;
                // A null result means CodeUtils found no QR code in the image: the error dialog is
                // shown and the scan screen stays open.
                if (qrcodeStr == null) {
                    Log.w(TAG, "二维码识别失败，识别从相册中选择的图片后result=null!");
                    WidgetUtils.showWithDialog(QRCodeScanActivity.this, getString(R.string.general_error)
                            , getString(R.string.qrcode_scan_activity_distinguish_fail));
                    return;
                }

                // 返回并把识别结果交给activity
                Intent intent = new Intent();
                // The caller receives the decoded text under the library's CameraScan.SCAN_RESULT
                // key together with RESULT_OK, and then this screen closes.
                intent.putExtra(CameraScan.SCAN_RESULT, qrcodeStr);
                setResult(RESULT_OK, intent);
                finish();
            }
        }.execute();
    }

    //------------------------------------------【重写Activity的相关方法】
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker (a result other than RESULT_OK) or a missing data intent is ignored,
        // and the scanner stays open.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == ActivityRequestCode.REQUEST_CODE_FOR_CHOOSE_PHOTO) {
                try {
                    // The full-size image is loaded. An IOException here is logged and the error
                    // dialog is shown.
                    Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());

                    // 识别的是原始bitmap位图
                    if (bitmap == null) {
                        // A null bitmap gets the same failure dialog as an image that cannot be
                        // decoded, and parsing is skipped.
                        Log.w(TAG, "二维码识别失败，从相册中选择的图片bitmap=null!");
                        WidgetUtils.showWithDialog(this, getString(R.string.general_error)
                                , getString(R.string.qrcode_scan_activity_distinguish_fail));
                        return;
                    }

                    // 识别该二维码图片中的内容
                    parseQRCodeFromPhoto(bitmap);
                } catch (IOException e) {
                    Log.w(TAG, e);
                    WidgetUtils.showWithDialog(this, getString(R.string.general_error)
                            , getString(R.string.qrcode_scan_activity_distinguish_fail));
                }
            }
        }
    }
    //------------------------------------------《重写Activity的相关方法】


    //------------------------------------------【其它处理事件】

    /**
     * 跳转到扫码页面（调camera前先进行动态权限申请）。
     *
     * @param activity
     */
    public static void gotoQrCodeScan(Activity activity) {
        // The scan intent is built and started only inside the permission callback, so the scan
        // screen opens only when PermissionManager invokes it; the callback's two arguments are
        // not used.
        PermissionManager.requestPermission_CARMERA(activity, (arg0, arg1) -> {
            try {
                Intent intent = IntentFactory.createQRCodeScanIntent(activity);
                // Started with REQUEST_CODE_FOR_QRCODE_SCAN, so the calling activity's
                // onActivityResult must match that code to receive the scanned text.
                ActivityCompat.startActivityForResult(activity, intent, ActivityRequestCode.REQUEST_CODE_FOR_QRCODE_SCAN, null);
            } catch (Exception e) {
                // Any failure to build or start the intent is logged and reported as the camera
                // being unsupported; a failure while showing that dialog is itself caught and only
                // logged.
                Log.w(TAG, e);
                try {
					/* 通过try，catch是为了preventing some old mobile phones可能不支持此功能 */
                    WidgetUtils.showWithDialog(activity, activity.getString(R.string.general_error)
                            , activity.getString(R.string.qrcode_scan_activity_not_surpport_camera));
                } catch (Exception ee) {
                    Log.w(TAG, ee);
                }
            }
        }, null);
    }

    /**
     * 扫描二维码返回后的数据处理。
     *
     * @param fromAtv
     * @param qrcodeStr
     */
    public static void processQRCodeScanResult(Activity fromAtv, String qrcodeStr) {
        // A null string skips parsing and shows the invalid-code toast.
        if (qrcodeStr != null) {
            try {
                QRCodeScheme.QRCodeData qrCodeData = QRCodeScheme.parseCodeData(qrcodeStr);
                String schemeStr = qrCodeData.getScheme();
                String valueStr = qrCodeData.getValue();

                // Both parts must be non-empty according to CommonUtils.isStringEmpty. A string
                // with no slash yields an empty scheme, and one ending in a slash yields an empty
                // value, so both get the invalid-code toast.
                if (!CommonUtils.isStringEmpty(schemeStr, true) && !CommonUtils.isStringEmpty(valueStr, true)) {
                    switch (schemeStr) {
                        case QRCodeScheme.QR_CODE_SCHEME_ADD_USER:
                            // The value is taken as the user's uid and handed to QueryFriendInfo
                            // to open that user's profile.
                            QueryFriendInfo.gotoWatchUserInfo(fromAtv, valueStr, null);
                            break;
                        case QRCodeScheme.QR_CODE_PSCHEME_JOIN_GROUP:
                            // The value is passed whole, as the group id and key joined by an
                            // underscore, into the join-group intent.
                            fromAtv.startActivity(IntentFactory.createJoinGroupIntent(fromAtv, valueStr, 0));
                            break;
                        default:
                            // A non-empty scheme that matches neither constant gets the
                            // unsupported-content toast. This includes a value that itself
                            // contains a slash, since the split then moves part of the value into
                            // the scheme.
                            WidgetUtils.showToastLong(fromAtv, fromAtv.getString(R.string.qrcode_scan_activity_not_surpport_qrcontent), WidgetUtils.ToastType.INFO);
                            break;
                    }
                } else {
                    WidgetUtils.showToastLong(fromAtv, fromAtv.getString(R.string.qrcode_scan_activity_not_invalid_qrcode), WidgetUtils.ToastType.INFO);
                }

            } catch (Exception e) {
                // Any exception during parsing or routing is only logged, and the user sees no
                // message.
                Log.w(TAG, e);
            }
        } else {
            WidgetUtils.showToastLong(fromAtv, fromAtv.getString(R.string.qrcode_scan_activity_not_invalid_qrcode), WidgetUtils.ToastType.INFO);
        }
    }
    //------------------------------------------《其它处理事件】
}
