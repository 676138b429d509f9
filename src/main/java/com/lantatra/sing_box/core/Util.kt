/*
 * Reads a core string iterator into a list; a null iterator reads as an empty list.
 */
package com.lantatra.sing_box.core

import io.nekohasekai.libbox.StringIterator

fun StringIterator?.toList(): List<String> {
    if (this == null) return emptyList()
    val list = mutableListOf<String>()
    while (hasNext()) list.add(next())
    return list
}

fun Throwable.getLibboxMessage(): String = SingBoxErrorKt.getLibboxMessage(this)
