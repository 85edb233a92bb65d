/*
 * Parses a quiz question from JSON into its text, ids and answer list, and checks a given id
 * against the right answer.
 */
package models

import org.json.JSONException
import org.json.JSONObject

class QuestionObject {

    var text: String? = null
        private set
    var questionId: Int = 0
    var rightAnswerId: Int = 0
    var questionLocalId: Int = 0
    private val answers = ArrayList<AnswerObject>()

    @Throws(JSONException::class)
    fun parse(item: JSONObject): QuestionObject {
        text = item.getString("text")
        questionId = item.optInt("question_id", 0)
        rightAnswerId = item.optInt("right_answer_id", 0)
        questionLocalId = item.optInt("question_local_id", 0)

        // Answers are appended, so calling parse twice on one object keeps the earlier answers
        // too.
        for (i in 0..item.getJSONArray("answers").length() - 1) {
            answers.add(AnswerObject().parse(item.getJSONArray("answers").getJSONObject(i)))
        }

        return this
    }

    fun getAnswer(index: Int): AnswerObject {
        return answers[index]
    }

    /**
     * The argument is compared directly with rightAnswerId and is not used to look up the answers
     * list.
     */
    fun isRight(index: Int): Boolean {
        return rightAnswerId == index
    }


}
