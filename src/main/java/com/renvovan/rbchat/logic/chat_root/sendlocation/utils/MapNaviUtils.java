/*
 * Checks whether each of three map apps is installed, opens route planning in one of them, and
 * supplies a popup for choosing among them. Each open method builds a custom-scheme URI from start
 * and destination coordinates and names, binds the intent to that app's package, and starts it. In
 * all three, the start point is left out when its latitude is exactly 0. Only openBaiDuNavi passes
 * coordinates through gaoDeToBaidu first; the other two send them as given. The nested popup only
 * wires its buttons and leaves the action to the listener the caller supplies.
 */
package com.renvovan.rbchat.logic.chat_root.sendlocation.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.selsatec.android.widget.ChoiceItemPopWindow;
import com.renvovan.rbchat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 第三方地图工具类（高德地图、百度地图、腾讯地图）
 *
 */
public class MapNaviUtils
{
    // 百度地图
    public static final String PN_BAIDU_MAP = "com.baidu.BaiduMap";
    // 高德地图
    public static final String PN_GAODE_MAP = "com.autonavi.minimap";
    // 腾讯地图
    public static final String PN_TENCENT_MAP = "com.tencent.map";

    /**
     * Like the other two is*Installed helpers, this delegates to isAvilible with a fixed package
     * name, so a caller can check before using the matching open method.
     */
    public static boolean isGdMapInstalled(Context paramContext)
    {
        return isInstallPackage(paramContext,PN_GAODE_MAP);
    }

    public static boolean isBaiduMapInstalled(Context paramContext)
    {
        return isInstallPackage(paramContext,PN_BAIDU_MAP);
    }

    public static boolean isTencentMapInstalled(Context paramContext)
    {
        return isInstallPackage(paramContext, PN_TENCENT_MAP);
    }

    private static boolean isInstallPackage(Context paramContext, String paramString)
    {
        return isAvilible(paramContext, paramString);
    }

    /**
     * 检查手机上是否安装了指定的软件
     *
     * @param context     上下文
     * @param packageName ：应用包名
     * @return 已安装返回true，否则false
     */
    public static boolean isAvilible(Context context, String packageName)
    {
        // 获取packagemanager
        final PackageManager packageManager = context.getPackageManager();
        // 获取所有已安装程序的包信息
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);

        // 用于存储所有已安装程序的包名
        List<String> packageNames = new ArrayList<>();
        // 从pinfo中将包名字逐一取出，压入pName list中
        if (packageInfos != null) {
            // Collects every installed package name, so the final contains() is an exact,
            // case-sensitive match; a null list from the package manager yields false.
            for (int j = 0; j < packageInfos.size(); j++) {
                packageNames.add(packageInfos.get(j).packageName);
            }
        }
        // 判断packageNames中是否有目标程序的包名，有TRUE，没有FALSE
        return packageNames.contains(packageName);
    }

    /**
     * 打开高德地图导航功能
     *
     * @param sourceLat     起始点纬度 为0时不生效
     * @param sourceLon     起始点经度
     * @param sourceAddress 起始点地址(sourceLat!=0时生效)
     * @param desLat        终点纬度
     * @param desLon        终点经度
     * @param desAddress       终点地址
     */
    public static void openGaoDeNavi(Context context, double sourceLat, double sourceLon,
                                     String sourceAddress, double desLat, double desLon,
                                     String desAddress )
    {
        // Parameters go in a fixed order: the source application, the optional start (name, lat,
        // lon), the destination lat, lon and name, then dev and t, both 0. Names pass through
        // Uri.encode so spaces, ampersands or non-ASCII text cannot split the query. Numbers use
        // Double.toString, so 31.2 stays 31.2 but 0.0001 becomes 1.0E-4.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("amapuri://route/plan?");
        stringBuilder.append("sourceApplication=");
        stringBuilder.append("maxuslife");
        // A start latitude of exactly 0 drops the whole start block, sname and slon included, so a
        // start on the equator cannot be sent.
        if (sourceLat != 0)
        {
            stringBuilder.append("&sname=");
            stringBuilder.append(Uri.encode(sourceAddress));
            stringBuilder.append("&slat=");
            stringBuilder.append(sourceLat);
            stringBuilder.append("&slon=");
            stringBuilder.append(sourceLon);
        }
        stringBuilder.append("&dlat=");
        stringBuilder.append(desLat);
        stringBuilder.append("&dlon=");
        stringBuilder.append(desLon);
        stringBuilder.append("&dname=");
        stringBuilder.append(Uri.encode(desAddress));
        stringBuilder.append("&dev=");
        stringBuilder.append(0);
        stringBuilder.append("&t=");
        stringBuilder.append(0);

        String url =stringBuilder.toString();
        // setPackage limits resolution to that one app, so no chooser appears, and startActivity
        // throws ActivityNotFoundException when the app is absent.
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setPackage(PN_GAODE_MAP);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);

    }
    /**
     * 打开腾讯地图导航功能
     *
     * @param sourceLat     起始点纬度 为0时不生效
     * @param sourceLon     起始点经度
     * @param sourceAddress 起始点地址(sourceLat!=0时生效)
     * @param desLat        终点纬度
     * @param desLon        终点经度
     * @param desAddress       终点地址
     */
    public static void openTencentMap(Context context,    double sourceLat, double sourceLon,
                                      String sourceAddress, double desLat, double desLon,
                                      String desAddress )
    {
        // Sends a drive route with policy 0 and the fixed referer. Coordinates travel as one
        // "lat,lon" pair, so desLat 39.9 and desLon 116.4 give tocoord=39.9,116.4.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("qqmap://map/routeplan?");
        stringBuilder.append("type=drive");
        stringBuilder.append("&policy=0");
        stringBuilder.append("&referer=");
        stringBuilder.append("zhongshuo");

        if (sourceLat != 0)
        {
            stringBuilder.append("&from=");
            stringBuilder.append(Uri.encode(sourceAddress));//from 指定起点名称
            stringBuilder.append("&fromcoord=");
            stringBuilder.append(sourceLat);
            stringBuilder.append(",");
            stringBuilder.append(sourceLon);//fromcoord 指定起点坐标
        }

        stringBuilder.append("&to=");
        stringBuilder.append(Uri.encode(desAddress));//to 指定终点名称
        stringBuilder.append("&tocoord=");
        stringBuilder.append(desLat);
        stringBuilder.append(",");
        stringBuilder.append(desLon);
        //tocoord 指定终点坐标

        String url = stringBuilder.toString();

        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setPackage(PN_TENCENT_MAP);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }
    /**
     * 打开百度地图导航功能
     *
     * @param sourceLat     起始点纬度 为0时不生效
     * @param sourceLon     起始点经度
     * @param sourceAddress 起始点地址(sourceLat!=0时生效)
     * @param desLat        终点纬度
     * @param desLon        终点经度
     * @param desAddress       终点地址
     */
    public static void openBaiDuNavi(Context context, double sourceLat, double sourceLon,
                                     String sourceAddress, double desLat, double desLon,
                                     String desAddress )
    {
        //坐标需先从高德坐标转换为百度坐标后再使用
    double[] destCoor = gaoDeToBaidu(desLat, desLon);
    // The destination is converted before anything is appended, and the parameters are
    // overwritten, so from here on desLat and desLon hold converted values.
    desLat = destCoor[0];
    desLon = destCoor[1];
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("baidumap://map/direction?");
        stringBuilder.append("mode=driving&");
        if (sourceLat != 0)
        {
            // The start is converted only when it will be sent, so a zero start latitude skips
            // both the conversion and the origin parameter.
            double[] coor = gaoDeToBaidu(sourceLat, sourceLon);

        sourceLat=coor[0];

        sourceLon=coor[1];

        stringBuilder.append("origin=latlng:");
        stringBuilder.append(sourceLat);
        stringBuilder.append(",");
        stringBuilder.append(sourceLon);
        stringBuilder.append("|name:");
        stringBuilder.append(Uri.encode(sourceAddress));
    }
        // Each endpoint is written as latlng:lat,lon followed by |name: and the encoded name, so
        // the name travels inside the origin or destination value.
        stringBuilder.append("&destination=latlng:");
        stringBuilder.append(desLat);
        stringBuilder.append(",");
        stringBuilder.append(desLon);
        stringBuilder.append("|name:");
        stringBuilder.append(Uri.encode(desAddress));

    String url = stringBuilder.toString();

    Intent intent = new Intent("android.intent.action.VIEW");
        intent.setPackage(PN_BAIDU_MAP);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
}
    /**
     * Treats (lat, lon) as a point (x, y) and takes its radius and angle. It nudges the radius by
     * a sine of y and the angle by a cosine of x, converts back, and adds fixed offsets. It
     * returns a new array with latitude at index 0 and longitude at index 1. Worked case: (0, 0)
     * gives z = 0 and theta = 0.000003, so the result is (0.0065, 0.006).
     */
    private static double[] gaoDeToBaidu(double lat, double lon)
    {
        double[] gps = new double[2];

        double x = lat;

        double y = lon;

        // 52.35987755982988 即 π * 3000 / 180
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * 52.35987755982988);

        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * 52.35987755982988);

        gps[0] = z * Math.cos(theta) + 0.0065;
        gps[1] = z * Math.sin(theta) + 0.006;

        return gps;
    }

    /**
     * A popup offering three map choices and a cancel button; the superclass receives the layout
     * resource and the id of the pop layout inside it.
     */
    public static class ThridpartMapNavigationChoicePopWindow extends ChoiceItemPopWindow
    {
        private Button btn_baidu;
        private Button btn_tencent;
        private Button btn_gaode;

        private Button btn_cancel;

        public ThridpartMapNavigationChoicePopWindow(Activity context, View.OnClickListener itemsOnClick)
        {
            super(context, itemsOnClick
                    , R.layout.chatting_location_goto_3rdnavi_choice_dialog
                    , R.id.chatting_location_goto_3rdnavi_choice_dialog_pop_layout);

            /* 输入法弹出时将主界面整体上推（比如此功能可保证当处于添加/修改/注册
             * 等界面中弹出输入法时不会挡住"确定"按钮）*/
            setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        @Override
        protected void initContentViewComponents(View contentView)
        {
            btn_tencent = (Button) contentView.findViewById(R.id.chatting_location_goto_3rdnavi_choice_dialog_btn_tencent);
            btn_baidu = (Button) contentView.findViewById(R.id.chatting_location_goto_3rdnavi_dialog_btn_pick_baidu);
            btn_gaode = (Button) contentView.findViewById(R.id.chatting_location_goto_3rdnavi_dialog_btn_pick_gaode);
            btn_cancel = (Button) contentView.findViewById(R.id.chatting_location_goto_3rdnavi_dialog_btn_cancel);

            // Cancel gets the superclass's own listener, while all three map buttons share the
            // caller's mItemsOnClick, so that listener has to tell them apart by view id.
            btn_cancel.setOnClickListener(createCancelClickListener());

            btn_tencent.setOnClickListener(mItemsOnClick);
            btn_baidu.setOnClickListener(mItemsOnClick);
            btn_gaode.setOnClickListener(mItemsOnClick);
        }
    }
}
