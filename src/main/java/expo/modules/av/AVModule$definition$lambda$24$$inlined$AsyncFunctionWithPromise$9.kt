/*
 * Defines a stateless zero-argument lambda that returns the reflected KType of Int, reachable
 * through one shared instance.
 */
package expo.modules.av

import kotlin.jvm.internal.Lambda
import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class `AVModule$definition$lambda$24$$inlined$AsyncFunctionWithPromise$9` : Lambda<KType>(0), Function0<KType> {
  // Supplies the type of the function's Int argument
  override fun invoke(): KType = typeOf<Int>()

  companion object {
    // One shared instance serves every caller, because invoke keeps no state and always yields the
    // same type.
    @JvmField
    val INSTANCE = `AVModule$definition$lambda$24$$inlined$AsyncFunctionWithPromise$9`()
  }
}
