/*
 * Holds one inbox message and converts it to and from SQLite. getValues turns an InboxBE into
 * ContentValues for the inbox table that SQL_CREATE_QUERY creates, and fromCursor rebuilds one
 * from the current cursor row. Table and Title are not separate columns: they are carried inside
 * the message text, and parseParameters reads them out when tableId, title or cleanMessage is
 * first read. The parsed flag limits that parsing to once per object while message is non-null.
 * The nested objects hold the integer codes stored in the status, priority and type columns.
 */
package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The first read of tableId, title or cleanMessage strips the parameter block out of message
 * itself. A later getValues then stores the stripped text.
 */
class InboxBE() {
    var id: Int = 0
    var sender: Int = 0
    var userId: Int = 0
    var receiver: String? = null
    var creationDate: Date? = Date()
    var priority: Int = 0
    var messageStatus: Int = 0
    var messageType: Int = 0
    var message: String? = null

    /**
     * Formats creationDate as hour and minute, then day-month-year, in the default locale and time
     * zone. A new SimpleDateFormat is made on each read.
     */
    val timeString: String
        get() {
            val simpleDateFormat = SimpleDateFormat("HH:mm dd-MM-yyyy")

            return simpleDateFormat.format(this.creationDate)
        }

    /**
     * 0 until the message is parsed, and after that when it has no Table entry. The message is
     * parsed once, on the first read.
     */
    var tableId: Long = 0
        get() {
            // A tableId of 0 calls parseParameters again, but after the first parse the parsed
            // flag makes that call return at once.
            if (field == 0L) this.parseParameters()

            return field
        }
        private set

    var title: String? = null
        get() {
            // In the same way, a message without a Title entry leaves title null, and later reads
            // do no more parsing.
            if (field == null) this.parseParameters()
            return field
        }
        private set

    /**
     * The message without its last parenthesised block. For example, "x(y)(Table:5)" reads as
     * "x(y)", the first time and every time after.
     */
    val cleanMessage: String?
        get() {
            this.parseParameters()
            return this.message
        }

    /**
     * Used by fromCursor; tableId and title stay unset until their first read.
     */
    constructor(
        id: Int, sender: Int, userId: Int, receiver: String?, creationDate: Date,
        priority: Int, messageStatus: Int, messageType: Int, message: String?
    ) : this() {
        this.id = id
        this.sender = sender
        this.userId = userId
        this.receiver = receiver
        this.creationDate = creationDate
        this.priority = priority
        this.messageStatus = messageStatus
        this.messageType = messageType
        this.message = message
    }

    /**
     * Set before the parse runs, so each object parses once. A null message returns before the
     * flag is set, so a message assigned later is still parsed on its first read. A message
     * assigned after a parse is not parsed again.
     */
    private var parsed = false

    // Strips a trailing "(Key:Value;...)" block from the message and reads the Table and Title values from it
    private fun parseParameters() {
        val message = this.message ?: return
        if (parsed) return
        parsed = true

        // These end at the last '(' and the last ')'. Everything from start onward is cut,
        // including text after ')'. For example, "Order ready(Table:12;Title:Done)" gives message
        // "Order ready", tableId 12 and title "Done". A '(' after the last ')' leaves the message
        // as it is.
        var start = -1
        var end = -1

        for (i in 0..<message.length) {
            if (message[i] == '(') start = i
            else if (message[i] == ')') end = i
        }

        // end > start requires the last ')' to come after the last '('. For "a)b(c", start is 3
        // and end is 1, so nothing changes.
        if (start != -1 && end > start) {
            this.message = message.substring(0, start)
            // Splits on ';' and drops trailing empty pieces, so "Table:12;" gives one entry.
            val params = message.substring(start + 1, end).split(";".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()

            for (param in params) {
                val cleanString: String = param.replace(";", "")
                // An entry must split into exactly two parts. "Title:" loses its empty value and
                // has one part, and "A:b:c" has three, so both are ignored.
                val kv: Array<String> =
                    cleanString.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                if (kv.size == 2) {
                    if (kv[0] == "Table") {
                        // toLong throws NumberFormatException for a value that is not a whole
                        // number, such as "Table:x".
                        this.tableId = kv[1].toLong()
                    } else if (kv[0] == "Title") {
                        this.title = kv[1]
                    }
                }
            }
        }
    }

    object InboxMessageStatus {
        const val Unread: Int = 0
        const val Read: Int = 1
    }

    object InboxMessagePriority {
        const val Critical: Int = 1
        const val Warning: Int = 2
        const val Info: Int = 3
    }

    object InboxMessageType {
        const val Terminal: Int = 0
        const val User: Int = 1
        const val Client: Int = 2
        const val User_Mobile: Int = 3
        const val System_Mobile: Int = 4
    }

    object Database {
        const val TABLE_NAME: String = "inbox"
        const val COLUMN_ID: String = "_id"
        const val COLUMN_SENDER: String = "sender"
        const val COLUMN_USER_ID: String = "userid"
        const val COLUMN_RECEIVER: String = "receiver"
        const val COLUMN_CREATION_DATE: String = "creationdate"
        const val COLUMN_PRIORITY: String = "priority"
        const val COLUMN_MESSAGE_STATUS: String = "messagestatus"
        const val COLUMN_MESSAGE_TYPE: String = "messagetype"
        const val COLUMN_MESSAGE: String = "message"
    }

    companion object {
        /**
         * _id is INTEGER PRIMARY KEY, so in SQLite it is the rowid, and getValues always supplies
         * it from obj.id.
         */
        const val SQL_CREATE_QUERY: String = ("CREATE TABLE IF NOT EXISTS " + Database.TABLE_NAME + "("
                + Database.COLUMN_ID + " INTEGER PRIMARY KEY,"
                + Database.COLUMN_SENDER + " INTEGER DEFAULT 0,"
                + Database.COLUMN_USER_ID + " INTEGER DEFAULT 0,"
                + Database.COLUMN_RECEIVER + " TEXT,"
                + Database.COLUMN_CREATION_DATE + " LONG DEFAULT 0,"
                + Database.COLUMN_PRIORITY + " INTEGER DEFAULT 0,"
                + Database.COLUMN_MESSAGE_STATUS + " INTEGER DEFAULT 0,"
                + Database.COLUMN_MESSAGE_TYPE + " INTEGER DEFAULT 0,"
                + Database.COLUMN_MESSAGE + " TEXT)")

        /**
         * creationDate is stored as epoch milliseconds, and the !! throws if it was set to null.
         * tableId and title are not stored; only whatever message holds now is stored.
         */
        fun getValues(obj: InboxBE): ContentValues {
            val values = ContentValues()
            values.put(Database.COLUMN_ID, obj.id)
            values.put(Database.COLUMN_SENDER, obj.sender)
            values.put(Database.COLUMN_USER_ID, obj.userId)
            values.put(Database.COLUMN_RECEIVER, obj.receiver)
            values.put(Database.COLUMN_CREATION_DATE, obj.creationDate!!.time)
            values.put(Database.COLUMN_PRIORITY, obj.priority)
            values.put(Database.COLUMN_MESSAGE_STATUS, obj.messageStatus)
            values.put(Database.COLUMN_MESSAGE_TYPE, obj.messageType)
            values.put(Database.COLUMN_MESSAGE, obj.message)

            return values
        }

        /**
         * Looks up each column by name in the current row, so the cursor must be positioned on a
         * row and include all nine columns. creationDate is rebuilt from the stored milliseconds.
         */
        fun fromCursor(c: Cursor): InboxBE {
            val id: Int = c.getInt(c.getColumnIndex(Database.COLUMN_ID))
            val sender: Int = c.getInt(c.getColumnIndex(Database.COLUMN_SENDER))
            val userId: Int = c.getInt(c.getColumnIndex(Database.COLUMN_USER_ID))
            val receiver: String? = c.getString(c.getColumnIndex(Database.COLUMN_RECEIVER))
            val creationDate = Date(c.getLong(c.getColumnIndex(Database.COLUMN_CREATION_DATE)))
            val priority: Int = c.getInt(c.getColumnIndex(Database.COLUMN_PRIORITY))
            val messageStatus: Int =
                c.getInt(c.getColumnIndex(Database.COLUMN_MESSAGE_STATUS))
            val messageType: Int =
                c.getInt(c.getColumnIndex(Database.COLUMN_MESSAGE_TYPE))
            val message: String? = c.getString(c.getColumnIndex(Database.COLUMN_MESSAGE))

            return InboxBE(
                id, sender, userId, receiver, creationDate, priority, messageStatus,
                messageType, message
            )
        }
    }
}
