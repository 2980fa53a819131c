/*
 * Returns a KType for String marked nullable, since typeOf keeps the question mark in the type.
 */
package expo.modules.sqlite

import callbacks.ActionCallback
import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda62Lambda61InlinedAsyncFunction3 : ActionCallback {
  override fun invoke(): KType {
    return typeOf<String?>()
  }
}
