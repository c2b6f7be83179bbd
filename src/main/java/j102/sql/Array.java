package j102.sql;

/** An SQL ARRAY value; the driver maps none. */
public interface Array{
	}
