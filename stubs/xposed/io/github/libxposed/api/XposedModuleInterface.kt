/*
 * Stand-in for the libxposed API (the Xposed framework is not served by any registry): the load
 * callbacks that the framework calls on a module.
 */
package io.github.libxposed.api

interface XposedModuleInterface {
    fun onPackageLoaded(param: PackageLoadedParam) {}

    fun onPackageReady(param: PackageReadyParam) {}

    interface PackageLoadedParam {
        val packageName: String
        val defaultClassLoader: ClassLoader
    }

    interface PackageReadyParam {
        val packageName: String
        val classLoader: ClassLoader
    }
}
