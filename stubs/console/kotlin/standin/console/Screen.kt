// The device console stand-in, not a test: what the user sees and touches. It prints the foreground screen
// (each visible view's id, class, text and state, lists' rows, open dialogs, the last toast, notifications, an
// "SMS" of the phone-auth stand-in, the stand-in server's new log lines) and finds views to tap, type into and
// pick from.
package standin.console

import android.app.*
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.firebase.auth.PhoneAuthProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.server.StandInServer
import java.io.PrintStream

/**
 * Shows the app's window in front as text and acts on its views by calling their methods directly,
 * so the taps, typing and picks it makes are not the touch and key events a person's finger would
 * send on a device.
 */
class Screen(private val device: Device, private val server: StandInServer, private val out: PrintStream) {
    var showLastToast = false
    private var toastsSeen = 0
    private var smsSeen = 0

    fun print() {
        val top = device.top
        out.println(if (top == null) "── home screen (no activity of the app) ──" else "── ${top.name} ──")
        top?.let { lines(it.activity.window.decorView).forEach { out.println("  $it") } }
        for (d in dialogs()) {
            val date = (d as? DatePickerDialog)?.datePicker?.run { " date $year-${month + 1}-$dayOfMonth" }.orEmpty()
            out.println("  ┌ dialog ${d.javaClass.simpleName}$date")
            lines(d.window!!.decorView).forEach { out.println("  │ $it") }
        }
        device.waiting?.let { out.println("  (in front: another app, ${device.describe(it.intent).take(120)})") }
        val toasts = ShadowToast.shownToastCount()
        if (toasts > toastsSeen || (showLastToast && toasts > 0))
            out.println("  toast: \"${ShadowToast.getLatestToast().view?.let(::texts) ?: ShadowToast.getTextOfLatestToast()}\"" + if (toasts - toastsSeen > 1) " (and ${toasts - toastsSeen - 1} before it)" else "")
        toastsSeen = toasts
        showLastToast = false
        for (sbn in device.app.getSystemService(NotificationManager::class.java).activeNotifications) {
            val n = sbn.notification
            val ongoing = if (n.flags and Notification.FLAG_ONGOING_EVENT != 0) " (ongoing)" else ""
            out.println("  notification$ongoing: \"${n.extras.getCharSequence(Notification.EXTRA_TITLE)}\" — \"${n.extras.getCharSequence(Notification.EXTRA_TEXT)}\"")
        }
        if (device.runningServices.isNotEmpty()) out.println("  running services: ${device.runningServices.joinToString()}")
        val sms = PhoneAuthProvider.sentCodes.toList()
        sms.drop(smsSeen).forEach { out.println("  [sms] to ${it.phoneNumber}: your verification code is ${it.code}") }
        smsSeen = sms.size
        server.takeLog().forEach { out.println("  server: $it") }
    }

    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    private fun lines(root: View): List<String> = mutableListOf<String>().also { visit(root, it) }

    private fun visit(v: View, into: MutableList<String>) {
        if (v.visibility != View.VISIBLE) return
        describe(v)?.let { into += it }
        when (v) {
            is RecyclerView -> (0 until v.childCount).map { v.getChildAt(it) }.forEach { into += "    [${v.getChildAdapterPosition(it)}] ${texts(it)}" }
            is Spinner -> {}
            is AdapterView<*> -> (0 until v.childCount).forEach { into += "    [${v.firstVisiblePosition + it}] ${texts(v.getChildAt(it))}" }
            is ViewPager -> currentPage(v)?.let { visit(it, into) }
            is ViewGroup -> (0 until v.childCount).forEach { visit(v.getChildAt(it), into) }
        }
    }

    /** "id Class  text  states", or null for what shows nothing of its own (plain layouts, unnamed images). */
    private fun describe(v: View): String? {
        val id = idName(v)
        val state = mutableListOf<String>()
        when (v) {
            is EditText -> state += if (v.text.isEmpty()) "empty, hint ${quote(v.hint)}" else quote(v.text)
            is TextView -> if (!v.text.isNullOrEmpty()) state += quote(v.text) else if (id == null) return null
            is RecyclerView -> state += "${v.adapter?.itemCount ?: 0} items"
            is Spinner -> {
                val items = items(v)
                state += "selected ${quote(v.selectedItem?.toString())}"
                state += "options: " + items.take(8).joinToString(", ") + if (items.size > 8) ", … (${items.size})" else ""
            }
            is AdapterView<*> -> state += "${v.adapter?.count ?: 0} items"
            is ViewPager -> state += "page ${v.currentItem + 1} of ${v.adapter?.count ?: 0}"
            is WebView -> (shadowOf(v).lastLoadedUrl ?: v.url)?.let { state += "url $it" }
            is ProgressBar -> if (v.isIndeterminate) state += "busy"
            is ImageView -> if (v.isClickable) v.contentDescription?.let { state += quote(it) } else return null
            is ViewGroup -> if (id == null || !v.isClickable) return null
            else -> if (id == null || !v.isClickable) return null
        }
        if (!v.isEnabled) state += "disabled"
        when {
            v is CompoundButton -> state += if (v.isChecked) "checked" else "unchecked"
            v is Checkable && v.isChecked -> state += "checked"
        }
        if (v.isSelected) state += "selected"
        if (v.isClickable && v !is TextView && v !is AdapterView<*>) state += "clickable"
        return listOfNotNull(id, v.javaClass.simpleName).joinToString(" ") + "  " + state.joinToString("  ")
    }

    /** A ViewPager keeps the pages beside the current one; its (private) infoForChild says which page a child is. */
    private fun currentPage(pager: ViewPager): View? = (0 until pager.childCount).map { pager.getChildAt(it) }.firstOrNull { child ->
        val info = infoForChild.invoke(pager, child) ?: return@firstOrNull false
        info.javaClass.getDeclaredField("position").apply { isAccessible = true }.getInt(info) == pager.currentItem
    }

    private val infoForChild = ViewPager::class.java.getDeclaredMethod("infoForChild", View::class.java).apply { isAccessible = true }

    private fun texts(v: View): String = mutableListOf<String>().also { collect(v, it) }.joinToString(" | ")

    private fun collect(v: View, into: MutableList<String>) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && !v.text.isNullOrBlank()) into += v.text.toString().replace(Regex("\\s*\n\\s*"), " / ").take(60)
        if (v is ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it), into) }
    }

    private fun items(v: AdapterView<*>) = (0 until (v.adapter?.count ?: 0)).map { v.adapter.getItem(it).toString() }

    private fun idName(v: View) = if (v.id == View.NO_ID) null else runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()

    private fun quote(s: CharSequence?) = "\"" + s.toString().replace(Regex("\\s*\n\\s*"), " / ").let { if (it.length > 100) it.take(99) + "…" else it } + "\""

    /** Visible views of the window in front: the last open dialog's, else the top activity's. */
    private fun visible(): List<View> {
        val root = dialogs().lastOrNull()?.window?.decorView ?: device.top?.activity?.window?.decorView
            ?: throw IllegalArgumentException("no screen of the app is open")
        val found = mutableListOf<View>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            found += v
            if (v is ViewPager) currentPage(v)?.let(::walk)
            else if (v is ViewGroup && v !is Spinner) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(root)
        return found
    }

    /** By id name, else by text (whole, then part of it), else by content description; case is ignored. */
    private fun find(key: String): View {
        val views = visible()
        fun text(v: View) = (v as? TextView)?.text?.toString()?.trim()
        return views.firstOrNull { idName(it) == key }
            ?: views.firstOrNull { text(it).equals(key, ignoreCase = true) }
            ?: views.firstOrNull { text(it)?.contains(key, ignoreCase = true) == true }
            ?: views.firstOrNull { it.contentDescription?.toString().equals(key, ignoreCase = true) }
            ?: throw IllegalArgumentException("nothing visible matches '$key'" + if (dialogs().isNotEmpty()) " in the open dialog" else "")
    }

    /** The touch goes to the innermost clickable view under the finger (rows of a ListView: pick them). */
    fun tap(key: String) {
        var target: View? = find(key)
        require(target !is Spinner) { "'$key' is a spinner: pick $key <position|text>" }
        while (target != null && !target.isClickable) target = target.parent as? View
        requireNotNull(target) { "'$key' is not clickable" }
        if (!target.isEnabled) return device.say("'$key' is disabled; nothing happens")
        // performClick runs the click listener directly and sends no MotionEvent, so
        // OnTouchListeners and the pressed state that a real finger would trigger never run here.
        target.performClick()
        device.say("tapped ${idName(target) ?: target.javaClass.simpleName}")
    }

    fun type(key: String, text: String) {
        when (val view = find(key)) {
            is SearchView -> view.setQuery(text, false)
            is EditText -> {
                require(view.isEnabled) { "'$key' is disabled" }
                view.requestFocus()
                // setText replaces the whole text in one step, so TextWatchers see a single change
                // rather than one per key as with a keyboard, and no key events reach the view.
                view.setText(text)
                view.setSelection(view.text.length)
            }
            else -> throw IllegalArgumentException("'$key' is a ${view.javaClass.simpleName}, not a text field")
        }
    }

    fun pick(key: String, choice: String) {
        val dialog = dialogs().lastOrNull()
        if (dialog is DatePickerDialog) {
            val (y, m, d) = Regex("(\\d{4})-(\\d{1,2})-(\\d{1,2})").matchEntire(choice)?.destructured
                ?: throw IllegalArgumentException("a date picker is open: pick date YYYY-MM-DD, then tap OK")
            return dialog.updateDate(y.toInt(), m.toInt() - 1, d.toInt())
        }
        // A Spinner gets setSelection straight away, with no dropdown shown or touched as on a
        // device; a ListView-style AdapterView gets performItemClick with a null view instead of a
        // tapped row.
        when (val view = find(key)) {
            is Spinner -> position(choice, items(view)).let { view.setSelection(it); device.say("picked [$it] \"${items(view)[it]}\"") }
            is AdapterView<*> -> position(choice, items(view)).let { view.performItemClick(null, it, view.adapter.getItemId(it)); device.say("picked [$it] \"${items(view)[it]}\"") }
            is RecyclerView -> pickRow(view, choice)
            else -> throw IllegalArgumentException("'$key' is a ${view.javaClass.simpleName}, not a list or spinner")
        }
    }

    private fun position(choice: String, items: List<String>): Int {
        choice.toIntOrNull()?.let { if (it in items.indices) return it }
        return items.indexOfFirst { it.trim().equals(choice, true) }.takeIf { it >= 0 }
            ?: items.indexOfFirst { it.contains(choice, true) }.takeIf { it >= 0 }
            ?: throw IllegalArgumentException("no option '$choice' among ${items.take(10)}")
    }

    /** Reads every row's text (binding the ones off screen), scrolls the chosen one into view and taps it. */
    private fun pickRow(rv: RecyclerView, choice: String) {
        @Suppress("UNCHECKED_CAST") val a = rv.adapter as? RecyclerView.Adapter<RecyclerView.ViewHolder> ?: throw IllegalArgumentException("the list is empty")
        val texts = (0 until a.itemCount).map { p -> a.createViewHolder(rv, a.getItemViewType(p)).also { a.bindViewHolder(it, p) }.itemView.let(::texts) }
        val pos = position(choice, texts)
        rv.scrollToPosition(pos)
        val root = rv.rootView   // a layout pass, as the next frame would do
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(root.left, root.top, root.right, root.bottom)
        (rv.findViewHolderForAdapterPosition(pos)?.itemView ?: error("row $pos did not come into view")).performClick()
        device.say("picked [$pos] \"${texts[pos]}\"")
    }

    fun back() {
        if (device.backFromOtherApp()) return
        dialogs().lastOrNull()?.let { d ->
            d.onBackPressed()
            return device.say("back (the dialog ${if (d.isShowing) "stays" else "closed"})")
        }
        @Suppress("DEPRECATION") (device.top ?: throw IllegalArgumentException("no screen of the app is open")).activity.onBackPressed()
        device.say("back")
    }
}
