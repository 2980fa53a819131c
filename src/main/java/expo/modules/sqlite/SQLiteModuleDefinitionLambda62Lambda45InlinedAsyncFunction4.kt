/*
 * Returns the KType of Map<String, ByteArray>, keeping both type arguments in the result.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda62Lambda45InlinedAsyncFunction4 : () -> KType {
  override fun invoke(): KType {
    return typeOf<Map<String, ByteArray>>()
  }
}
