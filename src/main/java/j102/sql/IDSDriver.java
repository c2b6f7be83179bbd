package j102.sql;

import java.io.OutputStreamWriter;
import java.util.Properties;

public
class IDSDriver implements Driver
{
	protected static IDSDriver self;
	protected static String version;
	protected static String encoder;
	protected static int jdk;
	static
	{
		try
		{
			DriverManager.registerDriver (self = new IDSDriver ());
		}
		catch (Throwable e) {}

		version = "3.5.7";
		String v = System.getProperty ("java.version");
		// Gives 0 for a 1.0 version string, 1 for 1.1 and 2 for anything else; for example,
		// "1.8.0" gives 2.
		jdk = v.startsWith ("1.0") ? 0: v.startsWith ("1.1") ? 1: 2;
		if (jdk > 0)
		{
			OutputStreamWriter s = new OutputStreamWriter (System.out);
			v = s.getEncoding ();
			// encoder stays null when the default encoding ends in 8859_1 or is ASCII, and callers
			// that find it null send strings without encoding them to bytes first.
			if (!v.endsWith ("8859_1") && !v.equals ("ASCII"))
				encoder = v;
		}
	}
	public static
	void setCharacterEncoder (String name)
	{
		if (jdk > 0) encoder = name;
	}
	public static
	String getCharacterEncoder ()
	{
		return encoder;
	}
///////////////////////// interface Driver //////////////////////////
	public
	Connection connect (String url, Properties info) throws SQLException
	{
		if (!url.startsWith ("jdbc:ids://")) return null;
		return (new IDSConnection (url, info));
	}
	public
	boolean acceptsURL (String url) throws SQLException
	{
		return (url.startsWith ("jdbc:ids://"));
	}
	public
	DriverPropertyInfo [] getPropertyInfo (String url, Properties info) throws SQLException
	{
		int bits = 0;
		// Each missing property adds a flag bit (0x100, 0x200 or 0x400) plus 1 in the low byte, so
		// the low byte counts the entries; with dsn and pwd missing, bits is 0x502 and the array
		// holds 2 entries.
		if (url.indexOf ("dsn=") == -1 && info.getProperty ("dsn") == null) bits += 0x101; // required
		if (url.indexOf ("uid=") == -1 && info.getProperty ("user") == null) bits += 0x201;
		if (url.indexOf ("pwd=") == -1 && info.getProperty ("password") == null) bits += 0x401;
		DriverPropertyInfo [] r = new DriverPropertyInfo [bits & 0x00FF];
		// i starts at -1, so each pre-increment fills the next free slot in the order dsn, user,
		// password.
		int i = -1;
		if ((bits & 0x0100) != 0)
		{
			r[++i] = new DriverPropertyInfo ("dsn", null);
			r[i].description = "Data Source Name or Database Name";
			r[i].required = true;
		}
		if ((bits & 0x0200) != 0)
		{
			r[++i] = new DriverPropertyInfo ("user", null);
			r[i].description = "User ID";
		}
		if ((bits & 0x0400) != 0)
		{
			r[++i] = new DriverPropertyInfo ("password", null);
			r[i].description = "Password";
		}
		return (r);
	}
	public
	int getMajorVersion ()
	{
		return (3);
	}
	public
	int getMinorVersion ()
	{
		return (5);
	}
	public
	boolean jdbcCompliant ()
	{
		return (true);
	}
}
