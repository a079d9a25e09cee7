package com.renvovan.lan.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * Base of the lan lists: one item layout, bound by convert. The items given are copied (callers
 * pass read-only lists too).
 */
abstract class BaseAdapter<T>(layoutResId: Int, data: List<T>? = null) :
    BaseQuickAdapter<T, BaseViewHolder>(layoutResId, data?.toMutableList())
