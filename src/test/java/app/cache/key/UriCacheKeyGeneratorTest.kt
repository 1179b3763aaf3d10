/*
 * Checks UriCacheKeyGenerator's keys. The key for an android.resource URI is the URI and a dash
 * plus more, and it changes when the configuration switches to night. The key for an https URI is
 * the URI's text unchanged.
 */
package app.cache.key

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import request.ContextHolder

@RunWith(RobolectricTestRunner::class)
class UriCacheKeyGeneratorTest {
    private val generator = UriCacheKeyGenerator()
    private val holder = ContextHolder(RuntimeEnvironment.getApplication())

    @Test
    fun resourceUriKeyCarriesTheConfigurationOtherUrisTheirText() {
        val resource = Uri.parse("android.resource://com.lanrafen.aquapark/drawable/studio")
        val dayKey = generator.createKey(resource, holder)
        // The leading + adds night mode to the current qualifiers, so the same resource URI must
        // now give a different key.
        RuntimeEnvironment.setQualifiers("+night")
        val nightKey = generator.createKey(resource, holder)

        assertTrue(dayKey.startsWith("$resource-"))
        assertNotEquals(dayKey, nightKey)
        assertEquals("https://cdn.test/a.png", generator.createKey(Uri.parse("https://cdn.test/a.png"), holder))
    }
}
