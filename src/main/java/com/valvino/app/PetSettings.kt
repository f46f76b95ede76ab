/*
 * Reads and writes the pet's size, contain-in-screen and touch-fix settings in one private
 * SharedPreferences file; each getter opens the file anew and falls back to a default when the key
 * is absent.
 */
package com.valvino.app

import android.content.Context

object PetSettings {
    /**
     * All three keys live under this preferences name, so renaming it or any key loses previously
     * saved values.
     */
    private const val PREFS_NAME = "grok_pet_prefs"
    private const val KEY_SIZE_DP = "pet_size_dp"
    private const val KEY_CONTAIN_IN_SCREEN = "pet_contain_in_screen"
    private const val KEY_TOUCH_FIX = "pet_touch_fix"

    /** 宠物尺寸（dp）的范围与默认值；读写时都限制在范围内。 */
    const val MIN_SIZE_DP = 90
    const val MAX_SIZE_DP = 200
    const val DEFAULT_SIZE_DP = 140

    /**
     * Out-of-range stored values are clamped on read, e.g. a stored 250 returns 200.
     */
    fun getPetSizeDp(context: Context): Int =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_SIZE_DP, DEFAULT_SIZE_DP)
            .coerceIn(MIN_SIZE_DP, MAX_SIZE_DP)

    /**
     * apply() saves the value in the background and reports no result, so a failed write goes
     * unnoticed here.
     */
    fun setPetSizeDp(context: Context, dp: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_SIZE_DP, dp.coerceIn(MIN_SIZE_DP, MAX_SIZE_DP))
            .apply()
    }

    /**
     * Both boolean settings default to false when never set.
     */
    fun getContainInScreen(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_CONTAIN_IN_SCREEN, false)

    fun setContainInScreen(context: Context, contain: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_CONTAIN_IN_SCREEN, contain)
            .apply()
    }

    fun getTouchFix(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_TOUCH_FIX, false)

    fun setTouchFix(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_TOUCH_FIX, enabled)
            .apply()
    }
}
