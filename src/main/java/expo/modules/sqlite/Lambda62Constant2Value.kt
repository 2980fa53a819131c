/*
 * Each invoke builds a new one-element list whose only element is an empty list.
 */
package expo.modules.sqlite

import callbacks.ActionCallback
import kotlin.collections.emptyList

internal class Lambda62Constant2Value : ActionCallback {
  override fun invoke(): Any? = listOf<Any?>(emptyList<Any>())
}
