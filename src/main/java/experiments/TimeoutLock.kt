package experiments

/**
 * A lock that holds for timeout milliseconds once taken; core's view-click lock is one of these, built with 400 ms
 */
class TimeoutLock (val timeout: Long)
