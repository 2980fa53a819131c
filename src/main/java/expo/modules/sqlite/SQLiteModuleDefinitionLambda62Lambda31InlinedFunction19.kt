/*
 * Returns the KType for non-null String whenever this singleton object is invoked.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda62Lambda31InlinedFunction19 : () -> KType {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
