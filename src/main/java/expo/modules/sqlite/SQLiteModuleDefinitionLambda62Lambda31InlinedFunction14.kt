/*
 * Singleton function object whose invoke returns the KType for non-null NativeStatement.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda62Lambda31InlinedFunction14 : () -> KType {
  override fun invoke(): KType {
    return typeOf<NativeStatement>()
  }
}
