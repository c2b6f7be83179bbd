/*
 * Exposes the column metadata of a result set through the JDBC accessor methods, reading it from
 * the server once, when the object is built. The constructor sends one column-info request under
 * the statement's lock and fills entries 1 through n of the result set's own IDSColumn array. This
 * object then holds that same array rather than a copy. Entry 0 is never filled, so a JDBC column
 * number indexes the array directly and the column count is its length minus one.
 */
package j102.sql;

import java.io.IOException;

/**
IDSRSMetaData holds the result set metadata supplied by the
server.
*
*/

public class IDSRSMetaData implements ResultSetMetaData{

	/**
	 * Shared with the result set; a column number n reads columns[n], and index 0 carries no
	 * metadata.
	 */
	protected IDSColumn[] columns;

/**
Reads the metadata table for the parent result set from the
server into its IDSColumn array.
*
@param rs the IDSResultSet which instantiates this table
@throws SQLException from the client and/or the IDS server
*
*/
	protected IDSRSMetaData(IDSResultSet rs)
		throws SQLException{
		IDSStatement stmt = rs.stmt;
		IDSColumn[] cols = rs.columns;
		// An empty result set on no statement (getUDTs) has no columns to ask about.
		if(stmt == null){
			columns = cols;
			return;
			}
		try{
			// The request, the verify and every read of the reply happen under one hold of the
			// statement's lock, so no other call on the stream can interleave with the column
			// table.
			synchronized(stmt.lock){
				stmt.request(IDSSocket.INFO + IDSSocket.COL);
				stmt.sendInt(0x0);
				stmt.verify(200);
				// The server sends the column count negated, so a reply of -3 means three columns.
				int j, cols_length = -stmt.readInt();
				// Entry 0 is skipped, so with cols.length 4 only columns 1 to 3 fit; a count of 4
				// or more is rejected as bad data.
				if(cols_length >= cols.length) throw IDSSocket.BadData;
				// The seven fields arrive in this fixed order for each column; reading one out of
				// place would shift every later value.
				for(j = 1; j <= cols_length; j++){
					cols[j].dwFlags = stmt.read(4);
					cols[j].fDispSize = stmt.read(4);
					cols[j].szLabel = stmt.readString();
					cols[j].szTable = stmt.readString();
					cols[j].szSchema = stmt.readString();
					cols[j].szCatalog = stmt.readString();
					cols[j].szColType = stmt.readString();
					}
				}
			}
		catch(IOException e){
			// onException always throws, so a failed read never reaches the assignment below.
			stmt.onException(e);
			}
		columns = cols;
		}

/**
Names of the SQL types.
*
*/
	protected static String[] typeNames = {
		"BIT", "TINY INT", "BIG INT",
		"LONG VARBINARY", "VARBINARY", "BINARY", "LONG VARCHAR",
		"NULL", "CHAR",
		"NUMERIC", "DECIMAL", "INTEGER", "SMALL INT", "FLOAT",
		"REAL", "DOUBLE",
		"DATE", "TIME", "TIMESTAMP",
		"VARCHAR"
		};

	public int getColumnCount() throws SQLException{
		// Subtracts the unused entry 0: an array of length 4 reports 3 columns.
		return columns.length - 1;
		}

	public boolean isAutoIncrement(int column) throws SQLException{
		// Tests bit 1 of dwFlags; isCaseSensitive, isCurrency and isSigned test bits 2, 4 and 8
		// the same way.
		return (columns[column].dwFlags & 1) == 0 ? false : true;
		}

	public boolean isCaseSensitive(int column) throws SQLException{
		return (columns[column].dwFlags & 2) == 0 ? false : true;
		}

	public boolean isSearchable(int column) throws SQLException{
		// Any nonzero searchability code counts as searchable.
		return columns[column].searchability() == 0 ? false : true;
		}

	public boolean isCurrency(int column) throws SQLException{
		return (columns[column].dwFlags & 4) == 0 ? false : true;
		}

	public int isNullable(int column) throws SQLException{
		return columns[column].fNullable;
		}

	public boolean isSigned(int column) throws SQLException{
		return (columns[column].dwFlags & 8) == 0 ? false : true;
		}

	public int getColumnDisplaySize(int column) throws SQLException{
		return columns[column].fDispSize;
		}

	public String getColumnLabel(int column) throws SQLException{
		return columns[column].szLabel;
		}

	public String getColumnName(int column) throws SQLException{
		return columns[column].szColName;
		}

	public String getSchemaName(int column) throws SQLException{
		return columns[column].szSchema;
		}

	public int getPrecision(int column) throws SQLException{
		return columns[column].cbColDef;
		}

	public int getScale(int column) throws SQLException{
		return columns[column].ibScale;
		}

	public String getTableName(int column) throws SQLException{
		return columns[column].szTable;
		}

	public String getCatalogName(int column) throws SQLException{
		return columns[column].szCatalog;
		}

	public int getColumnType(int column) throws SQLException{
		return columns[column].fSqlType;
		}

	public String getColumnTypeName(int column) throws SQLException{
		return columns[column].szColType;
		}

	public boolean isReadOnly(int column) throws SQLException{
		// Each writability code matches at most one of the three tests here (0, 2 or 1), so a
		// column is never both read-only and writable.
		return columns[column].writability() == 0;
		}

	public boolean isWritable(int column) throws SQLException{
		return columns[column].writability() == 2;
		}

	public boolean isDefinitelyWritable(int column) throws SQLException{
		return columns[column].writability() == 1;
		}

	public String getColumnClassName(int column) throws SQLException{
		// Date types map to the j102 classes, and unknown codes map to Object.
		switch(getColumnType(column)){
			case Types.BIT :
				return "java.lang.Boolean";
			case Types.LONGVARBINARY :
			case Types.VARBINARY :
			case Types.BINARY :
				return "byte[]";
			case Types.LONGVARCHAR :
			case Types.VARCHAR :
			case Types.CHAR :
				return "java.lang.String";
			case Types.BIGINT :
				return "java.lang.Long";
			case Types.NUMERIC :
			case Types.DECIMAL :
				return "java.math.BigDecimal";
			case Types.INTEGER :
			case Types.SMALLINT :
			case Types.TINYINT :
				return "java.lang.Integer";
			case Types.REAL :
				return "java.lang.Float";
			case Types.DOUBLE :
			case Types.FLOAT :
				return "java.lang.Double";
			case Types.DATE :
				return "j102.sql.Date";
			case Types.TIME :
				return "j102.sql.Time";
			case Types.TIMESTAMP :
				return "j102.sql.Timestamp";
			case Types.BLOB :
				return "j102.sql.Blob";
			case Types.CLOB :
				return "j102.sql.Clob";
			case Types.ARRAY :
				return "j102.sql.Array";
			case Types.REF :
				return "j102.sql.Ref";
			default :
				return "java.lang.Object";
			}
		}
	}
