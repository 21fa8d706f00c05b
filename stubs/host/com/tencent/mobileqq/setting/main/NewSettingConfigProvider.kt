/*
 * Stand-in for QQ's settings page (the QQ app can't be had here): the config provider whose
 * (Context) -> List method gives the page's groups, and the group class it builds them from.
 */
package com.tencent.mobileqq.setting.main

import android.content.Context
import com.tencent.mobileqq.setting.main.processor.AccountSecurityItemProcessor
import com.tencent.mobileqq.setting.processor.j

class NewSettingConfigProvider {
    fun a(context: Context): List<Any> = arrayListOf(
        SettingGroup(listOf(AccountSecurityItemProcessor(context)), "账号"),
        SettingGroup(listOf(j(context, 2, "消息通知", 0, null))),
        SettingGroup(listOf(j(context, 3, "通用", 0, null))),
        SettingGroup(listOf(j(context, 4, "关于QQ与帮助", 0, null))),
    )
}

class SettingGroup(val items: List<Any>, val title: CharSequence = "", val footer: CharSequence = "")
