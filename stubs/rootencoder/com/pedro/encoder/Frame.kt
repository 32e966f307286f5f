/*
 * Stand-in for the RTMP encoder library (RootEncoder, com.pedro.*), which no registry here serves:
 * only the members that Velveria Live calls, doing the work its callers need. See the README.
 */
package com.pedro.encoder

/** A chunk of encoder input: [size] bytes of [buffer] from [offset], stamped in microseconds. */
class Frame(buffer: ByteArray, offset: Int, val size: Int, timeStamp: Long)
