/*
 * Immutable pair of an optional key and its text.
 */
package models

class CustomStringModel(val key: String?, val text: String?)
