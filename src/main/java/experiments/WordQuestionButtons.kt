/*
 * Shows word buttons in centered rows of up to six, with a row of gray slot placeholders above
 * them; both fade in after a one-second delay. onMeasure derives every size from the measured
 * width and builds the views once, after words are present. Tapping a word slides its button into
 * the leftmost free slot and drops it from the button list. When all slots are filled, the
 * remaining buttons fade out.
 */
package experiments

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.vk.quiz.Live
import com.vk.quiz.R
import com.vk.quiz.helpers.DebugLog
import com.vk.quiz.widgets.CleverTextView

/**
 * Word buttons laid out in rows; a tapped word moves into the next free slot
 */
class WordQuestionButtons @JvmOverloads constructor (
	context: Context,
	attrs: AttributeSet? = null,
	defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

	init {
		setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
	}


	private val animationDuration = 1000
	private val startDelay = 1000

	private val columns = 6
	private var cellSize = 0
	private var spacing = 0
	private var topOffset = 0

	private var words: ArrayList<String>? = null
	private var buttons: ArrayList<View>? = null
	/**
	 * Sets both how many placeholders are drawn and how many words can be selected.
	 */
	private var slotCount = 0

	private val selectedWords = ArrayList<String>()

	override fun onMeasure (widthMeasureSpec: Int, heightMeasureSpec: Int) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec)

		// Initialize some data, if necessary
		cellSize = measuredWidth / (columns + 2)
		spacing = cellSize / 7
		// Example: width 800 gives cellSize 100, spacing 14 and topOffset 156, so the button rows
		// start below the slot row.
		topOffset = cellSize + spacing * 4

		// Views are built only on the first measure with a non-zero width after words are set. Later
		// measures recompute sizes but never move views already placed.
		if ( buttons == null && words != null && measuredWidth > 0) {
			addPlaceholders()
			layoutButtons()
		}
	}

	private fun createButtons () {

		val textColor = ContextCompat.getColor(context, R.color.text_primary)

		buttons = ArrayList()

		for (word in words!!) {

			// Create a button
			val button = CleverTextView (context)

			button.apply {
				typeface = Live.getTypeface(Live.FontType.TYPE_EXTRABOLD)
				text = word.toUpperCase()
				gravity = Gravity.CENTER
				alpha = 0f
				setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
				setTextColor (textColor)
				setBackgroundResource(R.drawable.bg_white_rounded_8)
			}

			addView(button, LayoutParams(cellSize, cellSize))
			buttons!!.add(button)

			button.setOnClickListener {
				selectButton (word, button)
			}
		}
	}

	private fun addPlaceholders () {

		for (i in 0 until slotCount) {

			val placeholder = View (context)
			placeholder.setBackgroundResource(R.drawable.bg_gray_rounded_8)
			placeholder.alpha = 0f

			// Centers slotCount cells, each taking cellSize plus spacing. With width 800, cell
			// 100, spacing 14 and 4 slots: (800 - 456) / 2 + 7 = 179.
			val basicOffset = (measuredWidth - (slotCount * (cellSize + spacing))) / 2 + spacing / 2

			val left = basicOffset + (spacing + cellSize) * (i % slotCount)
			placeholder.translationX = left.toFloat()
			placeholder.translationY = (spacing * 2).toFloat()

			placeholder.animate()
				.alpha(1f)
				.setDuration(500)
				.setStartDelay(startDelay.toLong())
				.start()

			addView(placeholder, LayoutParams(cellSize, cellSize))
		}
	}

	private fun selectButton (word: String, button: View) {

		// Once every slot is taken, further taps do nothing.
		if (selectedWords.size == slotCount) return

		val basicOffset = (measuredWidth - (slotCount * (cellSize + spacing))) / 2 + spacing / 2

		val top = spacing * 2
		// The number of words already chosen is the index of the next free slot. The same offset
		// and top as the placeholders land the button exactly on one.
		val left = basicOffset + (spacing + cellSize) * selectedWords.size

		// Animate moving the selection
		button.animate()
			.setStartDelay(0)
			.translationX(left.toFloat())
			.translationY(top.toFloat())
			.start()

		// Add word to selection collection
		selectedWords.add(word)

		// Removing it here means fadeOutButtons hides only the words that were not picked.
		buttons!!.remove(button)

		// Disable the click listener
		button.setOnClickListener (null)

		if (selectedWords.size == slotCount) {
			fadeOutButtons()
		}
	}

	private fun fadeOutButtons () {

		for (button in buttons!!) {
			button.animate().setStartDelay(0).alpha(0f).start()
		}
	}

	private fun layoutButtons () {

		// Create
		createButtons()

		// A local copy, so the loop does not repeat null checks on the field.
		val buttons = buttons ?: return
		val width   = measuredWidth

		// Some safety checks
		if (width == 0 || buttons.size == 0) {
			DebugLog.error (javaClass.name, "drawLayout: width=" + width + "  buttons.size=" + buttons.size)
			return
		}

		var rows = -1

		// rows becomes 0 at index 0, then 1 at index 6, 2 at index 12, and so on.
		for ((index, button) in buttons.withIndex()) {

			// Move to the next row
			if (index % columns == 0) ++rows

			// Vertical layout
			val nextY = (topOffset + (cellSize + spacing) * rows)
			// The button starts spacing * 2 below its final row and slides up into place while
			// fading in.
			button.translationY = (nextY + spacing * 2).toFloat()

			// Horizontal layout
			val totalWidth = (cellSize + spacing) * (if (buttons.size >= columns * (rows + 1)) columns else buttons.size % columns)

			val offset = (width - totalWidth) / 2 + spacing / 2
			button.translationX = (offset + (index % columns) * (spacing + cellSize)).toFloat()

			// Appearing animation
			button.animate()
				.alpha(1f)
				.setDuration(500)
				.translationY(nextY.toFloat())
				.setStartDelay((animationDuration / buttons.size * index * 0.0).toLong() + startDelay)
				.start()
		}
	}
}
