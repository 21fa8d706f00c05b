/*
 * Stand-in for the Xposed framework itself (not served by any registry): loads the modules named
 * in META-INF/xposed/java_init.list, records their hooks, and runs the hooks of a call through
 * dispatch, which a stand-in host calls where the real framework would patch the method.
 */
package io.github.libxposed.api

import java.lang.reflect.Executable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object XposedFramework {
    private val hooks = ConcurrentHashMap<Executable, CopyOnWriteArrayList<XposedInterface.Hooker>>()

    fun hook(origin: Executable) = object : XposedInterface.HookBuilder {
        override fun intercept(hooker: XposedInterface.Hooker) {
            hooks.getOrPut(origin) { CopyOnWriteArrayList() }.add(hooker)
        }
    }

    fun hookCount(origin: Executable): Int = hooks[origin]?.size ?: 0

    /** Runs the hookers recorded for origin in order; the last proceed runs original. */
    fun dispatch(origin: Executable, receiver: Any?, args: Array<Any?>, original: () -> Any?): Any? {
        val chain = hooks[origin]?.toList().orEmpty()
        fun step(index: Int): Any? =
            if (index == chain.size) original()
            else chain[index].intercept(object : XposedInterface.Chain {
                override val thisObject = receiver
                override fun getArg(index: Int) = args[index]
                override fun proceed() = step(index + 1)
            })
        return step(0)
    }

    /** Calls a hooked method as the patched method would run: hooks first, then the method itself. */
    fun call(method: Method, thisObject: Any?, vararg args: Any?): Any? =
        dispatch(method, thisObject, arrayOf(*args)) {
            try {
                method.invoke(thisObject, *args)
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }

    /** Creates each module entry that moduleLoader lists and calls both load callbacks for the package. */
    fun loadModules(moduleLoader: ClassLoader, pkg: String, hostLoader: ClassLoader): List<XposedModule> {
        val names = moduleLoader.getResourceAsStream("META-INF/xposed/java_init.list")
            ?.bufferedReader()?.readLines().orEmpty().map { it.trim() }.filter { it.isNotEmpty() }
        return names.map { name ->
            (moduleLoader.loadClass(name).getDeclaredConstructor().newInstance() as XposedModule).also { module ->
                module.onPackageLoaded(object : XposedModuleInterface.PackageLoadedParam {
                    override val packageName = pkg
                    override val defaultClassLoader = hostLoader
                })
                module.onPackageReady(object : XposedModuleInterface.PackageReadyParam {
                    override val packageName = pkg
                    override val classLoader = hostLoader
                })
            }
        }
    }
}
