/*
 * A binary large object: its length, reads by position as bytes or as a stream, searches for a
 * byte pattern or another Blob, and writes.
 */
package j102.sql;

import java.io.InputStream;

public interface Blob{

	long length() throws SQLException;

	byte[] getBytes(long index, int num) throws SQLException;

	InputStream getBinaryStream() throws SQLException;

	long position(byte[] what, long start) throws SQLException;

	long position(Blob what, long start) throws SQLException;

	int setBytes(long index, byte[] src) throws SQLException;

	int setBytes(long index, byte[] src, int offset, int num) throws SQLException;
	}
