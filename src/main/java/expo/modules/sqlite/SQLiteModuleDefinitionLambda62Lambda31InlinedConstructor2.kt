/*
 * Singleton function object whose invoke returns the KType for non-null OpenDatabaseOptions.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda62Lambda31InlinedConstructor2 : () -> KType {
  override fun invoke(): KType {
    return typeOf<OpenDatabaseOptions>()
  }
}
