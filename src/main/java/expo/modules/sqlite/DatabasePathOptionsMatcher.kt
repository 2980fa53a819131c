/*
 * Predicate that matches a NativeDatabase whose path and open options equal the given ones.
 */
package expo.modules.sqlite

internal class DatabasePathOptionsMatcher(
  private val databasePath: String,
  private val options: OpenDatabaseOptions
) : (NativeDatabase) -> Boolean {
  override fun invoke(db: NativeDatabase): Boolean {
    // When options.useNewConnection is true, no database matches, whatever its path or options.
    return db.databasePath == databasePath && db.openOptions == options && !options.useNewConnection
  }
}
