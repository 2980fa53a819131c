/*
 * Returns, on each invoke, the reflected Kotlin type of NativeDatabase from a stateless singleton
 * callback.
 */
package expo.modules.sqlite

import callbacks.ActionCallback
import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda62Lambda61InlinedAsyncFunction23 : ActionCallback {
  override fun invoke(): KType {
    return typeOf<NativeDatabase>()
  }
}
