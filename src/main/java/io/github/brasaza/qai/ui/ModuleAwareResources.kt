/*
 * Wraps two Resources objects so that text, string, drawable and raw-value lookups try the module
 * first and fall back to the host. Only these four methods are overridden. Every other lookup is
 * inherited from the base Resources built from the given asset manager, metrics and configuration.
 */
package io.github.brasaza.qai.ui

import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.util.TypedValue

/**
 * 支持模块资源回退的 Resources 包装类。
 *
 * 原理：先查模块自己的资源，找不到再回退到宿主的资源。
 */
class ModuleAwareResources(
    private val moduleRes: Resources,
    private val hostRes: Resources,
    manager: AssetManager,
    metrics: DisplayMetrics,
    configuration: Configuration
) : Resources(manager, metrics, configuration) {

    /**
     * runCatching catches any Throwable, not only NotFoundException, so any module failure leads
     * to the host lookup. A failure in the host lookup propagates to the caller.
     */
    override fun getText(id: Int): CharSequence =
        runCatching { moduleRes.getText(id) }.getOrElse { hostRes.getText(id) }

    override fun getString(id: Int): String = runCatching { moduleRes.getString(id) }.getOrElse { hostRes.getString(id) }

    override fun getDrawableForDensity(id: Int, density: Int, theme: Theme?): Drawable? =
        runCatching { moduleRes.getDrawableForDensity(id, density, theme) }.getOrElse { hostRes.getDrawableForDensity(id, density, theme) }

    /**
     * Unlike the other overrides, only NotFoundException falls back. Both lookups write into the
     * same caller-supplied outValue.
     */
    override fun getValueForDensity(id: Int, density: Int, outValue: TypedValue, resolveRefs: Boolean) {
        try {
            moduleRes.getValueForDensity(id, density, outValue, resolveRefs)
        } catch (_: NotFoundException) {
            hostRes.getValueForDensity(id, density, outValue, resolveRefs)
        }
    }
}
