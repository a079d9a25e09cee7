package com.renvovan.lan.adapter

import android.view.View
import android.view.ViewGroup

/**
 * The pages of a ViewPager, one view each, in the order given.
 */
class PagerAdapter(private val pages: List<View>) : androidx.viewpager.widget.PagerAdapter() {

    override fun getCount(): Int = pages.size

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        container.addView(pages[position])
        return pages[position]
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}
