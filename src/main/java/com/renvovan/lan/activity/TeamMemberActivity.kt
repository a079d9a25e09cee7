/*
 * Shows a group's member list in one of two modes, managers or muted members. The group and the
 * mode both come from the launching Intent built by newIntent and are read lazily. The mode picks
 * the title and the adapter. initView sets up the list, then loads the members on a background
 * task and hands the parsed list to the adapter.
 */
package com.renvovan.lan.activity

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selsatec.android.widget.DataLoadingAsyncTask
import com.selsatec.framework.dto.DataFromClient
import com.selsatec.framework.dto.DataFromServer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renvovan.lan.ToastMessage
import com.renvovan.lan.adapter.BaseAdapter
import com.renvovan.lan.adapter.TeamManagerAdapter
import com.renvovan.lan.adapter.TeamMuteAdapter
import com.renvovan.rbchat.R
import com.renvovan.rbchat.common.dto.cnst.MyProcessorConst
import com.renvovan.rbchat.http.logic.dto.GroupEntity
import com.renvovan.rbchat.http.logic.dto.GroupMemberEntity
import com.renvovan.rbchat.http.logic.dto.JobDispatchConst
import com.renvovan.rbchat.network.http.HttpServiceFactory4AJASONImpl
import java.util.ArrayList

/**
 * 群管理员
 * 禁言成员
 */
class TeamMemberActivity : BaseActivity() {
    //参数
    val group by lazy { intent.getSerializableExtra("group") as GroupEntity }
    val type by lazy { intent.getSerializableExtra("type") as Type }
    /**
     * Null for any mode outside the two handled ones. Every later use goes through a safe call, so
     * in that case the list stays empty.
     */
    val adapter: BaseAdapter<GroupMemberEntity>? by lazy {
        when (type) {
            Type.Manager -> TeamManagerAdapter(group)
            Type.Mute -> TeamMuteAdapter(group)
            else -> null
        }
    }

    override fun getActivityName(): String = ""

    override fun initView() {
        setContentView(R.layout.team_member_list_activity)
        findViewById<TextView>(R.id.tvTitle).text = when (type) {
            Type.Manager -> getString(R.string.TeamMemberActivity_Manage)
            Type.Mute -> getString(R.string.list_mute)
            else -> getString(R.string.team_member)
        }
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<RecyclerView>(R.id.rvMemberList).adapter = adapter
        findViewById<RecyclerView>(R.id.rvMemberList).layoutManager = LinearLayoutManager(getContext())
        object : DataLoadingAsyncTask<String, Int, DataFromServer>(getContext()) {
            override fun doInBackground(vararg params: String?): DataFromServer {
                // Built and sent on the background thread. The payload is only the group id,
                // paired with fixed processor, job dispatch and action ids.
                val dataFromClient: DataFromClient = DataFromClient.n()
                    .setProcessorId(MyProcessorConst.PROCESSOR_GROUP_CHAT)
                    .setJobDispatchId(JobDispatchConst.LOGIC_GROUP_QUERY_MGR)
                    .setActionId(9)
                    .setNewData(group.getG_id())
                return HttpServiceFactory4AJASONImpl.getInstance().defaultService.sendObjToServer(dataFromClient)
            }

            override fun onPostExecuteImpl(result: Any) {
                // The server result is read as JSON array text and parsed into GroupMemberEntity
                // items; the TypeToken keeps the element type for Gson.
                adapter?.setList(Gson().fromJson(result.toString(), object : TypeToken<ArrayList<GroupMemberEntity>>() {}.type))
            }

            override fun onPostExecuteFailImpl(result: Any?) {
                // A failure with a null result shows nothing.
                result?.toString()?.let { ToastMessage.show(it) }
            }
        }.execute()
    }


    enum class Type {
        Mute, Manager
    }

    companion object {
        /**
         * Starts the activity itself instead of returning the Intent. Both extras must be set,
         * because the lazy properties cast them without a null check.
         */
        fun newIntent(context: Context, entity: GroupEntity, type: Type) {
            val intent = Intent(context, TeamMemberActivity::class.java)
            intent.putExtra("group", entity)
            intent.putExtra("type", type)
            context.startActivity(intent)
        }
    }
}
