/*
 * Returns the reflected non-nullable type of NativeSession through the single invoke override of
 * ActionCallback.
 */
package expo.modules.sqlite

import callbacks.ActionCallback
import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda62Lambda61InlinedAsyncFunction1 : ActionCallback {
  override fun invoke(): KType {
    return typeOf<NativeSession>()
  }
}
