package models

/**
 * What account.registerDevice sends for this device; kept in GiftManager so the device id stays
 * the same across registrations.
 */
class DeviceRegisterModel {
    var id: Int = 0
    var deviceId: String? = null
    var deviceYear: Int = 0
    var systemVersion: String? = null
    var deviceModel: String? = null
    var token: String? = null
    var settings: String? = null
}
