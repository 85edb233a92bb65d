/*
 * Collects parameters as strings and renders them as a form body. set stringifies any value and
 * overwrites an existing key. toString encodes values but not keys, giving for example a=1&b=x+y.
 */
package api

import android.support.v4.util.ArrayMap
import java.net.URLEncoder

class RequestParams {
    private val params = ArrayMap<String, String>()

    operator fun set(key: String, value: Any): RequestParams {
        params.put(key, value.toString())
        return this
    }

    operator fun contains(key: String): Boolean {
        return params.containsKey(key)
    }

    override fun toString(): String {
        val sb = StringBuilder()
        for (p in params.entries) {
            sb.append("&")
                    .append(p.key)
                    .append("=")
                    .append(URLEncoder.encode(p.value, "utf-8"))
        }
        val r = sb.toString()
        // Drops the leading "&"; an empty map gives "".
        return if (r.isEmpty()) "" else r.substring(1)
    }
}
