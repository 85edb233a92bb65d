/*
 * An empty marker class; its type alone identifies the event.
 */
package models.events

class HideKeyBoardEvent
