/*
 * Stand-in for QQ's settings page (the QQ app can't be had here): the plain settings row, whose
 * tap runs the Function0 given to its click setter.
 */
package com.tencent.mobileqq.setting.processor

import android.content.Context
import com.tencent.mobileqq.setting.main.processor.AbsItemProcessor

@Suppress("ClassName")
class j(context: Context, itemId: Int, title: CharSequence, iconRes: Int, extra: String?) :
    AbsItemProcessor(context, itemId, title, iconRes, extra) {
    private var click: Function0<Unit>? = null

    fun setOnClick(action: Function0<Unit>) {
        click = action
    }

    override fun onClick() {
        click?.invoke()
    }
}
