/*
 * Builds a full-screen, scrollable column of views from a Panel, sizing everything with
 * PanelMetrics computed from this view's own width, height and density. show stores the panel and
 * draws it, and a size change posts another draw, so content is built only once both a panel and a
 * non-zero size exist. Each draw clears the column and adds views in a fixed order: mark, title,
 * code, intro lines, problem box, filled and outlined buttons, then small lines. Buttons call
 * their Action's run when clicked, and MarkView paints the mark with strokes rather than text.
 */
package dev.sytavex.player.shared.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

// The whole-screen panel, drawn the same way for every state.
class PanelView(context: Context) : FrameLayout(context) {

    private var panel: Panel? = null
    private val scroll = ScrollView(context)
    private val column = LinearLayout(context)
    /**
     * The panel and size last built; draw compares against it to skip needless rebuilds and
     * overwrites it before building.
     */
    private var drawnFor: Triple<Panel, Int, Int>? = null

    init {
        setBackgroundColor(BACKGROUND)
        // A clickable view consumes the touches it receives, so taps on empty parts of the panel
        // do not fall through to views underneath.
        isClickable = true

        column.orientation = LinearLayout.VERTICAL
        column.gravity = Gravity.CENTER
        // Filling the viewport makes the column at least as tall as the screen, which lets
        // Gravity.CENTER centre short content vertically.
        scroll.isFillViewport = true
        scroll.isVerticalScrollBarEnabled = false
        scroll.addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun show(panel: Panel) {
        this.panel = panel
        draw()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // draw removes and adds children, so it is posted to run after the current layout pass
        // instead of during it.
        post { draw() }
    }

    private fun draw() {
        val panel = panel ?: return
        // Before the first layout the size is zero, so show does nothing here and the posted draw
        // from onSizeChanged builds the panel later.
        if (width <= 0 || height <= 0) return
        val key = Triple(panel, width, height)
        // The same panel at the same size is not rebuilt. The panel is compared by identity, since
        // Panel's equality ignores what the buttons run.
        if (key == drawnFor && drawnFor?.first === panel) return
        drawnFor = key

        // For example, 1080x2340 at density 2.625 gives unit 1080, body max(31.8, 47.25) = 47.25,
        // edge 56, column min(968, 1417) = 968, button 168 and top max(56, 315) = 315.
        val m = PanelMetrics.of(width, height, resources.displayMetrics.density)
        column.removeAllViews()

        // panels placed at the top start there and scroll; the rest are centred
        val tall = panel.place == Panel.Place.TOP
        column.gravity = if (tall) Gravity.TOP or Gravity.CENTER_HORIZONTAL else Gravity.CENTER
        // Only TOP panels use the larger m.top offset; centred panels get the plain edge on all
        // four sides.
        column.setPadding(m.edge, if (tall) m.top else m.edge, m.edge, m.edge)

        if (panel.mark != Panel.Mark.NONE) {
            // The mark is a square m.mark on each side, and as the first child it gets no top
            // margin.
            add(MarkView(context, panel.mark), m.mark, m.mark, 0)
        }

        add(text(panel.title, m.title, TEXT, bold = true), m.column, WRAP, m.gap)

        panel.code?.let {
            add(
                text(it.shown, m.code, TEXT, bold = true).apply {
                    typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                    letterSpacing = 0.08f
                    maxLines = 1
                    // Screen readers announce the spoken form rather than the shown characters.
                    contentDescription = it.spoken
                }, m.column, WRAP, m.gap
            )
        }

        panel.intro.forEach {
            add(text(it, m.body, TEXT_SOFT, bold = false), m.column, WRAP, m.gap)
        }

        // The problem box and the primary button get a double gap to set them apart from the text
        // above.
        panel.problem?.let { add(problem(it, m), m.column, WRAP, m.gap * 2) }

        // Both buttons span the column width and have a fixed height of m.button; the primary is
        // filled and the secondary outlined.
        panel.action?.let { add(button(it, m, filled = true), m.column, m.button, m.gap * 2) }
        panel.secondary?.let { add(button(it, m, filled = false), m.column, m.button, m.gap) }

        panel.small.forEachIndexed { i, line ->
            add(text(line, m.small, TEXT_FAINT, bold = false), m.column, WRAP, if (i == 0) m.gap * 2 else m.gap / 2)
        }

        // A rebuilt panel always starts scrolled to the top, even if the previous one was scrolled
        // down.
        scroll.scrollTo(0, 0)
    }

    private fun add(view: View, width: Int, height: Int, top: Int) {
        val params = LinearLayout.LayoutParams(width, height)
        // The first child never gets a top margin, so the top value passed with it is ignored.
        if (column.childCount > 0) params.topMargin = top
        column.addView(view, params)
    }

    private fun text(value: CharSequence, px: Float, color: Int, bold: Boolean): TextView =
        TextView(context).apply {
            text = value
            // Sizes from PanelMetrics are already in pixels, so they are applied in PX units
            // without further scaling.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px)
            setTextColor(color)
            gravity = Gravity.CENTER_HORIZONTAL
            setLineSpacing(0f, 1.25f)
            includeFontPadding = false
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    // the problem's lines followed by its code, in an outlined box
    private fun problem(problem: Panel.Problem, m: PanelMetrics): View {
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                (m.body * 0.9f).toInt(), (m.body * 0.9f).toInt(),
                (m.body * 0.9f).toInt(), (m.body * 0.9f).toInt()
            )
            background = GradientDrawable().apply {
                setColor(PROBLEM_FILL)
                // The outline is at least 2 px wide, so it stays visible when body is small.
                setStroke((m.body * 0.08f).toInt().coerceAtLeast(2), PROBLEM)
                cornerRadius = m.body * 0.5f
            }
        }
        // Problem lines are left-aligned inside the box with half a gap between them; the code
        // below them gets a full gap.
        problem.lines.forEachIndexed { i, line ->
            box.addView(
                text(line, m.body, TEXT, bold = false).apply { gravity = Gravity.START },
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, WRAP).apply { if (i > 0) topMargin = m.gap / 2 }
            )
        }
        box.addView(
            text(problem.code, m.small * 1.15f, PROBLEM, bold = false).apply { gravity = Gravity.START },
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, WRAP).apply { topMargin = m.gap }
        )
        return box
    }

    private fun button(action: Panel.Action, m: PanelMetrics, filled: Boolean): View =
        Button(context).apply {
            text = action.label
            isAllCaps = false
            setTextSize(TypedValue.COMPLEX_UNIT_PX, m.body * 1.1f)
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(if (filled) BACKGROUND else TEXT)
            // Clearing the animator removes the default elevation change on press, leaving the
            // drawable colours as the only feedback.
            stateListAnimator = null
            minHeight = m.button
            // Both the TextView and the View minimum height are set, so neither smaller default
            // overrides m.button.
            minimumHeight = m.button
            setPadding((m.body * 0.8f).toInt(), 0, (m.body * 0.8f).toInt(), 0)

            // explicit colours for the pressed, focused and default states
            background = StateListDrawable().apply {
                // StateListDrawable uses the first state that matches, so pressed and focused come
                // first and the empty state set, which matches everything, must stay last.
                addState(
                    intArrayOf(android.R.attr.state_pressed),
                    buttonShape(m, filled, if (filled) PRESSED else PRESSED_OUTLINE)
                )
                addState(
                    intArrayOf(android.R.attr.state_focused),
                    buttonShape(m, filled, if (filled) PRESSED else PRESSED_OUTLINE)
                )
                addState(IntArray(0), buttonShape(m, filled, if (filled) TEXT else BACKGROUND))
            }
            // refuse touches while another window covers this one
            filterTouchesWhenObscured = true
            setOnClickListener { action.run() }
        }

    private fun buttonShape(m: PanelMetrics, filled: Boolean, color: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = m.body * 0.6f
            if (!filled) setStroke((m.body * 0.08f).toInt().coerceAtLeast(2), TEXT)
        }

    // a mark that does not depend on the font: a tick, an exclamation mark or three dots,
    // drawn as strokes inside a ring
    private class MarkView(context: Context, private val mark: Panel.Mark) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        private val path = Path()

        override fun onDraw(canvas: Canvas) {
            // Using the shorter side keeps the mark round inside a view that is not square.
            val side = minOf(width, height).toFloat()
            if (side <= 0f) return
            val stroke = side * 0.07f
            val cx = width / 2f
            val cy = height / 2f
            paint.color = when (mark) {
                Panel.Mark.DONE -> DONE
                Panel.Mark.ATTENTION -> PROBLEM
                else -> TEXT_SOFT
            }
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = stroke
            // Half of the stroke lies outside the circle's path, so subtracting a full stroke from
            // the radius keeps the ring inside the view.
            canvas.drawCircle(cx, cy, side / 2f - stroke, paint)

            when (mark) {
                Panel.Mark.DONE -> {
                    path.reset()
                    path.moveTo(cx - side * 0.20f, cy + side * 0.01f)
                    path.lineTo(cx - side * 0.05f, cy + side * 0.16f)
                    path.lineTo(cx + side * 0.22f, cy - side * 0.14f)
                    canvas.drawPath(path, paint)
                }
                Panel.Mark.ATTENTION -> {
                    canvas.drawLine(cx, cy - side * 0.22f, cx, cy + side * 0.06f, paint)
                    // The style is switched to FILL for the dot; the STROKE set above on every
                    // onDraw restores it for the next frame.
                    paint.style = Paint.Style.FILL
                    canvas.drawCircle(cx, cy + side * 0.21f, stroke * 0.7f, paint)
                }
                Panel.Mark.WAITING -> {
                    paint.style = Paint.Style.FILL
                    // Three dots sit at offsets of -0.19, 0 and +0.19 of the side from the centre.
                    for (i in -1..1) {
                        canvas.drawCircle(cx + i * side * 0.19f, cy, stroke * 0.8f, paint)
                    }
                }
                Panel.Mark.NONE -> Unit
            }
        }
    }

    companion object {
        const val BACKGROUND = 0xFF101418.toInt()
        const val TEXT = 0xFFFFFFFF.toInt()
        const val TEXT_SOFT = 0xFFD5DBE1.toInt()
        const val TEXT_FAINT = 0xFFA3ADB7.toInt()
        private const val PROBLEM = 0xFFFFB454.toInt()
        private const val PROBLEM_FILL = 0xFF1D1A14.toInt()
        private const val PRESSED = 0xFFB9C2CC.toInt()
        private const val PRESSED_OUTLINE = 0xFF2B333B.toInt()
        private const val DONE = 0xFF4ADE80.toInt()
        private const val WRAP = LayoutParams.WRAP_CONTENT
    }
}
