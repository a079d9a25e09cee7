/*
 * Maps each int constant declared in MsgType to a dense, zero-based list item view type, so
 * adapter view types stay contiguous however the constant values are spaced. The constructor reads
 * every declared field of MsgType by reflection into fildsIndexForValue. Each entry is keyed by
 * the constant's value and holds its declaration index. getItemViewType looks a message type up in
 * that map, and getViewTypeCount doubles the map size to cover both directions. The map is filled
 * once at construction and only read afterwards; getInstance hands out one lazily created shared
 * instance.
 */
package com.renvovan.rbchat.logic.chat_root;

import android.util.Log;

import com.renvovan.rbchat.im.dto.MsgType;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * 自动管理聊天列表中消息itemType类型的算法类的实现。
 *
 * 传统方式的计算方式是，把一个int型的所有取值，手动排序好（而且要检查连续性），然后由
 * <code>MsgType</code>类中的具有逻辑意义的的常量直接赋给业务逻辑所需要的不同的ViewType，
 * 这种方式在以下两个方面存在缺陷：1）费事；2）易出错，如果取值不连续，则相关的ViewType还需要同步地进行调整。
 * <code>ChattingListItemTypeManager</code>类的作用，就是使聊天消息itemType的计算在
 * 任何时候都是自动进行的（不需要手动配置），不再需要你在计算ItemViewType时，去考虑这个int型的下一个应该是几、
 * 上一个应该是几，而是在<code>MsgType</code>中定义几个常量，就会自动为聊天消息计算出几种ViewType。</p>
 */
public class ChattingListItemTypeManager
{
    private static final String TAG = ChattingListItemTypeManager.class.getSimpleName();

    /**
     * 利用反射技术结合 {@link MsgType}聊天类型常量定义，而自动计算出应该是多少个itemType。
     * <p>
     * <b>额外提醒：</b>在使用此方法来获得一个itemtype时，为了防止扰乱逻辑和各类常量的混乱
     * 请设计好各级容器中最后一级的消息类型从哪里开始，比如文字类型消息为<code>0-99</code>的范围...，
     * 系统内置Layout为<code>100-199</code>的范围...等等，然后在<code>MsgType</code>中定义各类常量，
     * 再就可以用此方法非常方便的转换和自动计算itemType的值了（参见{@link #getItemViewType(int, boolean)}）
     * <p>
     * 这样做的奥妙在于：在你的App的聊天时，随着业务的不断发展，聊天消息类型肯定越来越多，比如
     * 某个时候你需要添加一个红包消息类型时，传统的做法就是要将此itemtype的类型常量值设为上一个
     * 消息类型常量值+1，然后重新设置其它所有ViewType的int常量值...这样的难以维护的且常常会出错，
     * 而用此方法就不用矛盾啦：你只需要添加一个常量<code>MSG_TYPE_RED_PACKET = 65;</code>就ok，
     * 只要不改变现在已有的前面的最后一个itemtype（如看到定义的范围为100-199），那么你的
     * <code>MSG_TYPE_RED_PACKET</code>一定能正常工作且不出现未预期的意外。
     *
     * 通过本方法的封装，我们的App可以在任意时刻添加任意多种类型的聊天消息，而让与之配套的itemType
     * 的计算变的自动且简单起来！
     *
     * @param msgType      聊天消息类型
     * @param withDirecton 是否为包含聊天消息的发送/接收方向标记，true表示是，否则不是
     * @return 对应的itemType值，出错时返回0
     */
    public int getItemViewType(int msgType, boolean withDirecton)
    {
        // A msgType that is not in the map makes get return null, and unboxing it throws, so the
        // catch turns any unknown type into view type 0. Example: constants 0, 1 and 100 declared
        // in that order give a map of size 3. msgType 100 then yields 2 without direction and 2 +
        // 3 = 5 with it.
        try
        {
            if (!withDirecton)
                return fildsIndexForValue.get(msgType); // typeType的值定义原本就是从0-x的
            else
                return fildsIndexForValue.get(msgType) + this.fildsIndexForValue.size(); // ListView的ItemType起始值为0-x，所以发/收两类型值为0-2x
        }
        catch (Exception e)
        {
            Log.e(TAG, "【聊天列表type管理器】【致命错误！】getItemViewType()时发生错误，请检查您的 com.renvovan.rbchat.im.dto.MsgType 接口中定义的常量值！", e);
            return 0; // 如出现错误，就返回这个值
        }
    }

    /**
     * 用于ChattingListAdapter的getViewTypeCount()实现。
     *
     * @return 发/收两个方向的itemType总数
     */
    public int getViewTypeCount()
    {
        // With three constants this is 6, which covers indexes 0..2 for one direction and 3..5 for
        // the other, as produced by getItemViewType.
        return this.fildsIndexForValue.size() * 2;
    }

    // ########################## Begin of Singleton Implementation
    private static ChattingListItemTypeManager instance = null;

    public ChattingListItemTypeManager()
    {
        // get all int constants from the class-definition
        try
        {
            // Instance field initializers run before the constructor body, so the map already
            // exists here. Each field's declaration position i becomes its index, and a value
            // declared twice keeps the later index. The MsgTypeClass instance is the object handed
            // to getInt; interface fields are static, so getInt reads them regardless of it.
            MsgType mtc = new MsgTypeClass();
            Field[] fs = MsgType.class.getDeclaredFields();
            for (int i = 0; i < fs.length; i++)
            {
                Field f = fs[i];
                this.fildsIndexForValue.put(f.getInt(mtc), i); // 常量值为key，声明序号为value

                Log.i(TAG, "【聊天列表type管理器】>>>> 聊天消息类型常量名=" + f.getName() + ", 常量值=" + f.getInt(mtc) + ", 索引值=" + i);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "【聊天列表type管理器】【致命错误！】在自动计算聊天列表itemType和itemCount过程中发生错误，请检查您的 com.renvovan.rbchat.im.dto.MsgType 接口中定义的常量值！", e);
        }
    }

    /**
     * 返回聊天列表type管理器的实例对象，供使用单例哦！
     *
     * @return 单例对象
     */
    public static ChattingListItemTypeManager getInstance()
    {
        if (instance == null)
            instance = new ChattingListItemTypeManager();
        return instance;
    }

    // ########################## End of Singleton Implementation

    /**
     * 利用HashMap来存放MsgType中所定义的所有整型常量值的容器。
     * 映射结果是：整型常量为key，该常量在MsgType中的声明序号（从0开始）为value。这么做的用意是
     * 聊天消息itemtype不能有间隔，就好象ListView#int getItemViewType(int position)
     * 中所要求的：itemVeiwType的值必须是从0到getViewTypeCount()-1的整型值。
     */
    @SuppressWarnings("rawtypes")
    private HashMap<Integer, Integer> fildsIndexForValue = new HashMap<Integer, Integer>();

    public class MsgTypeClass implements MsgType
    {
    }

}
