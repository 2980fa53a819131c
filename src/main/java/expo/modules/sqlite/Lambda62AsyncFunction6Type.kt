/*
 * Returns the reflected KType for the non-null Boolean, built with typeOf, on each invoke.
 */
package expo.modules.sqlite

import callbacks.ActionCallback
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object Lambda62AsyncFunction6Type : ActionCallback {
  override fun invoke(): KType = typeOf<Boolean>()
}
