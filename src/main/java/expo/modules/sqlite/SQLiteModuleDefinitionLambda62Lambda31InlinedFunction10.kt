/*
 * Returns the KType of non-null NativeDatabase each time this singleton is invoked.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda62Lambda31InlinedFunction10 : () -> KType {
  override fun invoke(): KType {
    return typeOf<NativeDatabase>()
  }
}
