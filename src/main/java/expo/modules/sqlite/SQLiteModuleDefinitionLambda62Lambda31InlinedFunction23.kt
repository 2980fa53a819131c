/*
 * Returns the KType of String?, which typeOf marks as nullable, unlike plain String.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda62Lambda31InlinedFunction23 : () -> KType {
  override fun invoke(): KType {
    return typeOf<String?>()
  }
}
