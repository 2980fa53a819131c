/*
 * Returns the KType for non-null NativeDatabase whenever this singleton object is invoked.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda62Lambda31InlinedFunction13 : () -> KType {
  override fun invoke(): KType {
    return typeOf<NativeDatabase>()
  }
}
