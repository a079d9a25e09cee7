/*
 * Defines the two text prefixes stored in the app's QR codes, builds code strings by appending a
 * value to a prefix, and splits a scanned string back into prefix and value. Splitting keys on the
 * last slash, so a prefix keeps its trailing slash and the value is whatever follows it.
 * QRCodeData carries the two parts and has chainable setters.
 */
package com.renvovan.rbchat.logic.qrcode.utils;

import android.util.Log;

/**
 * 二维码的各种scheme定义。
 *
 * <p>
 * 【此类的功能】：
 * <ol>
 *     <li>定义自定义二维码数据存储scheme；</li>
 *     <li>对qrcode中保存的数据进行解析；</li>
 * </ol>
 *
 */
public class QRCodeScheme {
    private static final String TAG = QRCodeScheme.class.getSimpleName();

    /**
     * 添加好友的scheme头部：校验此scheme后，字符串中如果还有更多数据，则后面的字符串应该是该用户的uid。
     */
    public final static String QR_CODE_SCHEME_ADD_USER = "52im_rainbowchat://add_user/";

    /**
     * 邀请加入群聊的scheme头部：校验此scheme后，后面的字符串应包含群id和校验数据字符串在内的字符串。
     */
    public final static String QR_CODE_PSCHEME_JOIN_GROUP = "52im_rainbowchat://join_group/";


    /**
     * 判断给定的二维码字符串是否用于“添加好友”的。
     *
     * @param scheme scheme形式的二维码字符串
     * @return
     */
    public static boolean isAddUserQRCode(String scheme) {
        // Compares with equals against the full prefix, so pass the scheme part returned by
        // parseCodeData, not the whole code string; a null argument gives false.
        return QR_CODE_SCHEME_ADD_USER.equals(scheme);
    }

    /**
     * 判断给定的二维码字符串是否用于“加群”的。
     *
     * @param scheme scheme形式的二维码字符串
     * @return
     */
    public static boolean isJoinGroupQRCode(String scheme) {
        return QR_CODE_PSCHEME_JOIN_GROUP.equals(scheme);
    }

    /**
     * 将给定的scheme和value组合成符合RainbowChat的二维码中专存储字符串的形式。
     *
     * @param scheme
     * @param value
     * @return
     */
    public static String constructCodeStr(String scheme, String value) {
        // Plain concatenation with no separator added; both prefixes already end in a slash.
        return scheme + value;
    }

    /**
     * 构造“添加用户”功能的二维码存储字符串。
     *
     * @param uid 添加用户时用户uid
     * @return
     */
    public static String constructAddUserCodeStr(String uid) {
        return constructCodeStr(QR_CODE_SCHEME_ADD_USER, uid);
    }

    /**
     * 构造加群功能的二维码存储字符串。
     *
     * @param gid 群id
     * @param joinGroupValiKey 加群验证的key
     * @return
     */
    public static String constructJoinGroupCodeStr(String gid, String joinGroupValiKey) {
        return constructCodeStr(QR_CODE_PSCHEME_JOIN_GROUP, constructJoinGroupCodeSubStr(gid, joinGroupValiKey));
    }

    /**
     * 构造加群功能的二维码存储字符串。
     *
     * <p>
     * 此方法与方法{@link #constructJoinGroupCodeStr(String, String)}的区别是，此方法只构造value部分，而QRCodeScheme#constructJoinGroupCodeStr(String, String)方法会
     * 在构造好的value字符串前拼接scheme字符串，并返回最终存在二维码中的字符串。
     *
     * @param gid 群id
     * @param joinGroupValiKey 加群验证的key
     * @return
     */
    public static String constructJoinGroupCodeSubStr(String gid, String joinGroupValiKey) {
        // The value is the group id and the key joined by a single underscore, with no other
        // encoding.
        return gid+"_"+joinGroupValiKey;
    }


    /**
     * 把给定的二维码区域的字符串解析成{@link com.renvovan.rbchat.logic.qrcode.utils.QRCodeScheme.QRCodeData}对象实例。
     *
     * @param codeStr 二维码区域的字符串内容
     * @return
     */
    public static QRCodeData parseCodeData(String codeStr) {
        // A null input returns this object with both fields still null.
        QRCodeData cd = new QRCodeData();

        if(codeStr != null) {
            try {
                // lastIndexOf returns -1 when there is no slash, so the scheme becomes empty and
                // the whole input becomes the value; for example, "hello" gives the scheme "" and
                // the value "hello".
                String schemeStr = codeStr.substring(0, codeStr.lastIndexOf("/") + 1);
                String valueStr = codeStr.substring(codeStr.lastIndexOf("/") + 1);
                cd.setScheme(schemeStr)
                .setValue(valueStr);
            }catch (Exception e) {
                Log.w(TAG, "无效的qrcodeStr="+codeStr);
            }
        }

        return cd;
    }


    /**
     * RainbowChat中二维码中的存储格式：scheme/value
     */
    public static class QRCodeData {
        private String scheme = null;
        private String value = null;

        public QRCodeData() {
        }

        public String getScheme() {
            return scheme;
        }

        public QRCodeData setScheme(String scheme) {
            this.scheme = scheme;
            return this;
        }

        public String getValue() {
            return value;
        }

        public QRCodeData setValue(String value) {
            this.value = value;
            return this;
        }
    }
}
