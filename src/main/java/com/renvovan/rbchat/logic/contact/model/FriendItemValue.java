/*
 * Wraps a UserEntity as one contact-list row and precomputes two values from its display name: a
 * pinyin sort key and a one-letter category header. fromUserInfo builds one row. fromUserInfos
 * builds every row, sorts them by that key, then walks the sorted list once to flag the first row
 * of each category, so the flags depend on that sort order. The input list is only read, never
 * modified.
 */
package com.renvovan.rbchat.logic.contact.model;

import android.text.TextUtils;
import android.util.Log;

import com.selsatec.android.ToolKits;
import com.renvovan.rbchat.http.logic.dto.UserEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 联系人列表中的联系人数据实体封装UI展现对象。
 *
 */
public class FriendItemValue {
    private final static String TAG = FriendItemValue.class.getSimpleName();

    /** 封装好友信息实体的DTO */
    private UserEntity friendInfo;

    /**
     * 拼音
     * 中文姓名(包含昵称、群昵称)时的拼音表示
     */
    private String nameWithPinyin;

    /** 分类目录关键字：拼音首字母（大写），首字母不是英文字母时为"#" */
    private String category = "";

    /** 是否显示该条对象需要按规则分类显示出来 */
    private boolean showCategory;

    public FriendItemValue(UserEntity friendInfo) {
        this.friendInfo = friendInfo;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getNameWithPinyin() {
        return nameWithPinyin;
    }

    public void setNameWithPinyin(String nameWithPinyin) {
        this.nameWithPinyin = nameWithPinyin;
    }

    public boolean isShowCategory() {
        return showCategory;
    }

    public void setShowCategory(boolean showCategory) {
        this.showCategory = showCategory;
    }

    public UserEntity getFriendInfo() {
        return friendInfo;
    }

    public void setFriendInfo(UserEntity friendInfo) {
        this.friendInfo = friendInfo;
    }

//**************************************************************************************** Attribute Set Get END

    /**
     * 由用户信息生成列表项对象，并算出其拼音名和分类目录.
     */
    public static FriendItemValue fromUserInfo(UserEntity userInfo) {
        FriendItemValue contactObj = null;

        {
            contactObj = new FriendItemValue(userInfo);

            // The display name (nickname with remark) drives both keys. An empty or null name
            // leaves category at "" and sets the sort key to "", so such rows sort ahead of all
            // others.
            String name4display = userInfo.getNickNameWithRemark();
            if (!TextUtils.isEmpty(name4display)) {
                // 中文姓名需要获得拼音
                String pinyin = ToolKits.getPinyin(name4display);
                // Only the first pinyin character, upper-cased, is tested. For example, pinyin
                // "zhangsan" gives 'Z' and category "Z", while pinyin starting with a digit, such
                // as "3k", falls outside A–Z.
                char first = pinyin.toUpperCase().charAt(0);
                String firstChar = "";
                if (first < 'A' || first > 'Z') {
                    // 首字母不是英文字母时归入"#"，并加"{"前缀使其排在字母之后
                    firstChar = "#";
                    // '{' comes right after 'z' in character order, so "{3k" sorts after every
                    // letter-initial key and the "#" group ends up last.
                    contactObj.setNameWithPinyin("{" + pinyin);
                } else {
                    firstChar = first + "";
                    contactObj.setNameWithPinyin(pinyin);
                }
                contactObj.setCategory(firstChar);
            } else {
                contactObj.setNameWithPinyin("");
            }
        }

        return contactObj;
    }

    /**
     * 把原始用户信息数据（userInfosFromServer）转换为整理好界面样式的FriendItemValue列表。
     *
     * @param userInfosFromServer 原始用户信息数据
     * @return 分好组的List<FriendItemValue>（没有好友时为空列表），无数据或出错时返回null
     */
    public static List<FriendItemValue> fromUserInfos(List<UserEntity> userInfosFromServer) {
        // A null input returns null; an empty input yields an empty list.
        if (userInfosFromServer != null) {
            try {
                List<FriendItemValue> dataList = new ArrayList<>(userInfosFromServer.size());
                for (UserEntity userInfo : userInfosFromServer) {
                    FriendItemValue obj = fromUserInfo(userInfo);
                    dataList.add(obj);
                }

                // 排序
                Collections.sort(dataList, (o1, o2) -> o1.getNameWithPinyin().compareToIgnoreCase(o2.getNameWithPinyin()));

                // The sort compares nameWithPinyin ignoring case, and every row from fromUserInfo
                // has a non-null key. Rows sharing a category are therefore adjacent, and only the
                // first of each run is flagged: sorted categories A, A, B give true, false, true,
                // while other rows keep the default false.
                String oldCategory = null;
                for (FriendItemValue dto : dataList) {
                    String category = dto.getCategory();
                    if (oldCategory == null || !oldCategory.equals(category)) {
                        dto.setShowCategory(true);
                    }
                    oldCategory = category;
                }

                return dataList;
            } catch (Exception e) {
                // Any exception while converting or sorting is logged, and the method then falls
                // through to return null rather than a partial list.
                Log.w(TAG, "【TODO Fix】FriendItemValue.fromUserInfos()方法中发生异常：" + e.getMessage(), e);
            }
        }

        return null;
    }
}
