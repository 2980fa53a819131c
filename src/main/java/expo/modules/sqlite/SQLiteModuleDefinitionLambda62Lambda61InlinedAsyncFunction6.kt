/*
 * Returns the KType of NativeDatabase from a singleton object that holds no state between calls.
 */
package expo.modules.sqlite

import callbacks.ActionCallback
import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda62Lambda61InlinedAsyncFunction6 : ActionCallback {
  override fun invoke(): KType {
    return typeOf<NativeDatabase>()
  }
}
