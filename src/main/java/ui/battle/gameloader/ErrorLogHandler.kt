/*
 * Error callback that hands the exception's string form to QuizUtils.noop and does nothing else.
 */
package ui.battle.gameloader

import api.ApiException
import com.vk.quiz.helpers.QuizUtils

internal object ErrorLogHandler : (ApiException) -> Unit {

    override fun invoke(error: ApiException) {
        QuizUtils.noop(error.toString())
    }
}
