package pt.xd.kitchendisplay

import android.app.Notification
import android.app.NotificationManager
import android.os.AsyncTask
import android.os.Looper
import android.util.Base64
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.SendDataFromAsyncTaskToActivity
import pt.xd.xdmapi.entities.BoardInfo
import pt.xd.xdmapi.entities.MobileBoardZone
import pt.xd.xdmapi.entities.MobileException
import pt.xd.xdmapi.entities.myxd.DeviceConfiguration
import pt.xd.xdmapi.networkmessages.GetDataListMessage
import pt.xd.xdmapi.networkmessages.SyncVars

/** The zones request of the zones filter: GETDATALIST over TCP to the paired POS, as the start screen sends it */
@RunWith(RobolectricTestRunner::class)
class GetAsyncTaskLocalDataTest {
    private val app = RuntimeEnvironment.getApplication()
    private val got = ArrayList<Any>()

    private val toActivity = object : SendDataFromAsyncTaskToActivity {
        override fun transferList(list: ArrayList<Any>) { got.add(list) }
        override fun transferInt(int: Int) { got.add(int) }
        override fun transferException(exception: MobileException) { got.add(exception) }
        override fun transferBoardInfo(boardInfo: BoardInfo?) { got.add(boardInfo ?: "null") }
    }

    private fun b64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.DEFAULT)

    // Runs the request as the start screen does and returns the state of its send
    private fun requestZones(): Int? {
        val message = GetDataListMessage(MobileBoardZone::class.java, Application[app].token).makeDeliverable()
        SyncVars.neededRuns++
        val task = GetAsyncTaskLocalData(app, toActivity)
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, message.prepMessage)
        val state = task.get(15, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        return state
    }

    @Test
    fun zonesRequestGetsItsListBack() {
        val zones = """[{"id":3,"name":"Sala"},{"id":5,"name":"Esplanada"}]"""
        FakePos { "POSTDATALIST;PROTOCOLVERSION=1;OBJECTTYPE=XDPeople.Entities.MobileBoardZone;OBJECT=${b64(zones)};TOTALSIZE=2;SIZE=2;PART=0;[EOM]" }.use { pos ->
            pos.pair(token = "token-1")
            assertEquals(0, requestZones())
            assertEquals("GETDATALIST;PROTOCOLVERSION=1;OBJECTTYPE=XDPeople.Entities.MobileBoardZone;PART=0;LIMIT=5000;USERID=0;TOKEN=token-1;[EOM]", pos.next())
        }
        val list = got.single() as ArrayList<*>
        assertEquals(listOf(3 to "Sala", 5 to "Esplanada"), list.map { (it as MobileBoardZone).id to it.name })
    }

    @Test
    fun noAnswerUnreachablePosAndFailureReplyReachTheScreenAsErrors() {
        // the POS closes without answering: state 2, no answer (905)
        FakePos { "" }.use { pos ->
            pos.pair()
            assertEquals(2, requestZones())
        }
        // nothing listens at the saved address: state 1 (port 1, since a freed ephemeral port can connect to itself)
        Application[app].saveDeviceConfiguration(DeviceConfiguration().apply { serverIp = "127.0.0.1"; serverPort = 1 })
        assertEquals(1, requestZones())
        // the POS refuses the request
        FakePos { "GETDATALISTFAILURE;ERRORID=600;ERRORDESCRIPTION=${b64("Token inválido")};[EOM]" }.use { pos ->
            pos.pair()
            assertEquals(0, requestZones())
        }

        val errors = got.map { it as MobileException }
        assertEquals(listOf(905, 500, 600), errors.map { it.code })
        assertEquals("Token inválido", errors[2].message)
    }

    // One sync of two requests whose answers come in together: the first one's failure is not
    // wiped by the second one's success, so the sync does not end as done
    @Test
    fun aFailedRequestKeepsItsSyncFromEndingAsDone() {
        val notifications = app.getSystemService(NotificationManager::class.java)
        notifications.notify(5, Notification.Builder(app, "sync").build())
        SyncVars.neededRuns += 2
        val message = GetDataListMessage(MobileBoardZone::class.java, "").makeDeliverable().prepMessage
        Application[app].saveDeviceConfiguration(DeviceConfiguration().apply { serverIp = "127.0.0.1"; serverPort = 1 })
        GetAsyncTaskLocalData(app, toActivity).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, message).get(15, TimeUnit.SECONDS)
        FakePos { "POSTDATALIST;PROTOCOLVERSION=1;OBJECTTYPE=XDPeople.Entities.MobileBoardZone;OBJECT=${b64("[]")};TOTALSIZE=0;SIZE=0;PART=0;[EOM]" }.use { pos ->
            pos.pair()
            GetAsyncTaskLocalData(app, toActivity).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, message).get(15, TimeUnit.SECONDS)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(500), got.filterIsInstance<MobileException>().map { it.code })
        assertEquals(1, shadowOf(notifications).allNotifications.size)
    }
}
