/*
 * Returns the reflected KType for the non-null NativeDatabase, built with typeOf, on each invoke.
 */
package expo.modules.sqlite

import callbacks.ActionCallback
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object Lambda62Lambda31AsyncFunction24Type : ActionCallback {
  override fun invoke(): KType = typeOf<NativeDatabase>()
}
