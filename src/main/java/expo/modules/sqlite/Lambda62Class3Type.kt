/*
 * Returns the reflected KType for the non-null NativeSession, built with typeOf, on invoke.
 */
package expo.modules.sqlite

import callbacks.ActionCallback
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object Lambda62Class3Type : ActionCallback {
  override fun invoke(): KType = typeOf<NativeSession>()
}
