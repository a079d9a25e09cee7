/*
 * Shows one conversation's history as two swipeable pages, a grid of images and videos and a list
 * of files, under a two-label tab strip. newIntent starts the activity with a user id and a chat
 * type, and the lazy properties read them back from the intent. initView builds both pages at
 * once, and each page queries the message provider picked by type and loads the result into its
 * adapter. The tab strip and the pager keep each other in step: a tab tap moves the pager, and a
 * page change updates tabAdapter.choice, which redraws the old and new tabs.
 */
package com.renvovan.lan.activity

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.selsatec.epc.common.util.CommonUtils
import com.renvovan.lan.adapter.BaseAdapter
import com.renvovan.lan.adapter.PagerAdapter
import com.renvovan.rbchat.MyApplication
import com.renvovan.rbchat.R
import com.renvovan.rbchat.logic.chat_root.AbstractChattingListAdapterExt
import com.renvovan.rbchat.logic.chat_root.model.FileMeta
import com.renvovan.rbchat.logic.chat_root.model.Message
import com.renvovan.rbchat.logic.chat_root.sendfile.SendFileHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

//通讯记录
class HistoryActivity : BaseActivity() {

    companion object {
        /**
         * Starts the activity itself instead of returning the Intent; the "userId" and "type"
         * extra keys must match the ones read by the lazy properties below.
         */
        fun newIntent(context: Context, userId: String, type: Int) {
            val intent = Intent(context, HistoryActivity::class.java)
            intent.putExtra("userId", userId)
            intent.putExtra("type", type)
            context.startActivity(intent)
        }
    }

    /**
     * Read on first access from the launching intent; null when the extra is absent.
     */
    val userId: String? by lazy {
        intent.getStringExtra("userId")
    }

    // 0: friend chat, 3: private chat, anything else: group chat
    val type: Int by lazy {
        // A missing extra defaults to 0, so the screen then reads friend messages.
        intent.getIntExtra("type", 0)
    }

    override fun getActivityName(): String {
        return getString(R.string.chats)
    }

    /**
     * Grid cell for each media message, bound from the rows loaded in tabMedia.
     */
    private val mediaAdapter =
        object : BaseAdapter<Message>(R.layout.item_history_media) {
            init {
                setOnItemClickListener { adapter, view, position ->
                }
            }

            override fun convert(holder: BaseViewHolder, item: Message) {
                // Only msgType 1 and 6 load a thumbnail; any other value leaves ivMain as it was.
                when (item.msgType) {
                    // image
                    1 -> {
                        AbstractChattingListAdapterExt.loadImage(
                            context!!,
                            holder.getView<ImageView>(com.white.sugar.im.R.id.ivMain),
                            item
                        )
                    }
                    // video
                    6 -> {
                        AbstractChattingListAdapterExt.loadVideoThumb(
                            context!!,
                            holder.getView<ImageView>(com.white.sugar.im.R.id.ivMain),
                            item
                        )
                    }
                }
                // Shows the play overlay only on video cells and hides it on all others.
                holder.setVisible(
                    R.id.ivVideo,
                    item.msgType == 6
                )
            }
        }

    /**
     * Row for each file message loaded in tabFile.
     */
    private val fileAdapter =
        object : BaseAdapter<Message>(R.layout.item_history_file) {
            init {
                setOnItemClickListener { adapter, view, position ->
                }
            }

            override fun convert(holder: BaseViewHolder, item: Message) {
                // The message text holds the file metadata as JSON; when parsing yields null, no
                // field of the row is bound.
                val fileMeta = FileMeta.fromJSON(item.text)
                fileMeta?.let { meta ->
                    holder.setText(
                        R.id.tvFileName,
                        meta.fileName
                    )
                    holder.setImageDrawable(
                        R.id.ivIcon,
                        AppCompatResources.getDrawable(
                            context!!,
                            SendFileHelper.getFileIconDrawableId(meta.fileName)
                        )
                    )
                    // Joins the readable file size (precision argument 2) and the message time,
                    // formatted as year-month-day hour:minute:second, with a middle dot between
                    // them.
                    holder.setText(
                        R.id.tvAttribute,
                        "${CommonUtils.getConvenientFileSize(meta.fileLength.toDouble(), 2)} \u30fb ${
                            SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss",
                                Locale.getDefault()
                            ).format(
                                Date(item.date)
                            )
                        }"
                    )
                }
            }
        }
    /**
     * Lazy because convert reads the rvTab view, which exists only after setContentView in
     * initView. Label order matches page order: index 0 is media, index 1 is files.
     */
    private val tabAdapter by lazy {
        object : BaseAdapter<Int>(
            R.layout.item_history_tab, listOf(R.string.media, R.string.general_bigfile_desc)
        ) {
            /**
             * Index of the highlighted tab. The setter notifies both the previous and the new
             * position, so only those two rows rebind and the old highlight clears.
             */
            var choice: Int = 0
                set(value) {
                    val pre = field
                    field = value
                    notifyItemChanged(pre)
                    notifyItemChanged(field)
                }

            /**
             * Moves the highlight on a tap before handing the click to the base adapter's
             * handling.
             */
            override fun setOnItemClick(v: View, position: Int) {
                choice = position
                super.setOnItemClick(v, position)
            }

            override fun convert(holder: BaseViewHolder, item: Int) {
                // Splits the rvTab width evenly, so two tabs on a 720 px strip get 360 px each; an
                // unmeasured strip has width 0 and yields 0-width tabs.
                holder.itemView.layoutParams.width = findViewById<RecyclerView>(R.id.rvTab).width / data.size
                holder.setText(R.id.tvMain, item)
                // The selected tab gets the darker text colour and the visible cursor; every other
                // tab gets the lighter colour and no cursor.
                holder.setTextColor(
                    R.id.tvMain,
                    if (holder.adapterPosition == choice) 0xFF333333.toInt() else 0xFF777777.toInt()
                )
                holder.setVisible(R.id.cursor, holder.adapterPosition == choice)
            }
        }
    }

    override fun initView() {
        // Must come first: the findViewById calls below and tabAdapter's convert all need this
        // layout.
        setContentView(R.layout.activity_history)
        // Both pages are created here, so both database queries run once when the screen opens.
        findViewById<ViewPager>(R.id.vpMain).adapter = PagerAdapter(
            listOf(
                tabMedia(),
                tabFile()
            )
        )
        findViewById<RecyclerView>(R.id.rvTab).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rvTab).adapter = tabAdapter
        // Tap to page; the pager's onPageSelected then writes choice again with the same index.
        tabAdapter.setOnItemClickListener { adapter, view, position ->
            findViewById<ViewPager>(R.id.vpMain).currentItem = position
        }
        findViewById<ViewPager>(R.id.vpMain).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(position: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Swiping keeps the tab highlight on the page now shown.
            override fun onPageSelected(position: Int) {
                tabAdapter.choice = position
            }

        })
    }

    private fun tabMedia(): View {
        // Three thumbnails per row.
        return RecyclerView(context).apply {
            layoutManager = GridLayoutManager(context, 3)
            adapter = mediaAdapter
            // quotes doubled so the id stays inside the SQL string literal
            val sqlUserId = userId?.replace("'", "''")
            // Type 0 reads friend messages keyed by _uid, type 3 reads private messages keyed by
            // _uid; any other type reads group messages keyed by _gid.
            val observable = if (type == 0) {
                MyApplication.getInstance2().imClientManager.getMessagesProvider().getMessages(context, userId,
                    "_uid='${sqlUserId}' and (msgType=1 or msgType=6)  order by date desc")
            } else if(type==3){
                MyApplication.getInstance2().imClientManager.getPrivateMessagesProvider().getMessages(context, userId,
                    "_uid='${sqlUserId}' and (msgType=1 or msgType=6)  order by date desc")
            } else {
                MyApplication.getInstance2().imClientManager.getGroupsMessagesProvider()
                    .getMessages(context, userId, "_gid='${sqlUserId}' and (msgType=1 or msgType=6)  order by date desc")
            }
            // The list is filled once, when the page is built.
            mediaAdapter.setList(observable.dataList)
        }
    }

    private fun tabFile(): View {
        return RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = fileAdapter
            // quotes doubled so the id stays inside the SQL string literal
            val sqlUserId = userId?.replace("'", "''")
            // Same provider choice as the media page, but it keeps only msgType 5 rows, which
            // fileAdapter parses as file metadata.
            val observable = if (type == 0) {
                MyApplication.getInstance2().imClientManager.getMessagesProvider().getMessages(context, userId,
                    "_uid='${sqlUserId}' and msgType=5  order by date desc")
            } else if(type==3){
                MyApplication.getInstance2().imClientManager.getPrivateMessagesProvider().getMessages(context, userId,
                    "_uid='${sqlUserId}' and msgType=5  order by date desc")
            }else {
                MyApplication.getInstance2().imClientManager.getGroupsMessagesProvider()
                    .getMessages(context, userId, "_gid='${sqlUserId}' and msgType=5  order by date desc")
            }
            fileAdapter.setList(observable.dataList)
        }
    }
}
