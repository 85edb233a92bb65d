package models

class CameraQREventModel {
    var id: Int = 0
    var name: String? = null
    var description: String? = null
    var lat: Double = 0.0
    var lon: Double = 0.0
    var visibleDistance: Int = 0
    var imageURL: String? = null
    /**
     * "qr" (QR-code hunt) or "photo"; the server sends no type, so an event is a QR hunt unless
     * its panel sets "photo".
     */
    var type: String? = "qr"
}
