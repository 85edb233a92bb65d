/*
 * Pairs a drawer row kind with its payload object; the negative constants name the row kinds, and
 * type may be null.
 */
package models

class SeeViewDrawerItem(var type: Int?,
                        var obj: Any?) {

    companion object {
        const val TYPE_HEADER = -1
        const val TYPE_USER_ITEM = -2
        const val TYPE_TEXT_HEADER = -3
        const val TYPE_USER_ITEM_FOOTER = -4
        const val TYPE_SETTING = -5
        const val TYPE_DIVIDER = -6
        const val TYPE_CLEVERS = -7
        const val TYPE_INVITE_FRIENDS = -8
    }
}
