/*
 * Returns the KType of NativeStatement on every invoke; the object keeps no fields or other state.
 */
package expo.modules.sqlite

import callbacks.ActionCallback
import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda62Lambda45InlinedFunction7 : ActionCallback {
  override fun invoke(): KType {
    return typeOf<NativeStatement>()
  }
}
