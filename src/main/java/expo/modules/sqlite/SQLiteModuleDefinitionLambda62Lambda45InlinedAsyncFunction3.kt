/*
 * Returns the KType of Map<String, Any?>, with both type arguments and nullable values recorded.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda62Lambda45InlinedAsyncFunction3 : () -> KType {
  override fun invoke(): KType {
    return typeOf<Map<String, Any?>>()
  }
}
