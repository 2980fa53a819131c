/*
 * Returns the KType for non-null NativeStatement whenever this singleton object is invoked.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda62Lambda45InlinedAsyncFunction13 : () -> KType {
  override fun invoke(): KType {
    return typeOf<NativeStatement>()
  }
}
