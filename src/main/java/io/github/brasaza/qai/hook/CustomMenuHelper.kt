package io.github.brasaza.qai.hook

import android.content.Context
import java.io.File
import java.lang.reflect.InvocationTargetException
import net.bytebuddy.ByteBuddy
import net.bytebuddy.android.AndroidClassLoadingStrategy
import net.bytebuddy.dynamic.DynamicType
import net.bytebuddy.implementation.FixedValue
import net.bytebuddy.implementation.MethodCall
import net.bytebuddy.matcher.ElementMatchers

object CustomMenuHelper {

    /**
     * 用ByteBuddy动态生成一个“长按菜单项”的子类，并创建其实例。
     */
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun createMenuItem(
        context: Context,
        absMenuItemClass: Class<*>,
        msgItemClass: Class<*>,
        msgItem: Any,
        title: String,
        menuId: Int,
        onClick: () -> Unit
    ): Any {
        // 无参且返回类型为void的方法视为点击回调。
        val methods = absMenuItemClass.methods
        val declaredMethods = absMenuItemClass.declaredMethods
        // Object's final notify and wait are left out of the public methods, as they can't be
        // overridden. If neither the public nor the declared methods include a no-arg void
        // method, first() throws NoSuchElementException.
        val clickMethodName = (methods.filter { it.returnType == Void.TYPE && it.parameterTypes.isEmpty() && it.declaringClass != Any::class.java }.firstOrNull()
            ?: declaredMethods.first { it.returnType == Void.TYPE && it.parameterTypes.isEmpty() }).name

        // 在返回int且无参的方法中，按名字启发式地找出id方法和图标方法（不一定准确）。
        val allMethods = absMenuItemClass.methods + absMenuItemClass.declaredMethods
        // methods and declaredMethods overlap on public declared methods, so duplicates are
        // dropped by name. Object's own methods (hashCode) are no menu getters.
        val intGetters = allMethods
            .filter { it.returnType == Int::class.javaPrimitiveType && it.parameterTypes.isEmpty() && it.declaringClass != Any::class.java }
            .distinctBy { it.name }
        // With no name match, the second int getter becomes the id method; with fewer than two
        // getters, the id stays null.
        val idMethodName = intGetters.firstOrNull {
            it.name.contains("id", ignoreCase = true) || it.name == "getId" || it.name == "getItemId"
        }?.name ?: intGetters.getOrNull(1)?.name
        // A getter named for an icon or resource wins; otherwise the first one that is not the id.
        val iconMethodName = (intGetters.firstOrNull {
            it.name.contains("icon", ignoreCase = true) || it.name.contains("res", ignoreCase = true)
        } ?: intGetters.firstOrNull { it.name != idMethodName })?.name ?: intGetters.getOrNull(0)?.name

        // 图标取本应用包中的 drawable 资源。
        val iconResId = pickIconResId(context)

        // 生成absMenuItemClass的子类：返回String的方法返回标题，id和图标方法返回固定值。
        val dexOutputDir = File(context.codeCacheDir, "qai_dex").apply { mkdirs() }
        // ByteBuddy gives later method registrations priority, so the id, icon and click
        // intercepts below override this catch-all.
        var builder: DynamicType.Builder<*> = ByteBuddy()
            .subclass(absMenuItemClass)
            .method(ElementMatchers.returns(String::class.java))
            .intercept(FixedValue.value(title))

        if (idMethodName != null) {
            builder = builder.method(ElementMatchers.named(idMethodName)).intercept(FixedValue.value(menuId))
        }
        // This is skipped when both heuristics picked the same name, so that method keeps
        // returning menuId.
        if (iconMethodName != null && iconMethodName != idMethodName) {
            builder = builder.method(ElementMatchers.named(iconMethodName)).intercept(FixedValue.value(iconResId))
        }
        // This only happens when no int getter exists at all.
        if (idMethodName == null && iconMethodName == null) {
            builder = builder.method(ElementMatchers.returns(Int::class.javaPrimitiveType!!))
                .intercept(FixedValue.value(menuId))
        }

        // The class loads through a wrapping loader whose parent is the menu class's loader, so
        // the superclass resolves, and dex files are written to dexOutputDir.
        val loadedClass = builder.method(ElementMatchers.named(clickMethodName))
            .intercept(MethodCall.call { onClick() })
            .make()
            .load(
                absMenuItemClass.classLoader,
                AndroidClassLoadingStrategy.Wrapping(dexOutputDir)
            )
            .loaded

        // 优先使用以msgItemClass为参数的构造器，否则取第一个声明的构造器。
        val constructor = runCatching { loadedClass.getDeclaredConstructor(msgItemClass) }.getOrNull()
            ?: loadedClass.declaredConstructors.first()
        // A fallback constructor with parameters receives only msgItem, so any other parameter
        // count makes newInstance throw.
        return if (constructor.parameterTypes.isEmpty()) {
            constructor.newInstance()
        } else {
            constructor.newInstance(msgItem)
        }
    }

    /**
     * getIdentifier returns 0 when this package has no such drawable.
     */
    private fun pickIconResId(context: Context): Int {
        return context.resources.getIdentifier("qui_ai_summarize", "drawable", context.packageName)
    }
}
