/*
 * Stand-in for ART's dex class loading (not available on the JVM): a Robolectric shadow of
 * ByteBuddy's Android loading strategy that loads the generated classes as JVM bytecode in a
 * wrapping class loader, so CustomMenuHelper runs as written.
 */
package standin

import net.bytebuddy.description.type.TypeDescription
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "net.bytebuddy.android.AndroidClassLoadingStrategy", isInAndroidSdk = false)
class ShadowAndroidClassLoadingStrategy {
    @Implementation
    fun load(classLoader: ClassLoader?, types: Map<TypeDescription, ByteArray>): Map<TypeDescription, Class<*>> =
        ClassLoadingStrategy.Default.WRAPPER.load(classLoader, types)
}
