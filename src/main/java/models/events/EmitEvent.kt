/*
 * Holds one TranslationEventModel; build creates the event and sets the model, which stays
 * nullable for default construction.
 */
package models.events

import models.TranslationEventModel

class EmitEvent {

    var translationEventModel: TranslationEventModel? = null

    companion object {

        fun build(translationEventModel: TranslationEventModel): EmitEvent {
            val event = EmitEvent()
            event.translationEventModel = translationEventModel
            return event
        }
    }
}
