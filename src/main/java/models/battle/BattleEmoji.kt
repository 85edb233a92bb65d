package models.battle

/**
 * An emoji a battle player can send; the game state lists them with their image URLs.
 */
class BattleEmoji(val id: Int, val url: String)
