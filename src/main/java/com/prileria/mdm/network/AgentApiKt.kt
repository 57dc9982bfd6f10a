/*
 * Strict readers for response JSON: a missing key throws NoSuchElementException, and a value of
 * the wrong shape throws instead of yielding null.
 */
@file:JvmName("AgentApiKt")

package com.prileria.mdm.network

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

fun JsonObject.data(): JsonObject = getValue("data").jsonObject

fun JsonObject.string(key: String): String = getValue(key).jsonPrimitive.content

fun JsonObject.long(key: String): Long = getValue(key).jsonPrimitive.long
