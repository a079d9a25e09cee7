/*
 * Lets the user tick several friends or groups in a list and returns the ids of the ticked entries
 * to the caller. Callers launch it through getIntent. A type of 0 loads the friend roster, and any
 * other type loads the group list. Each entry is turned into a GroupMemberEntity whose isSelected
 * flag holds its check state. The row adapter, the select-all button and the confirm button all
 * read or write those flags on adapter.data. On confirm, the ticked user_uid values go back under
 * LIST_DATA, together with TYPE, as the RESULT_OK intent.
 */
package com.renvovan.lan.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.renvovan.lan.ToastMessage
import com.renvovan.lan.adapter.BaseAdapter
import com.renvovan.rbchat.MyApplication
import com.renvovan.rbchat.R
import com.renvovan.rbchat.http.logic.dto.GroupEntity
import com.renvovan.rbchat.http.logic.dto.GroupMemberEntity
import com.renvovan.rbchat.http.logic.dto.UserEntity
import com.renvovan.rbchat.logic.more.avatar.AvatarHelper
import com.renvovan.rbchat.logic.sns_group.GroupsFragment

class MultiChoiceActivity : BaseActivity() {


    /**
     * getIntent fills TYPE and TITLE for the launch. LIST_DATA is only written into the result
     * intent, next to TYPE.
     */
    companion object{
        const val TYPE = "type"
        const val TITLE = "title"
        const val LIST_DATA = "data"
        fun getIntent(context: Context, type: Int, title: String): Intent {
            return Intent(context, MultiChoiceActivity::class.java).apply {
                putExtra(TYPE, type)
                putExtra(TITLE, title)
            }
        }
    }
    /**
     * Read once, on first use. A launch without the extra yields 0, which selects the friend
     * roster.
     */
    val chatType:Int by lazy {
        intent.getIntExtra(TYPE,0)
    }

    override fun getActivityName(): String? {
       return intent.getStringExtra(TITLE)
    }

    override fun initView() {
        setContentView(R.layout.activity_multi)
        // The right title button doubles as a select-all / cancel toggle, and its label is the
        // only record of which mode it is in.
        findViewById<Button>(R.id.titleRight).text = getString(R.string.SelectAll)
        findViewById<Button>(R.id.titleRight).background = ContextCompat.getDrawable(context, R.drawable.common_btn_red_2018)
        findViewById<Button>(R.id.titleRight).setTextColor(Color.WHITE)
        findViewById<Button>(R.id.titleRight).setOnClickListener{
            // If the label equals SelectAll, every row is checked; otherwise every row is cleared.
            // For example, the first tap sets all flags true and relabels the button Cancel, and a
            // second tap sets them all false and restores SelectAll.
            val select = findViewById<Button>(R.id.titleRight).text == getString(R.string.SelectAll)
            adapter.data.forEach {
                it.isSelected = select
            }
            // The flags were changed on the data alone, so a full rebind is needed for convert to
            // push them into the visible checkboxes.
            adapter.notifyDataSetChanged()
            findViewById<Button>(R.id.titleRight).text = if(select) getString(R.string.Cancel) else getString(R.string.SelectAll)
        }
        findViewById<TextView>(R.id.btnOk).setOnClickListener{
            // Collects the user_uid of each checked row in list order. For group rows this field
            // holds the group id.
            val data = arrayListOf<String>()
            adapter.data.forEach {
                if(it.isSelected){
                    data.add(it.user_uid)
                }
            }
            // With nothing ticked, the screen stays open and no result is set.
            if(data.isEmpty()){
                ToastMessage.show(getString(R.string.noChoice))
                return@setOnClickListener
            }
            val intent = Intent()
            intent.putStringArrayListExtra(LIST_DATA,data)
            // chatType is echoed back so the caller can tell whether the ids are users or groups.
            intent.putExtra(TYPE,chatType)
            this.setResult(RESULT_OK,intent)
            finish()
        }
        val data = arrayListOf<GroupMemberEntity>()
        // 0 means friends; every other value means groups.
        if(chatType == 0){
            MyApplication.getInstance2().imClientManager.friendsListProvider.getRosterData(this,false).let {
                for(item in it.getDataList()){
                    data.add(constructFromRosterElement(item))
                }
            }
        }else{
            MyApplication.getInstance2().imClientManager.groupsProvider.getGroupsListData(this,false).let{
                for(item in it.getDataList()){
                    data.add(constructFromRosterElement(item))
                }
            }
        }
        adapter.setList(data)
        // With no entries, the confirm button is hidden, so no empty result can be sent.
        if(data.isEmpty()) findViewById<TextView>(R.id.btnOk).visibility = View.GONE
        findViewById<RecyclerView>(R.id.rvMain).adapter = adapter
        findViewById<RecyclerView>(R.id.rvMain).layoutManager =
            LinearLayoutManager(context)
    }

    /**
     * Created as a property initializer, before initView runs. convert is only called later, when
     * the RecyclerView binds rows.
     */
    val adapter = object:BaseAdapter<GroupMemberEntity>(R.layout.item_multi){

        override fun convert(holder: BaseViewHolder, item: GroupMemberEntity) {
            Glide.with(context)
                .load(item.userAvatarFileName)
                .circleCrop()
                .error(R.drawable.default_avatar)
                .into(holder.getView<ImageView>(R.id.groupchat_groupmember_list_item_imageView))
            holder.setText(R.id.groupchat_groupmember_list_item_nameView, item.nickname)
            holder.setText(R.id.groupchat_groupmember_list_item_idView, getString(R.string.sns_friend_list_form_item_uid)+":"+item.user_mail)
            // The listener is cleared before isChecked is set. Otherwise a recycled view's old
            // listener would fire and write this row's state into the item it was previously bound
            // to.
            holder.getView<CheckBox>(R.id.groupchat_groupmember_list_item_selectCb).setOnCheckedChangeListener(null)
            holder.getView<CheckBox>(R.id.groupchat_groupmember_list_item_selectCb).isChecked = item.isSelected
            holder.getView<CheckBox>(R.id.groupchat_groupmember_list_item_selectCb).setOnCheckedChangeListener{button,onchecked->
                item.isSelected = onchecked
            }
            // Tapping anywhere on the row toggles the checkbox, which fires the listener above and
            // updates item.isSelected.
            holder.getView<ViewGroup>(R.id.groupchat_groupmember_list_item_contentLL).setOnClickListener{
                holder.getView<CheckBox>(R.id.groupchat_groupmember_list_item_selectCb).toggle()
            }

        }
    }


    /**
     * Maps a roster user to a row. The avatar URL is built from the uid, and user_mail fills the
     * id line shown under the name.
     */
    private fun constructFromRosterElement(ree: UserEntity): GroupMemberEntity {
        val gme = GroupMemberEntity()
        gme.user_uid = ree.user_uid
        gme.nickname = ree.nickname
        gme.isSelected = false
        gme.setUsermail(ree.user_mail)
        gme.userAvatarFileName = AvatarHelper.getUserAvatarDownloadURL2022(ree.user_uid)
        return gme
    }
    /**
     * Maps a group into the same row shape. g_id fills both user_uid and the mail field, so the id
     * line shows the group id and the returned id is the group id.
     */
    private fun constructFromRosterElement(ree: GroupEntity): GroupMemberEntity {
        val gme = GroupMemberEntity()
        gme.user_uid = ree.g_id
        gme.nickname = ree.g_name
        gme.isSelected = false
        gme.setUsermail(ree.g_id)
        gme.userAvatarFileName =  GroupsFragment.getGroupAvatarDownloadURL(ree.g_id)
        return gme
    }
}
