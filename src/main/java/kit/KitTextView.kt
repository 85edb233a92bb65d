/*
 * A text view base with helpers for sp text size, single-line limits and uniform scaling. It
 * reports no overlapping rendering, so alpha is applied without an offscreen layer.
 */
package kit

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.util.TypedValue

open class KitTextView @JvmOverloads constructor (context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : AppCompatTextView (context, attrs, defStyle) {

	override fun hasOverlappingRendering (): Boolean {
		return false
	}

	fun setTextSize (number: Int) {
		super.setTextSize(TypedValue.COMPLEX_UNIT_SP, number.toFloat())
	}

	fun limitToSingleLine () {
		maxLines = 1
		setLines (1)
		setSingleLine ()
	}

	fun setScale (f: Float) {
		super.setScaleX(f)
		super.setScaleY(f)
	}

	/**
	 * Reads only X. This matches setScale, which always sets both axes equal.
	 */
	fun getScale (): Float {
		return super.getScaleX()
	}
}
