/*
 * Base class for the app's screens. A subclass supplies its content view, and onCreateView wraps
 * it in a FrameLayout under a KitToolBar whenever title is non-null, pushing the content down by
 * the bar's height. The toolbar's close icon calls onIconClick, which ends the screen through the
 * activity's back handling. At most one AlertDialogWrapper is held at a time: showing another
 * dismisses the previous one, and the held one is dismissed when the view is destroyed. Two flags,
 * set by onViewReady and setDataLoaded in either order, gate a delayed onReadyToLoad call until
 * both are true.
 */
package kit

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.vk.quiz.Live
import com.vk.quiz.R
import com.vk.quiz.api.SceneService
import com.vk.quiz.fragments.quizmain.QuizMainFragment
import com.vk.quiz.fragments.see.SeeView
import com.vk.quiz.fragments.tutorial.TutorialFragment
import com.vk.quiz.fragments.video.VideoViewFragment
import com.vk.quiz.helpers.QuizUtils
import com.vk.quiz.widgets.AlertDialogWrapper

abstract class KitFragment : Fragment(), KitToolBar.OnIconClickListener {

    var tabPosition = 0

    private var toolBar: KitToolBar? = null

    abstract fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View

    abstract val screenName: String

    private var dataLoaded: Boolean = false
    private var viewReady: Boolean = false

    /**
     * The only dialog this screen keeps a handle on. showDialog and showEmojiDialog dismiss the
     * previous one before replacing it, and onDestroyView dismisses it so it does not stay up
     * after the view is gone.
     */
    private var dialog: AlertDialogWrapper? = null

    private fun replaceDialog(newDialog: AlertDialogWrapper) {
        dialog?.dismiss()
        dialog = newDialog
    }

    private fun showCurrentDialog() {
        dialog?.show()
    }

    /**
     * Replaces the dialog first and then shows it, so two calls in a row leave only the second
     * dialog on screen.
     */
    fun showDialog(dialog: AlertDialogWrapper) {
        replaceDialog(dialog)
        showCurrentDialog()
    }

    override fun onDestroyView() {
        dialog?.dismiss()
        super.onDestroyView()
        onViewCleanup()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contentView: View = createContentView(inflater, container, savedInstanceState)
        // Copied to a local because an open property cannot be smart-cast. A null title means no
        // toolbar, and the bare content view is returned unchanged.
        val title = title
        return if (title != null) {
            toolBar = KitToolBar(context!!)
            FrameLayout(context).apply {
                toolBar?.listener = this@KitFragment
                // The content gets a top margin of barHeight (56 dp plus the status bar). The
                // toolbar is added after it, so it draws above the content in the FrameLayout.
                addView(contentView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP).apply {
                    this.topMargin = toolBar!!.barHeight
                })
                toolBar?.setTitle(title)
                addView(toolBar,
                        FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP))
            }
        } else {
            contentView
        }
    }

    fun showEmojiDialog(resource: Int, emojiResource: Int) {
        dialog?.dismiss()

        dialog = AlertDialogWrapper.DialogBuilder(context)
                .setTitle(resource)
                .setIcon(emojiResource)
                .setNeutralButton("OK")
                .create();

        dialog?.show();
    }

    val tBar: KitToolBar?
        get() = toolBar

    /**
     * Unlike view, this never returns null. It throws when called before onCreateView or after
     * onDestroyView.
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment " + this + " has no view")

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("kit_fragment_name", this::class.java.name)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Asks for window insets to be dispatched again to the new view, then calls the subclass
        // hook after super.
        ViewCompat.requestApplyInsets(view)
        super.onViewCreated(view, savedInstanceState)
        onViewInitialized()
    }

    open val isModal: Boolean
        get() = false

    /** Read by SceneService: a screen hidden under a new one leaves with the scale animation. */
    open fun usesScaleAnimation(): Boolean = true

    /** Read by SceneService: the screen below is hidden while this one is on top. */
    open fun coversPrevious(): Boolean = true

    /**
     * True only for these four screen classes; every other subclass counts as not a root screen.
     */
    fun isRootScreen(): Boolean {
        return (this is QuizMainFragment || this is TutorialFragment || this is SeeView || this is VideoViewFragment)
    }

    override fun onIconClick() {
        QuizUtils.noop("KitFragment.onClickIcon(): " + this)
        finishScreen()
    }

    open fun finishScreen() {
        QuizUtils.noop("KitFragment.finish(): " + this)
        activity?.onBackPressed()
    }

    /**
     * False before the fragment is attached and after it is detached, when context is null or
     * isAdded is false.
     */
    val isAttached: Boolean
        get() = context != null && isAdded

    open fun onReadyToLoad() {}

    open fun onViewInitialized() {}

    open fun onViewCleanup() {}

    open val title: String?
        get() = null

    open fun supportsBackPress(): Boolean {
        return true
    }

    open fun canGoBack(): Boolean {
        return true
    }

    /**
     * onViewReady and setDataLoaded each set their own flag and then try to post, so whichever of
     * the two arrives second triggers onReadyToLoad.
     */
    open fun onViewReady() {
        viewReady = true
        postReadyIfLoaded()
    }

    open fun setDataLoaded() {
        dataLoaded = true
        postReadyIfLoaded()
    }

    fun addToScene() {
        SceneService.getInstance().addFragment(this)
    }

    /**
     * The flags are never reset. After both are true, every later call to onViewReady or setDataLoaded
     * posts onReadyToLoad again, 360 ms later.
     */
    private fun postReadyIfLoaded() {
        if (dataLoaded && viewReady) {
            Live.postDelayed(Runnable {
                onReadyToLoad()
            }, 360L)
        }
    }
}
