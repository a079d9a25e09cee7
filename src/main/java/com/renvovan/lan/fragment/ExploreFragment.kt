/*
 * Shows the explore page: a translated title, an optional QR-scan entry, and a list of links
 * fetched from the server. Each entry opens in H5Activity, behind a password prompt when one is
 * set. initView runs each translation through MessageLanguageTable on a new thread and posts the
 * result back with runOnUiThread. The adapter is a property initializer, so it exists before
 * onViewCreated calls initView and attaches it to the RecyclerView.
 */
package com.renvovan.lan.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.renvovan.lan.activity.H5Activity
import com.renvovan.lan.adapter.BaseAdapter
import com.renvovan.lan.network.network.HttpClient
import com.renvovan.lan.network.network.request.BaseRequest
import com.renvovan.lan.network.network.response.ExploreResponse
import com.renvovan.rbchat.MyApplication
import com.renvovan.rbchat.R
import com.renvovan.rbchat.logic.qrcode.QRCodeScanActivity
import com.renvovan.rbchat.sqlite.MessageLanguageTable

class ExploreFragment : BaseFragment(R.layout.fragment_explore) {
    override fun initView() {
        Thread {
            val title = MessageLanguageTable.getInstance(context).translate2(
                MyApplication.serviceSetting.find_page_title
            )
            // activity and view are read with safe calls because the fragment may have lost them
            // by the time the thread finishes, in which case the update is dropped.
            activity?.runOnUiThread {
                view?.findViewById<TextView>(R.id.tvTitle)?.text = title
            }
        }.start()

        requireView().findViewById<RecyclerView>(R.id.rvMain).layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvMain).adapter = adapter

        // The scan entry shows only when qrcode_state is exactly 1, and every other value hides
        // it.
        requireView().findViewById<LinearLayout>(R.id.llScan).visibility =
            if (MyApplication.serviceSetting.qrcode_state == 1) View.VISIBLE else View.GONE
        requireView().findViewById<LinearLayout>(R.id.llScan).setOnClickListener {
            QRCodeScanActivity.gotoQrCodeScan(activity)
        }
        // No loading dialog or failure handler is passed, so a failed request leaves the list as
        // it was without notice.
        doPost(HttpClient.api.getExploreList(BaseRequest())) {
            Thread {
                // Titles are rewritten in place on the background thread before the list is handed
                // to the adapter on the UI thread.
                it.forEach {
                    it.title =
                        MessageLanguageTable.getInstance(context).translate2(it.title)
                }
                activity?.runOnUiThread {
                    adapter.setList(it)
                }
            }.start()
        }
    }

    val adapter = object : BaseAdapter<ExploreResponse.Bean>(R.layout.item_explore) {
        override fun convert(holder: BaseViewHolder, item: ExploreResponse.Bean) {
            holder.setText(R.id.tvMain, item.title)
            Glide.with(context).load(item.icon).error(R.mipmap.icon_default)
                .into(holder.getView<ImageView>(com.white.sugar.im.R.id.ivMain))
        }

        fun itemClick(position: Int) {
            val item = getItem(position)
            val password = item.password
            // An empty password opens the link directly, and any other value requires an exact
            // match typed into the dialog.
            if (password.isNotEmpty()) {
                val input = EditText(requireContext())
                input.hint = input.context.getText(R.string.enter_password)
                input.inputType = 0x0081
                input.typeface = Typeface.DEFAULT
                input.textSize = 14f
                AlertDialog.Builder(requireContext()).setMessage(context.getText(R.string.unlock_page))
                    .setView(input)
                    .setPositiveButton(context.getText(R.string.OK),
                        DialogInterface.OnClickListener { _, _ ->
                            if (input.text.toString() == password) {
                                // Clearing the stored password means later taps on this same item
                                // skip the prompt, until setList replaces the items.
                                item.password = ""
                                H5Activity.newIntent(
                                    context,
                                    item.title ?: "",
                                    getItem(position).link ?: ""
                                )
                            } else {
                                // On a wrong entry the dialog still closes after the button press,
                                // so the user must tap the item again to retry.
                                Toast.makeText(
                                    requireContext(),
                                    context.getText(R.string.passwordError),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }).setNegativeButton(context.getText(R.string.cancel), null).create().show()
            } else {
                // A null title or link is passed as an empty string.
                H5Activity.newIntent(
                    context,
                    getItem(position).title ?: "",
                    getItem(position).link ?: ""
                )
            }
        }

        init {
            // Every row tap goes through itemClick with the tapped position.
            setOnItemClickListener { baseQuickAdapter, view, position ->
                itemClick(
                    position
                )
            }
        }
    }
}
