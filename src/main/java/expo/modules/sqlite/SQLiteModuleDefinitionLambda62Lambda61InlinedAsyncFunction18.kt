/*
 * Returns the KType of NativeSession, built by typeOf, from a stateless singleton ActionCallback
 * implementation.
 */
package expo.modules.sqlite

import callbacks.ActionCallback
import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda62Lambda61InlinedAsyncFunction18 : ActionCallback {
  override fun invoke(): KType {
    return typeOf<NativeSession>()
  }
}
