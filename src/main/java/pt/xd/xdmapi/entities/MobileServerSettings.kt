package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor

/**
 * @property key A [String] representing the key of a Server Setting Value.
 * @property value A [String] representing the value of a Server Setting Value.
 */
data class MobileServerSettings(
        val key: String,
        val value: String,
) {

    /**
     * Table and column names in the local database.
     */
    object Database {

        const val TABLE_NAME = "server_settings"

        /**
         * This column holds the setting key string, not a numeric id.
         */
        const val COLUMN_ID = "_id"
        const val COLUMN_VALUE = "value"
    }

    /**
     * Companion Static Object Extra Methods
     */
    companion object {

        /**
         * Without IF NOT EXISTS, this fails when the table already exists, so it should run only
         * on a fresh database. A TEXT primary key keeps at most one row per setting key.
         */
        const val SQL_CREATE_QUERY = "CREATE TABLE ${Database.TABLE_NAME}" +
                "(${Database.COLUMN_ID} TEXT PRIMARY KEY, " +
                "${Database.COLUMN_VALUE} TEXT" +
                ")"

        /**
         * Keys of the server settings.
         */
        object Keys {

            /**
             *
             * TRUE / FALSE
             */
            const val IsDemo = "is_demo"
            /**
             *
             * TRUE / FALSE
             */
            const val AllowUnknownTables = "allowunknowntables"
            /**
             *
             * TRUE / FALSE
             */
            const val UseShortDescription = "useshortdescription"
            /**
             *
             * TRUE / FALSE
             */
            const val LimitSettingsAccess = "limitsettingsaccess"
            /**
             *
             * TRUE / FALSE
             */
            const val CanUseSuggestedTip = "canusesuggestedtip"
            /**
             *
             * TRUE / FALSE
             */
            const val AlwaysAskAlternativeTable = "alwaysaskalternativetable"
            /**
             *
             * TRUE / FALSE
             */
            const val AskNumberPeople = "asknumberpersons"
            /**
             *
             * TRUE / FALSE
             */
            const val UseMessageSystem = "usemessagesystem"
            /**
             *
             * Requires: `CanUseSuggestedTip'= True
             */
            const val SuggestedTipValue = "suggestedtipvalue"
            /**
             *
             * TRUE / FALSE
             */
            const val TranslateConfigFirstPhraseRequired = "translateconfigfirstphraserequired"
            /**
             *
             * TRUE / FALSE
             */
            const val TranslateConfigSecondPhraseRequired = "translateconfigsecondtphraserequired"
            /**
             *
             * TRUE / FALSE
             */
            const val CustomerOrderOnDigitalMenuConfirmation = "customerorderondigitalmenuconfirmation"
            /**
             * Stored rows are matched by these strings exactly as written, so changing a key
             * string leaves rows saved under the old string unread. The keys from here down carry
             * no documented value format.
             */
            const val TranslateConfigOriginalPhrase = "translateconfigoriginalphrase"
            const val TranslateConfigFirstPhrase = "translateconfigfirstphrase"
            const val TranslateConfigSecondPhrase = "translateconfigsecondtphrase"
            const val CurrencySymbol = "currencysymbol"
            const val CurrencyPosition = "currencyposition"
            const val AssignToMenuOption = "assigntomenu"

            /**
             * Cores da lista de itens de resumo (itens das mesas etc)
             */
            object Theme {

                /**
                 * Cor do item
                 */
                const val Color1 = "color1"
                /**
                 * Cor do item
                 */
                const val Color2 = "color2"
                /**
                 *  Cor da descrição do item
                 */
                const val Color3 = "color3"
                /**
                 *  Cor da data e hora das mesas
                 */
                const val Color4 = "color4"
                /**
                 * 	Cor da quantidade e valor das mesas
                 */
                const val Color5 = "color5"
            }

            /**
             * Barcode settings.
             */
            object Barcode {
                /**
                 * Tamanho do campo do preço (caracteres)
                 */
                const val ValueChars = "ValueChars"
                /**
                 * Nº de caracteres antes do ponto (sempre por referencia a posição final da string do valor)
                 */
                const val ValueDecimalPosition = "ValueDecimalPosition"
                /**
                 * Nome da etiqueta do Preço
                 */
                const val ValueBarcodeChars = "ValueBarcodeChars"
                /**
                 * Tamanho do campo do peso (caracteres)
                 */
                const val WeightChars = "WeightChars"
                /**
                 * Nº de caracteres antes do ponto (sempre por referencia a posição final da string do peso)
                 */
                const val WeightDecimalPosition = "WeightDecimalPosition"
                /**
                 * Nome da etiqueta do Peso
                 */
                const val WeightBarcodeChars = "WeightBarcodeChars"
                /**
                 * Tamanho do campo do valor total (preço + peso) (caracteres)
                 */
                const val TotalValueChars = "TotalValueChars"
                /**
                 * Nº de caracteres antes do ponto (sempre por referencia a posição final da string do valor total)
                 */
                const val TotalValueDecimalPosition = "TotalValueDecimalPosition"
                /**
                 * Nome da etiqueta do Total (Preço + Peso)
                 */
                const val TotalValueBarcodeChars = "TotalValueBarcodeChars"
            }

        }

        /**
         * The key goes into the primary key column, so inserting a key that is already stored
         * conflicts unless the caller uses a replace strategy.
         */
        fun getValues(obj: MobileServerSettings): ContentValues {

            return ContentValues().apply {
                put(Database.COLUMN_ID, obj.key)
                put(Database.COLUMN_VALUE, obj.value)
            }

        }

        /**
         * Both columns must be present, or getColumnIndex returns -1 and the read throws. A NULL
         * key or value cannot fill the non-null properties, so building the object then throws a
         * NullPointerException.
         */
        fun fromCursor(c: Cursor): MobileServerSettings {

            val key = c.getString(c.getColumnIndex(Database.COLUMN_ID))
            val value = c.getString(c.getColumnIndex(Database.COLUMN_VALUE))

            return MobileServerSettings(
                key = key,
                value = value
            )

        }

    }

}
