/*
 * Holds one battle question's text, answers, index and last-question flag.
 */
package models.battle

class BattleQuestionModel {
    var answers: ArrayList<String>? = null
    var text: String? = null
    var ind: Int = 0
    var isLast: Boolean = false

    /**
     * Returns "" when answers is null or index is past the end.
     */
    fun getAnswer(index : Int): String {
        if (answers != null && (index <= answers!!.size - 1)) {
            return answers!![index]
        }
        return ""
    }
}
