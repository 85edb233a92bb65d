/*
 * A centered, clickable text view. applyDefaultStyle sets 24/10 dp padding, 17 sp text and a bold
 * typeface. Assigning style can swap in a preset background.
 */
package kit

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import com.vk.quiz.Live
import core.ButtonBackgrounds
import core.toDp

class KitButton @JvmOverloads constructor (context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : KitTextView (context, attrs, defStyle) {

	init {
		gravity     = Gravity.CENTER
		isClickable = true
	}

	/**
	 * Apply default style to the button
	 */
	fun applyDefaultStyle () {
		setPadding (24f.toDp(), 10f.toDp(), 24f.toDp(), 10f.toDp())

		setTextSize (17)
		typeface   = Live.getTypeface(Live.FontType.TYPE_BOLD)
	}

	var style = 0
		set (n) {
			when (n) {
				// Only 1 changes the background, to opaque white (-1 as ARGB) with 22 dp corners.
				// Any other value is just stored.
				1 -> {
					setBackgroundDrawable (ButtonBackgrounds.createBackground(-1, 22))
				}
			}
			field = n
		}

	companion object
}
