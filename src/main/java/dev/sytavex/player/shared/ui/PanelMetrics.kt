package dev.sytavex.player.shared.ui

// The panel's proportions. Everything is relative to a dimension - inset, type, buttons,
// gaps - so the same panel scales with the screen it is shown on.
data class PanelMetrics(
    val body: Float,
    val title: Float,
    val small: Float,
    val code: Float,
    val column: Int,
    val button: Int,
    val gap: Int,
    val edge: Int,
    val mark: Int,
    val top: Int,
) {
    companion object {
        fun of(width: Int, height: Int, density: Float): PanelMetrics {
            // The shorter side, at least 1, so a zero-sized screen still gives positive sizes.
            val unit = minOf(width, height).coerceAtLeast(1)
            // body text never drops below a density-based floor, and the column is capped in width
            val body = maxOf(unit / 34f, 18f * density)
            val edge = (body * 1.2f).toInt()
            // Width less both edges, capped at 30 body sizes. For 1080x1920 at density 3, body is
            // 54, edge 64 and column 952.
            val column = minOf(width - edge * 2, (body * 30f).toInt()).coerceAtLeast(1)
            return PanelMetrics(
                body = body,
                title = body * 1.5f,
                small = maxOf(body * 0.6f, 12f * density),
                code = minOf(column / 6.2f, unit / 5f),
                column = column,
                button = maxOf((body * 3.2f).toInt(), (64f * density).toInt()),
                gap = (body * 0.7f).toInt(),
                edge = edge,
                mark = (body * 2.6f).toInt(),
                top = maxOf(edge, (height - width) / 4),
            )
        }
    }
}
