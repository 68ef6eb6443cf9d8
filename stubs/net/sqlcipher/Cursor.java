// Stand-in for SQLCipher's net.sqlcipher.Cursor (its AAR carries only Android-linked native code); a plain android.database.Cursor.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
