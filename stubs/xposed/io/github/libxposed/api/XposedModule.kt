/*
 * Stand-in for the libxposed API (the Xposed framework is not served by any registry): the base
 * class of a module entry; its hooks go to the framework stand-in.
 */
package io.github.libxposed.api

import java.lang.reflect.Executable

abstract class XposedModule : XposedInterface, XposedModuleInterface {
    override fun hook(origin: Executable): XposedInterface.HookBuilder = XposedFramework.hook(origin)
}
