package io.github.brasaza.qai.hook

import android.app.Activity
import android.app.Instrumentation
import android.content.Context
import android.content.Intent
import android.util.Log
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule

/**
 * Activity Stub 管理器 (LibXposed API 版本)
 *
 * Hook Instrumentation.newActivity() 来替换 Activity。
 * 启动 stub Activity 时，改为实例化 extra 中指定的目标 Activity。
 */
object ActivityStubManager {

    /**
     * The intent names this host activity so the launch resolves. newActivity then builds the
     * class given in EXTRA_TARGET_ACTIVITY instead.
     */
    const val STUB_ACTIVITY = "com.tencent.mobileqq.activity.photo.CameraPreviewActivity"
    const val EXTRA_TARGET_ACTIVITY = "qai_target_activity"
    private const val TAG = "QAI_StubMgr"

    private var initialized = false

    fun init(xposed: XposedModule) {
        if (initialized) return
        initialized = true

        var hooked = false
        try {
            val method = Instrumentation::class.java.getDeclaredMethod(
                "newActivity",
                ClassLoader::class.java,
                String::class.java,
                Intent::class.java
            )
            xposed.hook(method).intercept(::interceptNewActivity)
            hooked = true
            Log.i(TAG, "Hooked Instrumentation.newActivity successfully via LibXposed")
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to hook Instrumentation.newActivity via LibXposed, trying reflection fallback", e)
        }

        // 反射代理总是尝试安装；仅在 LibXposed hook 也失败时报错
        try {
            installReflectionProxy()
        } catch (e2: Throwable) {
            if (!hooked) {
                Log.e(TAG, "Both LibXposed and reflection proxy failed!", e2)
            }
        }
    }

    private fun interceptNewActivity(chain: XposedInterface.Chain): Any? {
        // Index 2 matches the (ClassLoader, String, Intent) signature resolved in init.
        val intent = chain.getArg(2) as? Intent

        val targetClassName = intent?.getStringExtra(EXTRA_TARGET_ACTIVITY)
        // Only an intent for the stub activity is redirected; any other host activity is built
        // as asked.
        if (!targetClassName.isNullOrEmpty() && chain.getArg(1) == STUB_ACTIVITY) {
            // The target loads through the module's own class loader, not the loader passed to
            // newActivity.
            val cl = ActivityStubManager::class.java.classLoader
            val targetClass = try {
                cl?.loadClass(targetClassName)
            } catch (_: Throwable) {
                null
            }

            // A missing or unloadable name, or a class that is not one of the module's own
            // activities, falls through, so the stub activity itself is created.
            if (targetClass != null && isModuleActivity(targetClass)) {
                Log.i(TAG, "Creating stubbed activity via LibXposed: $targetClassName")
                return targetClass.newInstance() as Activity
            }
        }

        // fallback: proceed normally
        return chain.proceed()
    }

    /** An Activity subclass defined by the module's own class loader, not one of the framework's. */
    private fun isModuleActivity(targetClass: Class<*>): Boolean =
        Activity::class.java.isAssignableFrom(targetClass) && targetClass.classLoader == ActivityStubManager::class.java.classLoader

    private fun installReflectionProxy() {
        val atClass = Class.forName("android.app.ActivityThread")
        val currentAT = atClass.getDeclaredMethod("currentActivityThread").apply { isAccessible = true }.invoke(null)
        currentAT?.let { activityThread ->
            val mInstrField = atClass.getDeclaredField("mInstrumentation").apply { isAccessible = true }
            val originalInstr = mInstrField.get(activityThread) as? Instrumentation
            // Skips an existing ProxyInstrumentation so repeated installs never nest wrappers.
            if (originalInstr != null && originalInstr !is ProxyInstrumentation) {
                mInstrField.set(activityThread, ProxyInstrumentation(originalInstr))
                Log.i(TAG, "Installed ProxyInstrumentation fallback successfully")
            }
        }
    }

    /** 使用 stub Activity 启动目标 Activity */
    fun startActivity(context: Context, targetClass: Class<out Activity>) {
        val intent = Intent().apply {
            setClassName(context.packageName, STUB_ACTIVITY)
            putExtra(EXTRA_TARGET_ACTIVITY, targetClass.name)
            // A non-activity context has no task to join, so the launch needs NEW_TASK.
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Launch failures are only logged and never reach the caller.
        try {
            context.startActivity(intent)
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to startActivity with stub: ${targetClass.name}", e)
        }
    }

    /** 通过反射替换 ActivityThread.mInstrumentation 的代理 Instrumentation */
    private class ProxyInstrumentation(private val base: Instrumentation) : Instrumentation() {
        override fun newActivity(cl: ClassLoader?, className: String?, intent: Intent?): Activity {
            val targetClassName = intent?.getStringExtra(EXTRA_TARGET_ACTIVITY)
            if (!targetClassName.isNullOrEmpty() && className == STUB_ACTIVITY) {
                val realCl = ActivityStubManager::class.java.classLoader
                val targetClass = try { realCl?.loadClass(targetClassName) } catch (_: Throwable) { null }
                if (targetClass != null && isModuleActivity(targetClass)) {
                    Log.i(TAG, "Creating stubbed activity via ProxyInstrumentation: $targetClassName")
                    return targetClass.newInstance() as Activity
                }
            }
            // Other intents, and those without a loadable module activity, go to the wrapped
            // instrumentation unchanged.
            return base.newActivity(cl, className, intent)
        }
    }
}
