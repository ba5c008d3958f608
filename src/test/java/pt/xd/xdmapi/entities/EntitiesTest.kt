/*
 * Tests three entity classes. It checks how InboxBE reads the "(Key:value;...)" suffix of a
 * message, and that InboxBE, MobilePaymentType and MobileServerSettings survive a write through
 * getValues and a read through fromCursor in an in-memory SQLite database. It also checks
 * MobileOrder's component rule and how Pizza.getPart numbers parts.
 */
package pt.xd.xdmapi.entities

import android.database.sqlite.SQLiteDatabase
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EntitiesTest {

    @Test
    fun inboxParameters() {
        val inbox = InboxBE(1, 2, 3, "r", Date(0), 1, 0, 0, "Order ready(Table:12;Title:Done)")
        // Table 12 is parsed as a Long, the title is Done, and cleanMessage is the text before the
        // parentheses.
        assertEquals(listOf<Any?>(12L, "Done", "Order ready"), listOf(inbox.tableId, inbox.title, inbox.cleanMessage))
        val plain = InboxBE(1, 2, 3, "r", Date(0), 1, 0, 0, "Hello(Note:x)")
        // Note is a key with no field of its own: the table id stays 0 and the title stays null,
        // while message reads "Hello".
        assertEquals(listOf<Any?>(0L, null, "Hello"), listOf(plain.tableId, plain.title, plain.message))
        // read again, the message loses no more; a '(' after the last ')' is left alone
        val nested = InboxBE(1, 2, 3, "r", Date(0), 1, 0, 0, "Soup (hot)(Table:4)")
        assertEquals(listOf("Soup (hot)", "Soup (hot)"), listOf(nested.cleanMessage, nested.cleanMessage))
        val open = InboxBE(1, 2, 3, "r", Date(0), 1, 0, 0, "Back) soon (")
        assertEquals(listOf<Any?>(null, "Back) soon ("), listOf(open.title, open.cleanMessage))
    }

    @Test
    fun sqliteRoundTrips() {
        // A null path creates an in-memory database, which disappears at close().
        val db = SQLiteDatabase.create(null)
        db.execSQL(InboxBE.SQL_CREATE_QUERY)
        db.execSQL(MobilePaymentType.SQL_CREATE_QUERY)
        db.execSQL(MobileServerSettings.SQL_CREATE_QUERY)

        val inbox = InboxBE(7, 2, 3, "kitchen", Date(1_700_000_000_123), 1, 1, 4, "Hi(Table:5)")
        db.insertOrThrow(InboxBE.Database.TABLE_NAME, null, InboxBE.getValues(inbox))
        db.insertOrThrow(InboxBE.Database.TABLE_NAME, null, InboxBE.getValues(InboxBE().apply { id = 8 }))
        val payment = MobilePaymentType(3, "Cash", "NU")
        db.insertOrThrow(MobilePaymentType.Database.TABLE_NAME, null, MobilePaymentType.getValues(payment))
        val setting = MobileServerSettings(MobileServerSettings.Companion.Keys.CurrencySymbol, "€")
        db.insertOrThrow(MobileServerSettings.Database.TABLE_NAME, null, MobileServerSettings.getValues(setting))

        db.query(InboxBE.Database.TABLE_NAME, null, null, null, null, null, null).use {
            it.moveToFirst()
            val read = InboxBE.fromCursor(it)
            // The date keeps its milliseconds (…123), and tableId 5 is parsed again from the
            // stored message "Hi(Table:5)".
            assertEquals(listOf<Any?>(7, 2, 3, "kitchen", Date(1_700_000_000_123), 1, 1, 4, "Hi(Table:5)", 5L),
                listOf(read.id, read.sender, read.userId, read.receiver, read.creationDate, read.priority,
                    read.messageStatus, read.messageType, read.message, read.tableId))
            // stored without receiver and message (NULL)
            it.moveToNext()
            val empty = InboxBE.fromCursor(it)
            assertEquals(listOf<Any?>(8, null, null), listOf(empty.id, empty.receiver, empty.message))
        }
        db.query(MobilePaymentType.Database.TABLE_NAME, null, null, null, null, null, null).use {
            it.moveToFirst()
            assertEquals(payment, MobilePaymentType.fromCursor(it))
        }
        db.query(MobileServerSettings.Database.TABLE_NAME, null, null, null, null, null, null).use {
            it.moveToFirst()
            assertEquals(setting, MobileServerSettings.fromCursor(it))
        }
        db.close()
    }

    @Test
    fun componentAndPizzaPart() {
        val menu = MobileOrder(guid = "m", itemType = 18)
        val line = MobileOrder(guid = "n", itemType = 1)
        val list = arrayListOf(menu, line)
        // A line counts as a component when its parent guid matches an order in the list with
        // itemType 18. It does not count with parent "n" (itemType 1), with no parent guid, or
        // with a null list.
        assertTrue(line.isComponent(MobileOrder(parentGuid = "m"), list))
        assertFalse(line.isComponent(MobileOrder(parentGuid = "n"), list))
        assertFalse(line.isComponent(MobileOrder(), arrayListOf(MobileOrder(itemType = 18))))
        assertFalse(line.isComponent(MobileOrder(parentGuid = "m"), null))

        // getPart with 3 maps 2, 3, 4 and 5 to parts 1, 1, 2 and 3.
        assertEquals(listOf(1, 1, 2, 3), listOf(2, 3, 4, 5).map { MobileOrder.Pizza.getPart(it, 3) })
    }
}
