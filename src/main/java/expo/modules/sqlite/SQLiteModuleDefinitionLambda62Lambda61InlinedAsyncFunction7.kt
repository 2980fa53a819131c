/*
 * Returns the KType of non-nullable Boolean on every invoke; the object keeps no fields or state.
 */
package expo.modules.sqlite

import callbacks.ActionCallback
import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda62Lambda61InlinedAsyncFunction7 : ActionCallback {
  override fun invoke(): KType {
    return typeOf<Boolean>()
  }
}
