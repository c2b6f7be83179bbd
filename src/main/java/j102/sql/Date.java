/*
 * A java.sql.Date in this package; valueOf reuses java.sql.Date's parsing.
 */
package j102.sql;

public class Date extends java.sql.Date{

	public Date(long millis){
		super(millis);
		}

	public static Date valueOf(String s){
		return new Date(java.sql.Date.valueOf(s).getTime());
		}
	}
