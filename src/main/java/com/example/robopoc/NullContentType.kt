/*
 * Content-type function returning null for every item, whatever it is.
 */
package com.example.robopoc

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
