/*
 * Singleton function object whose invoke returns the KType for non-null Boolean.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda62Lambda45InlinedAsyncFunction5 : () -> KType {
  override fun invoke(): KType {
    return typeOf<Boolean>()
  }
}
