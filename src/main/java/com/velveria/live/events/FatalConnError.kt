/*
 * An Exception subclass that carries only a message and adds no behaviour.
 */
package com.velveria.live.events

class FatalConnError(msg: String) : Exception(msg)
