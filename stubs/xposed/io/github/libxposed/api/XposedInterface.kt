/*
 * Stand-in for the libxposed API (the Xposed framework is not served by any registry): the hook
 * surface the module calls. Hooks are recorded by XposedFramework, whose dispatch runs them.
 */
package io.github.libxposed.api

import java.lang.reflect.Executable

interface XposedInterface {
    /** Starts a hook on a method or constructor; the interceptor given to the builder is recorded. */
    fun hook(origin: Executable): HookBuilder

    interface HookBuilder {
        fun intercept(hooker: Hooker)
    }

    /** Runs around one call: it may read the call, proceed to the next hooker or the original, or answer itself. */
    fun interface Hooker {
        fun intercept(chain: Chain): Any?
    }

    interface Chain {
        val thisObject: Any?
        fun getArg(index: Int): Any?
        fun proceed(): Any?
    }
}
