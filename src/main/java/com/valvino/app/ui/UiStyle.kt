/*
 * Builds rounded GradientDrawable backgrounds and applies one fixed scheme of colors, padding,
 * text size and elevation to buttons, text views and inputs. Methods that set padding or sizes
 * read display density from the view's own context to turn dp into pixels. Style methods that set
 * a background delegate it to pill or pillOutline.
 */
package com.valvino.app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

/**
 * 统一的 UI 风格定义：圆角、配色、按钮/容器样式。
 */
object UiStyle {

    /** 圆角色块背景 */
    fun pill(colorHex: String, radiusDp: Float = 999f, context: Context): GradientDrawable {
        // radiusDp defaults to 999, which GradientDrawable limits to half the shorter side, giving
        // semicircular ends at any height; parseColor throws IllegalArgumentException on a
        // malformed hex string.
        val density = context.resources.displayMetrics.density
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radiusDp * density
            setColor(Color.parseColor(colorHex))
        }
    }

    /** 圆角描边背景（次按钮 / 输入框） */
    fun pillOutline(colorHex: String, strokeColorHex: String,
                    strokeDp: Float, radiusDp: Float, context: Context): GradientDrawable {
        val density = context.resources.displayMetrics.density
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radiusDp * density
            setColor(Color.parseColor(colorHex))
            // Stroke width truncates to whole pixels, so 1.5 dp is 3 px at density 2 but 2 px at
            // density 1.5.
            setStroke((strokeDp * density).toInt(), Color.parseColor(strokeColorHex))
        }
    }

    /** 主按钮：粉底白字圆角 + 阴影 */
    fun styleMainButton(btn: Button) {
        val ctx = btn.context
        val density = ctx.resources.displayMetrics.density
        // Context is passed positionally because radiusDp comes before it in pill's parameter
        // list.
        btn.background = pill("#E8748F", 999f, ctx)
        btn.setTextColor(0xFFFFFFFF.toInt())
        // Padding is set in pixels, so dp values are scaled: 28 dp at density 3 gives 84 px.
        val padH = (28 * density).toInt(); val padV = (16 * density).toInt()
        btn.setPadding(padH, padV, padH, padV)
        btn.isAllCaps = false
        btn.textSize = 16f
        // Elevation takes pixels and is not scaled by density here. Clearing stateListAnimator
        // stops the default pressed-state animation from changing it.
        btn.elevation = 10f
        btn.stateListAnimator = null
    }

    /** 次按钮：浅底描边圆角 */
    fun styleSecondaryButton(btn: Button) {
        val ctx = btn.context
        val density = ctx.resources.displayMetrics.density
        btn.background = pillOutline("#FFF3EC", "#FFD9C7", 1.5f, 999f, ctx)
        btn.setTextColor(0xFF6B3B3B.toInt())
        val padH = (24 * density).toInt(); val padV = (14 * density).toInt()
        btn.setPadding(padH, padV, padH, padV)
        btn.isAllCaps = false
        btn.textSize = 15f
        btn.elevation = 4f
        btn.stateListAnimator = null
    }

    /** 标题文字 */
    fun styleTitle(tv: TextView) {
        tv.setTextColor(0xFF6B3B3B.toInt())
        tv.textSize = 20f
        // Passing the current typeface keeps its family and only adds bold.
        tv.setTypeface(tv.typeface, Typeface.BOLD)
    }

    /** 正文文字 */
    fun styleBody(tv: TextView) {
        tv.setTextColor(0xFF8A5A5A.toInt())
        tv.textSize = 14f
    }

    /** 码显示（大字 + 粉描框 + 等宽） */
    fun styleCodeDisplay(tv: TextView) {
        val ctx = tv.context
        val density = ctx.resources.displayMetrics.density
        tv.setTextColor(0xFFE8748F.toInt())
        // textSize is in sp, and letterSpacing below is in ems, so 0.25 adds a quarter of the text
        // size between glyphs.
        tv.textSize = 32f
        tv.setTypeface(Typeface.MONOSPACE, Typeface.BOLD)
        tv.background = pillOutline("#FFF3EC", "#F7A6B8", 2f, 20f, ctx)
        val padH = (24 * density).toInt(); val padV = (14 * density).toInt()
        tv.setPadding(padH, padV, padH, padV)
        tv.letterSpacing = 0.25f
    }

    /** 输入框 */
    fun styleInput(et: EditText) {
        val ctx = et.context
        val density = ctx.resources.displayMetrics.density
        et.background = pillOutline("#FFFFFF", "#FFD9C7", 1.5f, 18f, ctx)
        et.setTextColor(0xFF6B3B3B.toInt())
        // The hint uses the same brown as styleBody, so placeholder text matches body text.
        et.setHintTextColor(0xFF8A5A5A.toInt())
        val padH = (20 * density).toInt(); val padV = (14 * density).toInt()
        et.setPadding(padH, padV, padH, padV)
        et.textSize = 18f
    }

    /** 圆角卡片背景 */
    fun cardBackground(context: Context): GradientDrawable {
        val density = context.resources.displayMetrics.density
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // Uses the same cream fill as the outlined backgrounds, but with no stroke and a fixed
            // 28 dp radius.
            cornerRadius = 28f * density
            setColor(0xFFFFF3EC.toInt())
        }
    }
}
