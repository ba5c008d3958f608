package pt.xd.xdmapi.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pt.xd.xdmapi.entities.myxd.DeviceConfiguration

@RunWith(RobolectricTestRunner::class)
class ApplicationUtilsTest {

    @Test
    fun quantityFormatAndRound() {
        // as the order lines show quantities
        assertEquals("2", 2.0.toString(3, false))
        assertEquals("1.5", 1.5.toString(3, false))
        assertEquals("0.333", (1.0 / 3).toString(3, false))
        assertEquals("1.500", 1.5.toString(3, true))
        // as OrderAdapter rounds the timer to 10 s
        assertEquals(12.3, round(12.34, 1), 0.0)
        assertEquals(12.4, round(12.35, 1), 0.0)
    }

    @Test
    fun configurationSavedAndCleared() {
        val app = Application.get(RuntimeEnvironment.getApplication())
        val configuration = DeviceConfiguration()
        configuration.license = "LIC-9"
        configuration.token = "tok"
        configuration.terminal = 4
        configuration.serverIp = "127.0.0.1"
        configuration.serverPort = 8987
        app.saveDeviceConfiguration(configuration)
        assertEquals(listOf("LIC-9", "tok", 4, "127.0.0.1", 8987),
            listOf(app.license, app.token, app.terminal, app.serverIp, app.serverPort))
        app.clearDeviceConfiguration()
        assertEquals(listOf("", "", 0, null, 0),
            listOf(app.license, app.token, app.terminal, app.serverIp, app.serverPort))
    }
}
