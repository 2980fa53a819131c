/*
 * Returns a KType for Map<String, Any?>, where typeOf keeps both type arguments and the nullable
 * value.
 */
package expo.modules.sqlite

import callbacks.ActionCallback
import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda62Lambda45InlinedFunction3 : ActionCallback {
  override fun invoke(): KType {
    return typeOf<Map<String, Any?>>()
  }
}
