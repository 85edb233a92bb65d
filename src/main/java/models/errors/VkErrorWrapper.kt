/*
 * Carries a VKError inside an Exception so it can be thrown; builder attaches the error.
 */
package models.errors

import com.vk.sdk.api.VKError

class VkErrorWrapper : Exception() {
    var vkError: VKError? = null

    companion object {
        fun builder(error: VKError): VkErrorWrapper {
            val exception = VkErrorWrapper()
            exception.vkError = error
            return exception
        }
    }
}
