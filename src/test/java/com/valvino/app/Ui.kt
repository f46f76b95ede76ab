package com.valvino.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.Robolectric

/** Test helpers: start the home screen as the launcher does and find what it shows. */
fun launchHome(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The room loads on its own thread; the progress display goes when it is shown.
    repeat(200) {
        Phone.idle()
        if (activity.shown().none { it is TextView && it.text.startsWith("در حال آماده‌سازی اتاق") }) return activity
        Thread.sleep(50)
    }
    throw AssertionError("the room did not load")
}

fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

fun Activity.shown(): List<View> = window.decorView.all().filter { it.isShown }

fun Activity.texts(): List<String> = shown().filterIsInstance<TextView>().map { it.text.toString() }

fun Activity.click(label: String) {
    shown().filterIsInstance<Button>().first { it.text == label }.performClick()
    Phone.idle()
}
