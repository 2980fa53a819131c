/*
 * Returns the reflected KType for nullable String, so isMarkedNullable is true, on invoke.
 */
package expo.modules.sqlite

import callbacks.ActionCallback
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object Lambda62Lambda31AsyncFunction26Type : ActionCallback {
  override fun invoke(): KType = typeOf<String?>()
}
