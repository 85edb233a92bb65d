/*
 * Removes the head task of the shared lock-free task queue only when that task is marked
 * PROBABLY_BLOCKING, and otherwise leaves the queue as it is. It reads the packed head and tail
 * state of the current core. It returns null when the core is empty, when the head slot holds a
 * placeholder, or when the head task is not blocking. For a blocking task it advances the head by
 * compare-and-set. A frozen core makes the outer loop move _cur to the next core and try again.
 */
package kotlinx.coroutines.scheduling

import kotlinx.coroutines.internal.LockFreeTaskQueue
import kotlinx.coroutines.internal.LockFreeTaskQueueCore

internal open class GlobalQueue : LockFreeTaskQueue<Task>(singleConsumer = false) {
    fun removeFirstBlockingModeOrNull(): Task? {
        while (true) {
            val cur = _cur.value
            var result: Any?
            while (true) {
                val state = cur._state.value
                result = null
                // Bit 60 marks a frozen core that is being moved to a new array
                if ((state and 0x1000000000000000L) != 0L) {
                    result = LockFreeTaskQueueCore.REMOVE_FROZEN
                    break
                }
                // Head is kept in the low 30 bits, tail in the next 30 bits
                val head = (state and 0x3fffffffL).toInt()
                val tail = ((state and 0xfffffffc0000000L) shr 30).toInt()
                // When head and tail are equal under the mask, the core is empty and the result
                // stays null.
                if ((tail and cur.mask) == (head and cur.mask)) break
                val element = cur.array.get(head and cur.mask)
                if (element == null) {
                    // A null slot has been claimed by a producer but not yet written, so with
                    // several consumers the read starts again.
                    if (!cur.singleConsumer) continue
                } else if (element !is LockFreeTaskQueueCore.Placeholder) {
                    if ((element as Task).mode == TaskMode.PROBABLY_BLOCKING) {
                        val newHead = (head + 1) and 0x3fffffff
                        if (!cur._state.compareAndSet(state, with(LockFreeTaskQueueCore) { state.updateHead(newHead) })) {
                            if (!cur.singleConsumer) continue
                            var core = cur
                            while (true) {
                                core = core.removeSlowPath(head, newHead) ?: break
                            }
                        } else {
                            // Clearing the slot after the successful CAS drops the array's
                            // reference to the task.
                            cur.array.set(head and cur.mask, null)
                        }
                        result = element
                    }
                }
                break
            }
            if (result !== LockFreeTaskQueueCore.REMOVE_FROZEN) return result as Task?
            _cur.compareAndSet(cur, cur.next())
        }
    }
}
