/*
 * Adds one extra entry to the host app's main settings list by using Xposed to hook the method
 * that builds that list. init does its lookups in a fixed order: the provider method, the shared
 * processor base class, a simple processor subclass, its click-listener setter and its
 * constructor. If the provider, base class, subclass or setter is missing, it logs an error and
 * returns before hooking. On each call to the hooked method, the original list is kept and a new
 * processor is built whose click opens AiSettingsActivity through ActivityStubManager. That
 * processor is wrapped in a new group of the same class as the list's first element and inserted
 * into the list.
 */
package io.github.brasaza.qai.hook

import android.content.Context
import android.util.Log
import io.github.libxposed.api.XposedInterface
import io.github.brasaza.qai.ui.AiSettingsActivity
import java.lang.reflect.Method
import java.lang.reflect.Proxy

object SettingHook {
    private const val TAG = "QAI_Setting"

    fun init(xposed: XposedInterface, classLoader: ClassLoader) {
        Log.i(TAG, "Initializing SettingHook via LibXposed 102...")

        // 1. 寻找配套 Provider 方法
        val providerClassNames = listOf(
            "com.tencent.mobileqq.setting.main.NewSettingConfigProvider",
            "com.tencent.mobileqq.setting.main.b",
            "com.tencent.mobileqq.setting.main.MainSettingConfigProvider"
        )
        // Candidates are tried in order. The first loadable class that declares a method taking
        // one Context and returning a List wins; inherited methods are not searched.
        var providerMethod: Method? = null
        for (cls in providerClassNames) {
            val clazz = runCatching { classLoader.loadClass(cls) }.getOrNull() ?: continue
            // Reflection returns declared methods in no defined order, so if a class has several
            // matching methods, which one is found is not fixed.
            val method = clazz.declaredMethods.find { m ->
                m.parameterTypes.size == 1 &&
                m.parameterTypes[0] == Context::class.java &&
                List::class.java.isAssignableFrom(m.returnType)
            }
            if (method != null) {
                providerMethod = method
                Log.i(TAG, "Found config provider method in: $cls -> ${method.name}")
                break
            }
        }
        if (providerMethod == null) {
            Log.e(TAG, "Config provider method not found")
            return
        }

        // 2. 寻找 AbstractItemProcessor 基类及其 SimpleItemProcessor 子类
        val abstractProcessorClassNames = listOf(
            "com.tencent.mobileqq.setting.main.processor.AccountSecurityItemProcessor",
            "com.tencent.mobileqq.setting.main.processor.AboutItemProcessor"
        )
        var abstractClass: Class<*>? = null
        for (cls in abstractProcessorClassNames) {
            val clazz = runCatching { classLoader.loadClass(cls) }.getOrNull() ?: continue
            // The base class is the superclass of the first candidate that loads, so later
            // candidates are only tried when earlier ones fail to load.
            abstractClass = clazz.superclass
            if (abstractClass != null) break
        }
        if (abstractClass == null) {
            Log.e(TAG, "AbstractItemProcessor not found")
            return
        }

        val simpleProcessorClassNames = listOf(
            "com.tencent.mobileqq.setting.processor.j",
            "com.tencent.mobileqq.setting.processor.i",
            "com.tencent.mobileqq.setting.processor.h",
            "com.tencent.mobileqq.setting.processor.g",
            "as3.i"
        )
        var simpleProcessorClass: Class<*>? = null
        for (cls in simpleProcessorClassNames) {
            val clazz = runCatching { classLoader.loadClass(cls) }.getOrNull() ?: continue
            // The check is for a direct subclass only; a class two levels below the base class
            // does not qualify.
            if (clazz.superclass ==abstractClass) {
                simpleProcessorClass = clazz
                Log.i(TAG, "Found SimpleItemProcessor: $cls")
                break
            }
        }
        if (simpleProcessorClass == null) {
            Log.e(TAG, "SimpleItemProcessor not found")
            return
        }

        // Comparing the parameter type by name works regardless of which class loader loaded
        // Function0.
        val setListenerMethod = simpleProcessorClass.declaredMethods.find { m ->
            m.returnType == Void.TYPE &&
            m.parameterTypes.size == 1 &&
            m.parameterTypes[0].name == "kotlin.jvm.functions.Function0"
        }
        if (setListenerMethod == null) {
            Log.e(TAG, "setOnClickListener not found on SimpleItemProcessor")
            return
        }

        // 优先使用 5 参构造，不存在时回退到 4 参构造
        val (targetConstructor, numConstructorArgs) = try {
            simpleProcessorClass.getDeclaredConstructor(
                Context::class.java, Int::class.javaPrimitiveType,
                CharSequence::class.java, Int::class.javaPrimitiveType, String::class.java
            ) to 5
        } catch (e: NoSuchMethodException) {
            simpleProcessorClass.getDeclaredConstructor(
                Context::class.java, Int::class.javaPrimitiveType,
                CharSequence::class.java, Int::class.javaPrimitiveType
            ) to 4
        }

        // 3. 使用 LibXposed 执行拦截
        xposed.hook(providerMethod).intercept { chain ->
            val original = chain.proceed()
            // A result that is not a List is returned untouched, and so is an empty one, because
            // the group class is taken from its first element.
            val result = original as? MutableList<Any?> ?: return@intercept original
            if (result.isEmpty()) return@intercept result

            val context = chain.getArg(0) as Context

            val firstItem = result[0]
            val pageGroupClass = firstItem!!.javaClass

            // The constructor tried depends only on whether the marker class loads. If that
            // constructor is absent, the list is returned unchanged and not retried with the other
            // form.
            val markerClass = runCatching { classLoader.loadClass("kotlin.jvm.internal.DefaultConstructorMarker") }.getOrNull()
            val pageGroupConstructor = if (markerClass != null) {
                runCatching {
                    pageGroupClass.getDeclaredConstructor(
                        List::class.java, CharSequence::class.java, CharSequence::class.java,
                        Int::class.javaPrimitiveType, markerClass
                    )
                }.getOrNull()
            } else {
                runCatching {
                    pageGroupClass.getDeclaredConstructor(
                        List::class.java, CharSequence::class.java, CharSequence::class.java
                    )
                }.getOrNull()
            } ?: return@intercept result

            // getIdentifier returns 0 when the drawable does not exist, and that 0 is still passed
            // as the icon id.
            val drawableId = context.resources.getIdentifier("qui_tuning", "drawable", context.packageName)

            val processor = if (numConstructorArgs == 5) {
                targetConstructor.newInstance(context, 2131427329, "QAI", drawableId, null)
            } else {
                targetConstructor.newInstance(context, 2131427329, "QAI", drawableId)
            }

            val funcInterfaceClass = setListenerMethod.parameterTypes[0]
            // Unit.INSTANCE is read through the same loader as Function0, so the proxy returns the
            // Unit instance from that loader; it is null if the loader is null.
            val unitInstance = funcInterfaceClass.classLoader
                ?.loadClass("kotlin.Unit")
                ?.getField("INSTANCE")
                ?.get(null)

            // Only calls to a method named invoke open the settings screen, using the Context from
            // this particular provider call.
            setListenerMethod.invoke(processor, Proxy.newProxyInstance(classLoader, arrayOf(funcInterfaceClass)) { _, method, _ ->
                if (method.name == "invoke") {
                    ActivityStubManager.startActivity(context, AiSettingsActivity::class.java)
                    unitInstance
                } else {
                    null
                }
            })

            // The parameter count of the constructor found above selects the call form; the
            // five-argument path passes 6 and null for its last two arguments.
            val pageGroupSize = pageGroupConstructor.parameterTypes.size
            val pageGroup = if (pageGroupSize == 5) {
                pageGroupConstructor.newInstance(arrayListOf(processor), "", "", 6, null)
            } else {
                pageGroupConstructor.newInstance(arrayListOf(processor), "", "")
            }

            // The group is inserted at index 2 when the list has more than two groups and appended
            // otherwise. Example: size 5 puts it third, size 2 appends at index 2, and size 1
            // appends at index 1.
            val insertIndex = if (result.size > 2) 2 else result.size
            result.add(insertIndex, pageGroup)
            Log.i(TAG, "QAI card item successfully injected via LibXposed at index $insertIndex")
            // The same list instance the original call produced is returned, now with one more
            // group; each call to the provider adds one group to its own list.
            result
        }
    }
}
