/*
 * Shows a row of tabs above a pager of WebViews, one per page fetched from the server. initView
 * requests the page list, translates each title on a background thread, then on the UI thread
 * fills the tab adapter, rebuilds the WebView list and refreshes the pager. Tab taps go through
 * itemClick and pager swipes through onPageSelected, and both end in the choice setter, which
 * redraws the old and new tab rows. Pages with a password stay hidden until the user enters it in
 * a dialog. The tab data and views must stay index-aligned, because itemClick reads both by the
 * same position.
 */
package com.renvovan.lan.fragment

import android.app.AlertDialog
import android.graphics.Typeface
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvovan.lan.adapter.BaseAdapter
import com.renvovan.lan.network.network.HttpClient
import com.renvovan.lan.network.network.request.BaseRequest
import com.renvovan.lan.network.network.response.GetPageListResponse
import com.renvovan.lan.util.H5Util
import com.renvovan.lan.view.HoldViewPager
import com.renvovan.rbchat.MyApplication
import com.renvovan.rbchat.R
import com.renvovan.rbchat.logic.main.MainActivity
import com.renvovan.rbchat.sqlite.MessageLanguageTable

class ZoneFragment(private val webChromeClient: WebChromeClient? = null) :
    BaseFragment(R.layout.fragment_zone) {
    // 定义变量来存储新的位置
    private var dX = 0f
    private var dY = 0f

    // 定义变量来存储初始触控位置
    private var initialX = 0f
    /**
     * Raw screen coordinates of the last ACTION_DOWN, compared with the release point to tell a
     * tap from a drag.
     */
    private var initialY = 0f

    /**
     * A release counts as a click only if it moved less than this on both axes: a 9 px horizontal
     * and 3 px vertical move is a click, but 10 px on either axis is not.
     */
    private val clickThreshold = 10 // 定义点击事件的阈值，单位为像素

    private val tabAdapter =
        object : BaseAdapter<GetPageListResponse.Bean>(R.layout.item_zone_tab) {
            init {
                setOnItemClickListener { _, _, position -> itemClick(position) }
            }

            override fun convert(holder: BaseViewHolder, item: GetPageListResponse.Bean) {
                // Tabs share the row width equally, so 1080 px with 4 tabs gives each tab 270 px;
                // convert runs only for existing items, so data is not empty here.
                holder.itemView.layoutParams.width =
                    requireView().findViewById<RecyclerView>(R.id.rvTab).width / data.size
                // The chosen tab is blue and shows its cursor, and every other tab is gray with
                // the cursor hidden.
                holder.setTextColor(
                    R.id.tvMain,
                    if (holder.layoutPosition == choice) 0xFF4C7DFF.toInt() else 0xFF777777.toInt()
                )
                holder.setGone(R.id.cursor, holder.layoutPosition != choice)
                holder.setText(R.id.tvMain, item.title)
            }
        }
    /**
     * Holds one WebView per page, in the same order as the tab list; the pager adapter reads it
     * directly.
     */
    var views = ArrayList<WebView>()
    private val viewPagerAdapter = object : PagerAdapter() {
        override fun getCount(): Int = views.size

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The WebView itself is returned as the page key, so the identity check in
            // isViewFromObject matches it.
            container.addView(views[position])
            return views[position]
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The view is only detached, not destroyed, so a page keeps its loaded content when
            // the user scrolls back to it.
            container.removeView(views[position])
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`
    }

    override fun initView() {
        doPost(HttpClient.api.getPageList(BaseRequest())) {
            // Titles are translated off the UI thread by mutating the beans in place before the
            // list is handed to the UI.
            Thread {
                for (bean in it) {
                    bean.title = MessageLanguageTable
                        .getInstance(context)
                        .translate2(bean.title)
                }
                activity?.runOnUiThread {
                    // The response can arrive after the fragment has left its activity, and this
                    // check stops requireContext from throwing then.
                    if (!isAdded || view == null) return@runOnUiThread
                    tabAdapter.setList(it)
                    // Old WebViews are destroyed before rebuilding, so a repeated load does not
                    // keep the previous set alive.
                    views.forEach { old -> old.destroy() }
                    views.clear()
                    for (bean in it) {
                        val webView = WebView(requireContext())
                        H5Util.initWebView(
                            requireContext(),
                            webView,
                            bean.url,
                        )
                        if (webChromeClient != null) {
                            webView.webChromeClient = webChromeClient
                        }
                        // Password pages start hidden, and itemClick makes them visible after the
                        // correct password is entered.
                        if (bean.password.isNotEmpty()) {
                            webView.visibility = View.GONE
                        }
                        views.add(webView)
                    }
                    viewPagerAdapter.notifyDataSetChanged()
                    if (it.size > 0) {
                        // The first tab is selected automatically only when page_state is 1; if
                        // that page has a password, the unlock dialog opens right away.
                        if (MyApplication.serviceSetting.page_state == 1) {
                            itemClick(0)
                        }
                    }
                }
            }.start()
        }
        requireView().findViewById<RecyclerView>(R.id.rvTab).layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvTab).adapter = tabAdapter
        requireView().findViewById<ImageView>(R.id.ivBack).visibility = View.GONE

        // The listener always returns true, so it consumes every touch on this layout.
        requireView().findViewById<FrameLayout>(R.id.msg_layout).setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    initialX = event.rawX
                    initialY = event.rawY
                    dX = view.x - event.rawX
                    dY = view.y - event.rawY
                }

                MotionEvent.ACTION_UP -> {
                    val deltaX = Math.abs(event.rawX - initialX)
                    val deltaY = Math.abs(event.rawY - initialY)
                    if (deltaX < clickThreshold && deltaY < clickThreshold) {
                        // 执行点击事件的代码
                        val mainActivity = activity as MainActivity
                        mainActivity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).visibility = View.VISIBLE
                        mainActivity.findViewById<HoldViewPager>(R.id.contentViewPager).currentItem = 1
                    }
                }
            }
            true
        }

        requireView().findViewById<HoldViewPager>(R.id.vpMain).adapter = viewPagerAdapter
        requireView().findViewById<HoldViewPager>(R.id.vpMain)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                    // Swiping updates choice so that the tab highlight follows the visible page.
                    choice = position
                }

                override fun onPageScrollStateChanged(state: Int) {
                }

            })
    }

    /**
     * The setter notifies both the previous and the new row so that only those two tabs rebind;
     * when the values are equal, the same row is refreshed twice.
     */
    var choice: Int = 0
        set(value) {
            val oldChoice = field
            field = value
            tabAdapter.notifyItemChanged(oldChoice)
            tabAdapter.notifyItemChanged(value)
        }

    /**
     * Badge count: zero or less hides it, 1 to 99 shows the number, and 100 or more shows "99+";
     * with no view yet, nothing changes.
     */
    fun setNumber(number: Int) {
        val tv = this.view?.findViewById<TextView>(R.id.main_alarms_list_item_flagNumView)
        if (number > 0) {
            tv?.visibility = View.VISIBLE
            if (number > 99) {
                tv?.text = "99+"
            } else {
                tv?.text = number.toString()
            }
        } else {
            tv?.visibility = View.GONE
        }
    }

    fun itemClick(position: Int) {
        // Positions with no matching WebView are ignored, for example a tab clicked before the
        // views are rebuilt.
        if (views.size > position) {
            val bean = tabAdapter.getItem(position)
            val password = bean.password
            val view = views[position]
            if (password.isNotEmpty()) {
                val et = EditText(requireContext())
                et.hint = et.context.getText(R.string.enter_password)
                et.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                et.typeface = Typeface.DEFAULT

                et.textSize = 14f

                val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
                builder.setMessage(requireContext().getText(R.string.unlock_page)).setView(et)
                    .setPositiveButton(requireContext().getText(R.string.OK)) { _, _ ->
                        val etVal = et.text.toString()
                        if (etVal == password) {
                            // Clearing the stored password means later taps skip the dialog until
                            // a reload brings fresh beans.
                            bean.password = ""
                            view.visibility = View.VISIBLE
                            choice = position
                            // The pager moves only when the page has a url, but choice still
                            // changes, so the tab highlight moves either way.
                            if (bean.url != null) {
                                requireView().findViewById<HoldViewPager>(R.id.vpMain).currentItem = position
                            }
                        } else {
                            Toast.makeText(
                                requireContext(),
                                requireContext().getText(R.string.passwordError),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }.setNegativeButton(requireContext().getText(R.string.cancel), null)
                builder.create().show()
            } else {
                // A page without a password is selected at once, with the same url check before
                // the pager moves.
                choice = position
                if (bean.url != null) {
                    requireView().findViewById<HoldViewPager>(R.id.vpMain).currentItem = position
                }
            }
        }
    }
}
