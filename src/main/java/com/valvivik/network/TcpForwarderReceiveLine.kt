package com.valvivik.network

import java.io.BufferedReader

/**
 * Returns null at end of stream; line terminators are stripped.
 */
internal suspend fun readLineFrom(reader: BufferedReader): String? = reader.readLine()
