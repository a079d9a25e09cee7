/*
 * Serves a fixed list of views as ViewPager pages. Each page's key is the view itself, added to
 * the container in instantiateItem and removed in destroyItem, so isViewFromObject matches by
 * identity.
 */
package com.renvovan.lan.adapter

import android.view.View
import android.view.ViewGroup

/**
 * Pages of a ViewPager, one fixed view each.
 */
class PagerAdapter(private val views: List<View>) : androidx.viewpager.widget.PagerAdapter() {
    override fun getCount(): Int = views.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        container.addView(views[position])
        return views[position]
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(views[position])
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`
}
