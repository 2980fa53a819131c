/*
 * Returns a KType for Map<String, ByteArray>, where typeOf keeps both the key and value arguments.
 */
package expo.modules.sqlite

import callbacks.ActionCallback
import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda62Lambda45InlinedFunction4 : ActionCallback {
  override fun invoke(): KType {
    return typeOf<Map<String, ByteArray>>()
  }
}
