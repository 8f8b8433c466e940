/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException (the encrypted SQLite library is
 * not used here: the local store is the platform SQLite through ORMLite). Only the type is needed,
 * for catch clauses.
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {

	public SQLiteException() {
		super();
	}

	public SQLiteException(String error) {
		super(error);
	}
}
