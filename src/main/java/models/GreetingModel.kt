/*
 * Holds a greeting's numeric id and its text.
 */
package models

class GreetingModel {
    var id: Int = 0
    var text: String? = null
}
