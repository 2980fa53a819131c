/*
 * Returns the KType of non-nullable Boolean from a stateless singleton ActionCallback
 * implementation.
 */
package expo.modules.sqlite

import callbacks.ActionCallback
import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda62Lambda45InlinedFunction5 : ActionCallback {
  override fun invoke(): KType {
    return typeOf<Boolean>()
  }
}
