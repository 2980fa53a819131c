/*
 * Singleton function object whose invoke returns the KType for non-null NativeDatabase.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda62Lambda31InlinedFunction1 : () -> KType {
  override fun invoke(): KType {
    return typeOf<NativeDatabase>()
  }
}
