/*
 * Returns, on each invoke, the reflected Kotlin type of NativeSession from a stateless singleton
 * callback.
 */
package expo.modules.sqlite

import callbacks.ActionCallback
import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda62Lambda61InlinedAsyncFunction12 : ActionCallback {
  override fun invoke(): KType {
    return typeOf<NativeSession>()
  }
}
