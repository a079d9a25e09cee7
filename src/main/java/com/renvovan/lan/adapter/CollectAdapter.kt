/*
 * Shows the user's collected messages, text or image, and lets a long press delete one after
 * confirmation. Deletion posts the item's collect_id and, on success, asks the shared collect data
 * provider to reload instead of removing the row locally.
 */
package com.renvovan.lan.adapter

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.renvovan.lan.BaseViewModel
import com.renvovan.lan.network.network.HttpClient
import com.renvovan.lan.network.network.bean.ADBean
import com.renvovan.lan.network.network.request.CollectRemoveRequest
import com.renvovan.lan.network.network.response.CollectResponse
import com.renvovan.lan.view.NormalDialog
import com.renvovan.rbchat.MyApplication
import com.renvovan.rbchat.R
import com.renvovan.rbchat.logic.chat_root.sendimg.SendImageHelper

class CollectAdapter(list : MutableList<CollectResponse.Item>) :
    BaseAdapter<CollectResponse.Item>(R.layout.item_collect,list) {

    init {
        setOnItemLongClickListener { _, _, position ->
            NormalDialog(
                context,
                ADBean(context.getString(R.string.general_tip),
                    context.getString(R.string.common_mall_shop_shop_car_sure_delete)
                )
            ) {
                // Needs a logged-in user: the !! throws if user_uid is null.
                BaseViewModel.doPost(
                    HttpClient.getApi().delMyCollect(CollectRemoveRequest(MyApplication.user.user_uid!!,getItem(position).collect_id))){
                    MyApplication.getInstance2().imClientManager.collectDataProvider.refreshData()
                }
            }.show()
            // Returning false reports the long press as not consumed.
            false
        }
    }

    override fun convert(holder: BaseViewHolder, item: CollectResponse.Item) {
        // The image view is hidden only for text items (msg_type 0); for type 1 the text is
        // cleared and msg_content is used as the image source.
        holder.setGone(com.white.sugar.im.R.id.ivMain,item.msg_type==0)
        when(item.msg_type){
            0->{
                holder.setText(R.id.tvMain,item.msg_content)
            }
            1->{
                holder.setText(R.id.tvMain,"")
                SendImageHelper.loadImage(context, item.msg_content, holder.getView(com.white.sugar.im.R.id.ivMain))
            }
        }
    }
}
