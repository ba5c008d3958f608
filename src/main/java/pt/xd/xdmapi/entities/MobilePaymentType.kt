package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor

/**
 * @property id Determina o ID do tipo de pagamento
 * @property name Determina o nome do tipo de pagamento
 * @property paymentMechanism Determina qual o meio associado para realizar o pagamento.
 *
 */
data class MobilePaymentType(
    var id: Int,
    var name: String?,
    var paymentMechanism: String?,
) {

    /**
     * Table and column names in the local database.
     */
    object Database {

        const val TABLE_NAME = "payment_types"

        const val COLUMN_ID = "_id"
        const val COLUMN_NAME = "name"
        const val COLUMN_PAYMENT_MECHANISM = "paymentmechanism"

    }

    /***
     * Companion Extra Static Methods
     */
    companion object {

        /**
         * IF NOT EXISTS lets this run again against an existing table without error. An INTEGER
         * PRIMARY KEY makes _id the SQLite rowid, so inserting an id already stored conflicts.
         */
        const val SQL_CREATE_QUERY = "CREATE TABLE IF NOT EXISTS" +
                " ${Database.TABLE_NAME}(" +
                "${Database.COLUMN_ID} INTEGER PRIMARY KEY," +
                "${Database.COLUMN_NAME} TEXT," +
                "${Database.COLUMN_PAYMENT_MECHANISM} TEXT" +
                ")"

        /**
         * Keys are the Database column names that fromCursor reads back, so a renamed column must
         * change in both places. A null name or paymentMechanism is stored as NULL.
         */
        fun getValues(obj: MobilePaymentType): ContentValues {

            return ContentValues().apply {
                put(Database.COLUMN_ID, obj.id)
                put(Database.COLUMN_NAME, obj.name)
                put(Database.COLUMN_PAYMENT_MECHANISM, obj.paymentMechanism)
            }

        }

        /**
         * The cursor must expose all three columns, because getColumnIndex returns -1 for a
         * missing one and the getter then throws.
         */
        fun fromCursor(c: Cursor): MobilePaymentType {

            return MobilePaymentType(
                c.getInt(c.getColumnIndex(Database.COLUMN_ID)),
                c.getString(c.getColumnIndex(Database.COLUMN_NAME)),
                c.getString(c.getColumnIndex(Database.COLUMN_PAYMENT_MECHANISM))
            )

        }

    }

}
