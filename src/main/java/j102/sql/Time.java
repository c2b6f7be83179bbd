/*
 * A java.sql.Time subclass; valueOf parses through java.sql.Time and rewraps the milliseconds.
 */
package j102.sql;

public class Time extends java.sql.Time{

	public Time(long millis){
		super(millis);
		}

	public static Time valueOf(String s){
		return new Time(java.sql.Time.valueOf(s).getTime());
		}
	}
