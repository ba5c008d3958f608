/*
 * Carries the configuration that pairing returns between activities as a Parcelable. The parcel
 * constructor reads the fields in the order writeToParcel writes them, and CREATOR lets Android
 * rebuild the object for Dialog_SmartConnect's "deviceConfiguration" extra.
 */
package pt.xd.xdmapi.entities.myxd

import android.os.Parcel
import android.os.Parcelable

/**
 * Configuration the POS answers to a pairing request: the licence, the token, this terminal and
 * the address of the POS
 */
class DeviceConfiguration() : Parcelable {
    var license: String? = null
    var token: String? = null
    var terminal: Int = 0
    var serverIp: String? = null
    var serverPort: Int = 0
    var credentialId: String? = null

    /**
     * Reads must match writeToParcel in order and type. Reordering either side shifts every later
     * field.
     */
    constructor(parcel: Parcel) : this() {
        license = parcel.readString()
        token = parcel.readString()
        terminal = parcel.readInt()
        serverIp = parcel.readString()
        serverPort = parcel.readInt()
        credentialId = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(license)
        parcel.writeString(token)
        parcel.writeInt(terminal)
        parcel.writeString(serverIp)
        parcel.writeInt(serverPort)
        parcel.writeString(credentialId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the creator under the name CREATOR when it rebuilds the object from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<DeviceConfiguration> {
        override fun createFromParcel(parcel: Parcel): DeviceConfiguration {
            return DeviceConfiguration(parcel)
        }

        override fun newArray(size: Int): Array<DeviceConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
