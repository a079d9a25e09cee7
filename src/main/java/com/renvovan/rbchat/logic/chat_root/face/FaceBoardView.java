/*
 * Bottom panel under the chat input that hosts EmojiPageFragment and switches between the emoji
 * board and the soft keyboard. After XML inflation, onFinishInflate registers it as a keyboard
 * listener and adds the fragment into the face container. Buttons given the listeners from
 * getFunctionBtnListener then toggle between panel and keyboard, and an opening keyboard hides the
 * panel. layoutType records which panel was last requested, and OnToolBoxListener is told when the
 * emoji panel shows or hides. The host must be a FragmentActivity, and setInputEt must be called
 * before any button is used.
 */
package com.renvovan.rbchat.logic.chat_root.face;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selsatec.android.ToolKits;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.model.FaceEntity;
import com.renvovan.rbchat.utils.SoftKeyboardStateHelper;

/**
 * 输入框下面的表情面板布局视图.
 */


/*
 * 增加键盘的弹出监听。
 *  */
public class FaceBoardView extends LinearLayout implements SoftKeyboardStateHelper.SoftKeyboardStateListener
{
    /**
     * 表示表情面板显示
     */
    public static final int LAYOUT_TYPE_FACE = 1;
    /**
     * 表示表情面板不显示
     */
    public static final int LAYOUT_TYPE_HIDE = 0;

    private Context context;
    private EditText inputET;
    private LinearLayout mRlFace;
    private int layoutType;
    private OnToolBoxListener mFaceListener;
    private EmojiPageFragment emojiPageFragment;

    public FaceBoardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.layoutType=LAYOUT_TYPE_HIDE;
        init(context);
    }

    public FaceBoardView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.layoutType=LAYOUT_TYPE_HIDE;
        init(context);
    }

    public FaceBoardView(Context context)
    {
        // Android calls onFinishInflate only after XML inflation, so a view built in code through
        // this constructor never creates its fragment or finds mRlFace.
        this(context, null);
    }

    public void setInputEt(EditText inputET)
    {
        this.inputET=(inputET);
    }

    private void init(Context context)
    {
        this.context = context;
        View v = View.inflate(context, R.layout.chatting_face_mainboard_view, null);
        addView(v);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        addKeyboardStateListener();
        initWidget();
    }

    /**
     * App主体键盘显示与隐藏的监听
     */
    private void addKeyboardStateListener()
    {
        View view = ((Activity) getContext()).getWindow().getDecorView();
        SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(view);
        softKeyboardStateHelper.addSoftKeyboardStateListener(this);
    }

    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx)
    {
        hideLayout();
    }

    @Override
    public void onSoftKeyboardClosed()
    {
    }

    private void initWidget()
    {
        mRlFace = (LinearLayout) findViewById(R.id.toolbox_layout_face);
        FragmentManager supportFragmentManager = ((FragmentActivity)context).getSupportFragmentManager();
        // The fragment is created here, so setOnOperationListener only works once this has run.
        // commit is asynchronous, so the fragment's own views appear later.
        FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
        emojiPageFragment = new EmojiPageFragment();

        beginTransaction.add(R.id.toolbox_layout_face, emojiPageFragment);
        beginTransaction.commit();

    }

    private void changeLayout(int layoutType)
    {
        this.layoutType= layoutType;
    }


    public View.OnClickListener getFunctionBtnListener(final int type)
    {
        return v -> {
            // Example with LAYOUT_TYPE_FACE: the first tap finds the panel hidden, hides the
            // keyboard, records type 1 and shows the panel. A second tap finds it visible with the
            // same type, hides it and brings the keyboard back.
            if (isShow() && type== layoutType)
            {
                hideLayout();
                ToolKits.showInputMethod((Activity) context, inputET);
            } else
            {
                ToolKits.hideInputMethod((Activity) context, inputET);
                changeLayout(type);
                showLayout();
                inputET.requestFocus();
            }
        };
    }


    /**
     * 显示功能布局.
     */
    public void showLayout()
    {
        ToolKits.hideInputMethod((Activity) context, inputET);

        // The panel becomes visible 50 ms after the input method hide was requested; a listener,
        // when set, is told once, after the panel shows.
        mRlFace.postDelayed(() -> {
            mRlFace.setVisibility(View.VISIBLE);
            if (mFaceListener !=  null)
                mFaceListener.onShowFace();

        }, 50);
    }

    /**
     * 功能布局是否显示.
     */
    public boolean isShow()
    {
        // Reads the container's visibility, so during the 50 ms delay after showLayout it still
        // reports hidden.
        return mRlFace.getVisibility() == View.VISIBLE;
    }

    /**
     * 隐藏功能布局.
     */
    public void hideLayout()
    {
        // The visibility check makes repeated calls harmless, as when showing the keyboard from
        // getFunctionBtnListener also triggers onSoftKeyboardOpened.
        if (isShow())
        {
            mRlFace.setVisibility(View.GONE);

            // onHideFace fires only if the last requested type was the emoji board; with the
            // initial LAYOUT_TYPE_HIDE no callback is made.
            if (layoutType== LAYOUT_TYPE_FACE && mFaceListener != null)
                mFaceListener.onHideFace();
        }
    }


    public void setOnOperationListener(FaceOnOperationListener listener) {
        this.emojiPageFragment.setOnOperationListener(listener);
    }

    public interface FaceOnOperationListener
    {
        /**
         * 选中一个表情.
         *
         * @param faceEntity
         */
        void selectedIEmoji(FaceEntity faceEntity);

        /**
         * 选中了表情键盘中的删除按钮.
         */
        void selectedBackSpaceInIEmoji();
    }


    /**
     * 设置监听表情面板显示和隐藏的监听器.
     * */
    public void setOnToolBoxListener(OnToolBoxListener listener)
    {
        this.mFaceListener=listener;
    }

    /**
     * 信息界面底部的输入辅助界面（表情）显示或隐藏的监听接口
     */
    public interface OnToolBoxListener
    {
        void onShowFace();
        void onHideFace();

    }


}
