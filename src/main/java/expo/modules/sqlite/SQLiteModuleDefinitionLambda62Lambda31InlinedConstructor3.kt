/*
 * Returns the KType of ByteArray?, with typeOf keeping its nullability in the result.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda62Lambda31InlinedConstructor3 : () -> KType {
  override fun invoke(): KType {
    return typeOf<ByteArray?>()
  }
}
