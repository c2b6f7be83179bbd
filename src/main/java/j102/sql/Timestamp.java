/*
 * A java.sql.Timestamp subclass; valueOf rewraps the parsed milliseconds, then copies back the
 * nanoseconds those milliseconds lose.
 */
package j102.sql;

public class Timestamp extends java.sql.Timestamp{

	public Timestamp(long millis){
		super(millis);
		}

	public static Timestamp valueOf(String s){
		java.sql.Timestamp t = java.sql.Timestamp.valueOf(s);
		Timestamp r = new Timestamp(t.getTime());
		r.setNanos(t.getNanos());
		return r;
		}
	}
