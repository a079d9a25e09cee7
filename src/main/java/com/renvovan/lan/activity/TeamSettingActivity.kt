/*
 * Edits a group's admin switches. Each switch starts from the matching g_menus flag, and each user
 * toggle is sent to the server right away. When the screen closes, finish copies every switch back
 * into g_menus and stores the group through the groups provider, so the local copy matches what
 * the switches show.
 */
package com.renvovan.lan.activity

import android.content.Context
import android.content.Intent
import android.widget.CompoundButton
import android.widget.Switch
import com.alibaba.fastjson.JSONObject
import com.renvovan.lan.ToastMessage
import com.renvovan.lan.network.network.HttpClient
import com.renvovan.lan.network.network.request.BaseRequest
import com.renvovan.rbchat.MyApplication
import com.renvovan.rbchat.R
import com.renvovan.rbchat.http.logic.dto.GroupEntity

class TeamSettingActivity : BaseActivity() {

    companion object {
        fun newIntent(context: Context, entity: GroupEntity) {
            val intent = Intent(context, TeamSettingActivity::class.java)
            intent.putExtra("group", entity)
            context.startActivity(intent)
        }
    }

    val group by lazy { intent.getSerializableExtra("group") as GroupEntity }

    override fun getActivityName(): String = "群管理"

    override fun initView() {
        setContentView(R.layout.activity_team_manager)
        // Initial states are set before the listeners are attached, so these assignments send no
        // requests.
        findViewById<Switch>(R.id.swAddFriend).isChecked = group.g_menus.no_add_friend == 1
        findViewById<Switch>(R.id.swHideNormal).isChecked = group.g_menus.is_hide_normal == 1
        findViewById<Switch>(R.id.swHideAll).isChecked = group.g_menus.is_hide_all == 1
        findViewById<Switch>(R.id.swExit).isChecked = group.g_menus.no_exit == 1
        findViewById<Switch>(R.id.swShowName).isChecked = group.g_menus.is_show_nickname == 1
        setSwitch(findViewById<Switch>(R.id.swAddFriend), "no_add_friend")
        setSwitch(findViewById<Switch>(R.id.swHideNormal), "is_hide_normal")
        setSwitch(findViewById<Switch>(R.id.swHideAll), "is_hide_all")
        setSwitch(findViewById<Switch>(R.id.swExit), "no_exit")
        setSwitch(findViewById<Switch>(R.id.swShowName), "is_show_nickname")

    }

    override fun finish() {
        // Each flag is stored as 1 when checked and 0 otherwise, the same encoding the listeners
        // send.
        group.g_menus.no_add_friend = if (findViewById<Switch>(R.id.swAddFriend).isChecked) 1 else 0
        group.g_menus.is_hide_normal = if (findViewById<Switch>(R.id.swHideNormal).isChecked) 1 else 0
        group.g_menus.is_hide_all = if (findViewById<Switch>(R.id.swHideAll).isChecked) 1 else 0
        group.g_menus.no_exit = if (findViewById<Switch>(R.id.swExit).isChecked) 1 else 0
        group.g_menus.is_show_nickname = if (findViewById<Switch>(R.id.swShowName).isChecked) 1 else 0
        // The group is saved locally before super.finish, so the update runs whenever this screen
        // closes through finish.
        MyApplication.getInstance2().imClientManager.groupsProvider.updateGroup(group)
        super.finish()
    }

    private fun setSwitch(button: CompoundButton, key: String) {
        button.setOnCheckedChangeListener { compoundButton, b ->
            if (compoundButton.isPressed) {
                // The body starts from the fields of a fresh BaseRequest, then adds the group id
                // and the single flag named by key.
                val data = JSONObject.toJSON(BaseRequest()) as JSONObject
                data["g_id"] = group.g_id
                data[key] = if (b) 1 else 0
                doPost(
                    HttpClient.api.setGroupSetting(data),
                    true,
                    {
                        // Sets the switch back to the value it had before this toggle.
                        button.isChecked = !b
                    },
                    {
                        ToastMessage.show(getString(R.string.setting_success))
                    }
                )
            }
        }
    }
}
