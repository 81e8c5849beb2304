package com.obvitro.llaves.sync.favicon

/** A decoded image: its width, height and ARGB pixels. */
class Pixels(val width: Int, val height: Int, val argb: IntArray)
