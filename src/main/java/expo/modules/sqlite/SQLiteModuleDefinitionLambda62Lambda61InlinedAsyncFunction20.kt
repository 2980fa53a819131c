/*
 * Returns the KType of non-nullable ByteArray from a stateless singleton ActionCallback
 * implementation, on every invoke.
 */
package expo.modules.sqlite

import callbacks.ActionCallback
import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda62Lambda61InlinedAsyncFunction20 : ActionCallback {
  override fun invoke(): KType {
    return typeOf<ByteArray>()
  }
}
