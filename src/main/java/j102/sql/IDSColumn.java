package j102.sql;

/**
IDSColumn holds one column of a result set: its description
from the server and the value of the current row.
*
*/

public class IDSColumn{

	// value of the current row: the bytes from the server, and the text made of them
	protected byte[] binary;
	protected String szValue;

	// description sent with the result set
	protected String szColName;
	protected int fSqlType;
	protected int cbColDef;
	protected int ibScale;
	protected int fNullable;

	// attributes read by IDSRSMetaData
	protected int dwFlags;
	protected int fDispSize;
	protected String szLabel;
	protected String szTable;
	protected String szSchema;
	protected String szCatalog;
	protected String szColType;

/**
Bits 4 and 5 of the flags: 0 for a column that cannot be used
in a WHERE clause.
*
*/
	protected int searchability(){
		return (dwFlags >> 4) & 3;
		}

/**
Bits 6 and 7 of the flags: 0 read-only, 1 definitely writable,
2 writable.
*
*/
	protected int writability(){
		return (dwFlags >> 6) & 3;
		}
	}
