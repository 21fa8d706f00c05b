/*
 * Stand-in for the QQ app's Application (the QQ app can't be had here). Robolectric ends each test
 * by terminating it and then finishing the Instrumentation that Robolectric set up; the module's
 * ActivityStubManager may have wrapped that one in a proxy that Android never set up, so on
 * terminate the wrapped Instrumentation goes back in place.
 */
package standin

import android.app.ActivityThread
import android.app.Application
import android.app.Instrumentation

class QQApplication : Application() {
    override fun onTerminate() {
        super.onTerminate()
        val field = ActivityThread::class.java.getDeclaredField("mInstrumentation").apply { isAccessible = true }
        val current = field.get(ActivityThread.currentActivityThread()) ?: return
        val wrapped = current.javaClass.declaredFields.firstOrNull { Instrumentation::class.java.isAssignableFrom(it.type) }
        if (wrapped != null) field.set(ActivityThread.currentActivityThread(), wrapped.apply { isAccessible = true }.get(current))
    }
}
