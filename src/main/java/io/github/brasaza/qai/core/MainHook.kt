package io.github.brasaza.qai.core

import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import io.github.brasaza.qai.hook.ActivityStubManager
import io.github.brasaza.qai.hook.AioInputHelper
import io.github.brasaza.qai.hook.AioMenuHook
import io.github.brasaza.qai.hook.SettingHook

/**
 * 模块入口 —— LibXposed 初始化回调
 */
class MainHook : XposedModule() {
    private var initialized = false

    override fun onPackageLoaded(param: XposedModuleInterface.PackageLoadedParam) {
        if (param.packageName != "com.tencent.mobileqq") return
        initHooks(param.defaultClassLoader)
    }

    override fun onPackageReady(param: XposedModuleInterface.PackageReadyParam) {
        if (param.packageName != "com.tencent.mobileqq") return
        initHooks(param.classLoader)
    }

    @Synchronized
    private fun initHooks(classLoader: ClassLoader?) {
        // Both load callbacks can reach this. The lock and the flag install the hooks once per
        // process, using the first non-null class loader that arrives.
        if (classLoader == null || initialized) return
        initialized = true

        SettingHook.init(this, classLoader)
        AioMenuHook.init(this, classLoader)
        AioInputHelper.init(this, classLoader)
        ActivityStubManager.init(this)
    }
}
