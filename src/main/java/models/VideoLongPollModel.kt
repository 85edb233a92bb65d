/*
 * Holds one long-poll result: its ts value, a failure flag and translation events.
 */
package models

import java.util.ArrayList

class VideoLongPollModel {
    var ts: Int = 0
    var isFailed: Boolean = false
    var translationEventModels: List<TranslationEventModel> = ArrayList()
}
