package j102.sql;

/** An SQL REF value; the driver maps none. */
public interface Ref{
	}
