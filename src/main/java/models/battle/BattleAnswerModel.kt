/*
 * Result of one answer in a battle: correctness, timing, last-question flag and the scores after
 * it.
 */
package models.battle

class BattleAnswerModel {

    var isCorrect: Boolean = false
    var isOnTime: Boolean = false
    var isLast: Boolean = false
    var rightAnswerIndex: Int = 0
    /**
     * Stays -1 until an opponent answer id is assigned.
     */
    var opponentAnswerId: Int = -1
    var questionScore: Int = 0
    var totalScore: Int = 0
    var opponentScore: Int = 0
}
