/*
 * Singleton function object whose invoke returns the KType for non-null String.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda62Lambda31InlinedConstructor1 : () -> KType {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
