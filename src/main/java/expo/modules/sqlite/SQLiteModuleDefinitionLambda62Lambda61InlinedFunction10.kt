/*
 * Returns the KType of NativeDatabase, built by typeOf, from a stateless singleton ActionCallback
 * implementation.
 */
package expo.modules.sqlite

import callbacks.ActionCallback
import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda62Lambda61InlinedFunction10 : ActionCallback {
  override fun invoke(): KType {
    return typeOf<NativeDatabase>()
  }
}
