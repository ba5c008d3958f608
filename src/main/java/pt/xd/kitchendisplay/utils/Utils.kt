package pt.xd.kitchendisplay.utils

import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import pt.xd.kitchendisplay.service.SyncService
import pt.xd.xdmapi.entities.MobileItem
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.entities.MobileServerIdentifier
import pt.xd.xdmapi.networkmessages.INetworkMessage
import pt.xd.xdmapi.networkmessages.PostMobileItemMessage
import pt.xd.xdmapi.networkmessages.SyncMessage
import pt.xd.xdmapi.networkutils.TCPClient

object Utils {

    // Tells the POS that this line of the order is completed
    fun notifyServer(context: Context, order: MobileKitchenOrder, orderContent: MobileKitchenOrderContent) {
        val mko = order.clone()
        mko.content = arrayListOf(orderContent.clone())
        send(context, completedMessage(mko))
    }

    // One message per order, holding all its completed lines, so the POS can print them on one slip
    fun notifyServerBatch(context: Context, orders: MutableMap<Int, MobileKitchenOrder>) {
        // The caller clears the map right after this returns, so the messages are built here.
        for (order in orders.values) {
            send(context, completedMessage(order.clone()))
        }
    }

    // Option 0 is available, 1 to 4 unavailable for 3, 6, 12 and 24 hours
    fun changeItemAvailability(context: Context, itemId: String, option: Int) {
        val item = MobileItem()
        item.keyId = itemId
        item.available = option == 0
        if (option > 0)
            item.unavailableUntil = System.currentTimeMillis() + arrayOf(3, 6, 12, 24)[option - 1] * 3600000L

        send(context, PostMobileItemMessage(item, 0, MobileServerIdentifier.get(context)))
    }

    private fun completedMessage(order: MobileKitchenOrder): SyncMessage {
        order.status = MobileKitchenOrder.Status.completed
        val json = Gson().toJson(order)
        val message = SyncMessage(Base64.encodeToString(json.toByteArray(Charsets.UTF_8), Base64.DEFAULT))
        message.setOperation(SyncMessage.Grammar.OPERATION_CREATE)
        message.setObjectType(MobileKitchenOrder::class.java)
        return message
    }

    // Sends off the main thread; a POS that cannot be reached is only logged
    private fun send(context: Context, message: INetworkMessage) {
        val prep = message.makeDeliverable().prepMessage
        val appContext = context.applicationContext
        Thread {
            try {
                TCPClient(appContext).sendMessage(prep, SyncService.DEFAULT_CONNECTION_TIMEOUT, SyncService.RESPONSE_TIMEOUT)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }
}
