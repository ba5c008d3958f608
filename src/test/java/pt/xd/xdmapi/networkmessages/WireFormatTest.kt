/*
 * Checks the text wire format of the network messages without any socket. Each sent message is
 * built, parsed by its own parse, and built again; equal wire strings show that no field was lost
 * on the way. A kitchen order shows the SyncMessage layout, where OBJECT is Base64 JSON and the
 * object type maps to a Java class. Messages that the app only receives are parsed from
 * hand-written strings, and each decoded field is checked.
 */
package pt.xd.xdmapi.networkmessages

import android.util.Base64
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.xd.xdmapi.entities.BoardInfo
import pt.xd.xdmapi.entities.InboxBE
import pt.xd.xdmapi.entities.MobileAction
import pt.xd.xdmapi.entities.MobileBoard
import pt.xd.xdmapi.entities.MobileBoardZone
import pt.xd.xdmapi.entities.MobileDocument
import pt.xd.xdmapi.entities.MobileItem
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileServerIdentifier
import pt.xd.xdmapi.entities.MobileUser
import pt.xd.xdmapi.entities.OnlineOrderConfirmationInfo
import pt.xd.xdmapi.udpclient.AddMeIdentifierMessage
import pt.xd.xdmapi.udpclient.AddMeKitchenMessage
import pt.xd.xdmapi.udpclient.AddMeMessage

/** Every message of networkmessages/ and udpclient/ builds its wire string and parses it back */
@RunWith(RobolectricTestRunner::class)
class WireFormatTest {
    /**
     * Base64.DEFAULT ends the text with a line break, unlike NO_WRAP, so these values also test
     * that the parsers decode such padding.
     */
    private fun b64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.DEFAULT)

    @Test
    fun everyMessageRoundTripsAndTheRepliesParse() {
        // All four fields are set so the AddMe round trips carry each one.
        val identifier = MobileServerIdentifier().apply { ip = "127.0.0.1"; port = 8988; terminalId = 2; licenseIdentification = "LIC-1" }
        // The non-ASCII text tests the character encoding through JSON and Base64.
        val inbox = arrayListOf(InboxBE().apply { id = 4; message = "olá"; creationDate = Date(1700000000000L) })
        // Non-default values, so a field that parse drops would change the rebuilt string.
        val item = MobileItem().apply { keyId = "K1"; available = false; unavailableUntil = 123L }

        // Sent messages: the parsed message builds the same wire string again, so every value came through
        val sent: List<Pair<INetworkMessage, (String) -> INetworkMessage>> = listOf(
            GetBoardInfoMessage(42L, GetBoardInfoMessage.RequestType.WITH_STATUS, 7, "tk") to GetBoardInfoMessage::parse,
            GetCustomerInfoMessage("Ana Silva", 2, 7, "tk") to GetCustomerInfoMessage::parse,
            GetDataListMessage(MobileBoardZone::class.java.name, "tk", 3) to GetDataListMessage::parse,
            GetInboxMessage(7, "tk") to GetInboxMessage::parse,
            GetOnlineOrderConfirmationsMessage(7, "tk") to GetOnlineOrderConfirmationsMessage::parse,
            PostActionMessage(MobileAction(), "tk") to PostActionMessage::parse,
            PostBoardInfoMessage(BoardInfo(), "tk") to PostBoardInfoMessage::parse,
            PostInboxMessage(inbox, "tk") to PostInboxMessage::parse,
            PostInventoryMessage(MobileDocument(), "tk") to PostInventoryMessage::parse,
            PostMobileBoardMessage(MobileBoard(), 7, "tk") to PostMobileBoardMessage::parse,
            PostMobileItemMessage(item, 7, "tk") to PostMobileItemMessage::parse,
            PostMobileUserMessage(MobileUser(), 7, "tk") to PostMobileUserMessage::parse,
            PostOnlineOrderConfirmations(arrayListOf(OnlineOrderConfirmationInfo()), "tk") to PostOnlineOrderConfirmations::parse,
            AddMeMessage(identifier) to AddMeMessage::parse,
            AddMeIdentifierMessage(identifier) to AddMeIdentifierMessage::parse,
            AddMeKitchenMessage(identifier, 42) to AddMeKitchenMessage::parse)
        for ((message, parse) in sent) {
            val wire = message.makeDeliverable().prepMessage
            // Every wire string ends with the ;[EOM] terminator; the string is also the failure
            // text.
            assertTrue(wire, wire.endsWith(";[EOM]"))
            // Strings are compared, not objects, so no equals method is needed on the messages.
            assertEquals(wire, parse(wire).makeDeliverable().prepMessage)
        }

        // An order as the POS sends it: no identifier, OBJECT is Base64 of the JSON
        val order = SyncMessage(b64("""{"orderId":9}"""))
        order.setOperation(SyncMessage.Grammar.OPERATION_CREATE)
        order.setObjectType(MobileKitchenOrder::class.java)
        val orderWire = order.makeDeliverable().prepMessage
        // OBJECT follows right after the protocol version because no identifier is set.
        assertTrue(orderWire.startsWith("OPERATION=Create;PROTOCOLVERSION=1;OBJECT="))
        val parsedOrder = SyncMessage.parse(orderWire)
        // Parsing decodes the Base64 back to the JSON text.
        assertEquals("""{"orderId":9}""", parsedOrder.`object`)
        // The object type comes back as the Java class name.
        assertEquals(MobileKitchenOrder::class.java.name, parsedOrder.getObjectType())

        // Received only
        val list = PostDataListMessage.parse("POSTDATALIST;PROTOCOLVERSION=1;OBJECTTYPE=XDPeople.Entities.MobileBoardZone;" +
            "OBJECT=${b64("""[{"id":3}]""")};TOTALSIZE=5;SIZE=1;PART=2;[EOM]")
        // The parser maps the XDPeople.Entities type to the app's package and reads the size
        // fields as integers.
        assertEquals(listOf("pt.xd.xdmapi.entities.MobileBoardZone", """[{"id":3}]""", 5, 1, 2),
            listOf(list.objectType, list.objectString, list.totalSize, list.size, list.part))
        // ENTITY holds a JSON array, and each element becomes one entity.
        assertEquals(2, PostEntityMessage.parse("POSTENTITY;SYNCVERSION=2;ENTITY=${b64("[{},{}]")};[EOM]").entities!!.size)

        val actionFailure = PostActionMessage.Failure.parse(
            "QUEUESYNCFAILED;ERRORID=12;ERRORDESCRIPTION=${b64("falhou")};MESSAGES=${b64("""[{"id":4}]""")};[EOM]")
        // Both ERRORDESCRIPTION and MESSAGES are Base64 decoded, the latter into a list of objects
        // with ids.
        assertEquals(listOf(12, "falhou", 4), listOf(actionFailure.errorId, actionFailure.errorDescription, actionFailure.messages!![0].id))
        val actionSuccess = PostActionMessage.Success.parse("QUEUESYNCSUCCESS;SYNCVERSION=9;MESSAGES=${b64("""[{"id":5}]""")};[EOM]")
        assertEquals(listOf(9, 5), listOf(actionSuccess.syncVersion, actionSuccess.messages!![0].id))
        // The inventory failure carries no MESSAGES field, only the error id and text.
        val inventoryFailure = PostInventoryMessage.Failure.parse("INVENTORYSYNCFAILED;ERRORID=13;ERRORDESCRIPTION=${b64("sem stock")};[EOM]")
        assertEquals(listOf(13, "sem stock"), listOf(inventoryFailure.errorId, inventoryFailure.errorDescription))
    }
}
