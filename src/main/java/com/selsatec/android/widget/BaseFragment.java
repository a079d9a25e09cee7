/*
 * Abstract base for the app's fragments that fixes the setup order and adds shared helpers.
 * Creation calls an optional hook, and view creation reads the arguments, builds the view, then
 * wires listeners and other setup. The helpers reach the application's IM client manager,
 * resources and context, and refresh only the on-screen rows of a RecyclerView.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.ToolKits;
import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.http.logic.dto.UserEntity;

public abstract class BaseFragment extends Fragment
{
    private static final String TAG = "BaseFragment";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so subclasses see the restored fragment state.
        onCreateAfter();
    }

    protected void onCreateAfter()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Arguments are handed over before the views are built, so initViews can use them;
        // listeners are attached only once the root view exists.
        Bundle args = getArguments();
        if (args != null)
        {
            initDataFromIntent(args);
        }
        View root = initViews(inflater, container);
        initListeners();
        initOthers();
        return root;
    }

    protected abstract View initViews(LayoutInflater inflater, ViewGroup container);

    protected void initDataFromIntent(Bundle args) {}

    protected void initListeners() {}

    protected void initOthers() {}

    public String $$(int id)
    {
        // Uses getResources(), so it needs the fragment to be attached.
        return getResources().getString(id);
    }

    private String i18n(int id, Object... args) {
        return ToolKits.i18n(getContext(), id, args);
    }

    protected UserEntity lu()
    {
        // Any failure in the lookup is logged and gives null, so callers must check for null.
        try
        {
            return MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
        }
        catch (Exception e)
        {
            Log.w(TAG, e);
        }

        return null;
    }

    protected IMClientManager imc()
    {
        return MyApplication.getInstance2().getIMClientManager();
    }

    public Context c()
    {
        return this.getContext();
    }

    public Activity a()
    {
        return this.getActivity();
    }

    // Refreshes only the items currently visible in the list.
    public void notifyVisibleDataSetChanged(LinearLayoutManager layoutManager, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter)
    {
        try
        {
            if (layoutManager != null && adapter != null)
            {
                int startIndex = layoutManager.findFirstVisibleItemPosition();
                int endIndex = layoutManager.findLastVisibleItemPosition();
                // The positions are inclusive: first 3 and last 7 give len 5, covering rows 3 to
                // 7.
                int len = endIndex - startIndex + 1;
                // The non-null payload lets the adapter do a partial rebind of those rows instead
                // of a full one.
                adapter.notifyItemRangeChanged(startIndex, len, "any");
            }
            else
            {
                Log.w(TAG, "无效的参数：layoutManager=" + layoutManager + "， adapter=" + adapter);
            }
        }
        catch (Exception e)
        {
            Log.w(TAG, e);
        }
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returns false for every event.
        return false;
    }
}
