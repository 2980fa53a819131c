/*
 * Returns the reflected KType for the non-null String, built with typeOf, on invoke.
 */
package expo.modules.sqlite

import callbacks.ActionCallback
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object Lambda62Function8Type : ActionCallback {
  override fun invoke(): KType = typeOf<String>()
}
