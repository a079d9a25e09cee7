/*
 * Reports whether the running device can play video by checking its manufacturer and model against
 * three known pairs that cannot. Every other device is reported as supported, after logging its
 * model, build version and manufacturer.
 */
package net.renvovan.rainbowav.sdk.util;

import android.os.Build;
import android.util.Log;

public class DeviceUtil {
    public static final int DEVICE_NOT_SUPPORT=1;
    public static final int SDK_NOT_SUPPORT=2;
    public static final int DEVICE_SUPPORT=0;

    private static String TAG=DeviceUtil.class.getSimpleName();

    /**
     * Returns one of the int codes above; the build version is only logged and never affects the
     * result.
     */
    public static int getDeviceVideoSupport(){
        String model=Build.MODEL;
        String version=Build.VERSION.INCREMENTAL;
        String manufacturer=Build.MANUFACTURER;
        Log.d(TAG,"Model: "+model+"\n"
                +"Version: "+version+"\n"
                +"Manufacturer: "+manufacturer);
        // Manufacturer and model must both match, ignoring case; a HUAWEI device with model C8501
        // falls through and gets DEVICE_SUPPORT.
        if(manufacturer.equalsIgnoreCase("HUAWEI")
                && model.equalsIgnoreCase("C8500")){
            Log.d(TAG,"DEVICE_NOT_SUPPORT");
            return DEVICE_NOT_SUPPORT;
        }
        if(manufacturer.equalsIgnoreCase("Samsung")
                && model.equalsIgnoreCase("GT-I5508")){
            Log.d(TAG,"DEVICE_NOT_SUPPORT");
            return DEVICE_NOT_SUPPORT;
        }
        if(manufacturer.equalsIgnoreCase("FIH")
                && model.equalsIgnoreCase("SH8128U")){
            Log.d(TAG,"DEVICE_NOT_SUPPORT");
            return DEVICE_NOT_SUPPORT;
        }
        return DEVICE_SUPPORT;
    }
}
