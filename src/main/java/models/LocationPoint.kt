/*
 * A map point: coordinates, a code and a used flag.
 */
package models

class LocationPoint {
    var id: Int = 0
    var lat: Double = 0.0
    var lon: Double = 0.0
    var code: String? = null
    var isUsed: Boolean = false
}
