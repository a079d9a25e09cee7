/*
 * Lets the user pick the app language and toggle message translation, and applies both when Save
 * is pressed. List entries come from R.array.language as strings with a "|" between a language
 * code and its label. The language field holds the selected code: it is seeded from the current
 * locale in attachBaseContext, changed by a tap, and compared in convert to place the checkmark.
 * Save stores the switch, switches the locale, clears stored messages and restarts MainActivity in
 * a new task.
 */
package com.renvovan.lan.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.widget.Button
import android.widget.Switch
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.renvovan.lan.adapter.BaseAdapter
import com.renvovan.rbchat.MyApplication
import com.renvovan.rbchat.R
import com.renvovan.rbchat.logic.chat_root.sendlocation.utils.LocationSPUtils
import com.renvovan.rbchat.logic.main.MainActivity
import java.util.Locale

//语言
class LanguageActivity : BaseActivity() {
    override fun getActivityName(): String {
        return getString(R.string.LanguageActivity)
    }

    /**
     * Selected language code.
     */
    var language: String? = null

    private val adapter =
        object : BaseAdapter<String>(R.layout.item_language) {
            init {
                setOnItemClickListener { adapter, view, position ->
                    language = getItem(position).substring(0, getItem(position).indexOf("|"))
                    // Redraws all rows so the checkmark leaves the previous entry.
                    notifyDataSetChanged()
                }
            }

            override fun convert(holder: BaseViewHolder, item: String) {
                val split = item.split("|")
                // The checkmark shows when the code part equals the selected code.
                holder.setVisible(R.id.ivChoice, language == split[0])
                holder.setText(R.id.tvMain, split[1])
            }
        }

    override fun initView() {
        setContentView(R.layout.activity_language)
        findViewById<Button>(R.id.titleRight).text = getString(R.string.general_save)
        findViewById<Button>(R.id.titleRight).background =
            ContextCompat.getDrawable(getContext(), R.drawable.common_btn_red_2018)
        findViewById<Button>(R.id.titleRight).setTextColor(Color.WHITE)
        findViewById<RecyclerView>(R.id.rvMain).adapter = adapter
        findViewById<RecyclerView>(R.id.rvMain).layoutManager = LinearLayoutManager(context)
        adapter.setList(resources.getStringArray(R.array.language).toMutableList())
        // Per-user key: the user uid with "msgTranslate" appended. When it is unset, the default
        // is whether the service setting translate_state equals 1.
        val checked = LocationSPUtils.getBoolean(context, MyApplication.getInstance2().imClientManager.getLocalUserInfo().user_uid+"msgTranslate",
            MyApplication.serviceSetting.translate_state == 1)
        findViewById<Switch>(R.id.switch1).isChecked = checked
        findViewById<Button>(R.id.titleRight).setOnClickListener {
            LocationSPUtils.putBoolean(this, MyApplication.getInstance2().imClientManager.getLocalUserInfo().user_uid+"msgTranslate", findViewById<Switch>(R.id.switch1).isChecked)
            MyApplication.switchLanguage(Locale(language))
            // Clears the friend and private message stores before the restart.
            MyApplication.getInstance2().getIMClientManager().getMessagesProvider().removeAllMessage()
            MyApplication.getInstance2().getIMClientManager().getPrivateMessagesProvider().removeAllMessage()
            startActivity(Intent(context, MainActivity::class.java).apply {
                // CLEAR_TASK with NEW_TASK drops this activity and the back stack, so every screen
                // is rebuilt under the new locale.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            })
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // Reads the current locale after super has attached the context. API 24 and later take the
        // first entry of the locale list; older versions use the single locale field.
        language = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resources.configuration.locales.get(0).language
        }else{
            resources.configuration.locale.language
        }
    }
}
