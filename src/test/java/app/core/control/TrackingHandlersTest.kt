/*
 * The crash, ANR and connection tracking that setup starts, run under Robolectric.
 */
package app.core.control

import android.net.ConnectivityManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class TrackingHandlersTest {

    @Test
    fun uncaughtExceptionIsRecordedAndHandedOn() {
        var handedOn: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, throwable -> handedOn = throwable }
        setUpManager()
        val crash = IllegalStateException("boom")
        val entries = recorded { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash) }
        assertEquals(listOf("crash"), entries.map { it.getString("type") })
        assertEquals(crash.toString(), entries.single().getString("name"))
        assertSame(crash, handedOn)
    }

    @Test
    fun blockedMainLooperGivesOneAnr() {
        setUpManager()
        val mainLooper = shadowOf(Looper.getMainLooper())
        // Answers every tick for longer than the limit, so that the watchdog starts from a free looper;
        // then a block of over two limits must still give one entry.
        repeat(60) {
            mainLooper.idle()
            Thread.sleep(100)
        }
        assertEquals(1, recorded("anr") { Thread.sleep(11000) }.size)
        mainLooper.idle()
    }

    @Test
    fun networkChangesAreRecorded() {
        setUpManager()
        val connectivityManager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = ShadowNetwork.newInstance(1)
        val entries = recorded("connection") {
            shadowOf(connectivityManager).networkCallbacks.forEach {
                it.onAvailable(network)
                it.onLost(network)
            }
        }
        assertEquals(listOf("available", "lost"), entries.names())
    }
}
