/*
 * Returns the KType of NativeSession on every invoke; the object keeps no fields or other state.
 */
package expo.modules.sqlite

import callbacks.ActionCallback
import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda62Lambda61InlinedAsyncFunction22 : ActionCallback {
  override fun invoke(): KType {
    return typeOf<NativeSession>()
  }
}
