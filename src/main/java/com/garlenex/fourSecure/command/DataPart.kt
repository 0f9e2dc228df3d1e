package com.garlenex.fourSecure.command

/**
 * One file part of a multipart request: file name, raw bytes and MIME type.
 */
class DataPart(val fileName: String, val content: ByteArray, val type: String)
