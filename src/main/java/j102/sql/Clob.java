/*
 * A character large object: its length, substrings by position, an ASCII stream, searches for a
 * string or another Clob, and string writes.
 */
package j102.sql;

import java.io.InputStream;

public interface Clob{

	long length() throws SQLException;

	String getSubString(long index, int num) throws SQLException;

	InputStream getAsciiStream() throws SQLException;

	long position(String what, long start) throws SQLException;

	long position(Clob what, long start) throws SQLException;

	int setString(long index, String str) throws SQLException;

	int setString(long index, String str, int offset, int num) throws SQLException;
	}
