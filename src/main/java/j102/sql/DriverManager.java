/*
 * Drivers are held in registration order in one static Vector, and each getConnection walks them
 * in that order.
 */
package j102.sql;

import java.util.Properties;
import java.util.Vector;

/**
Keeps the registered drivers and offers each URL to them in
turn.
*
*/

public class DriverManager{

	private static Vector drivers = new Vector();

	public static synchronized void registerDriver(Driver driver){
		// Registering the same driver again, as judged by equals, still leaves a single entry.
		if(!drivers.contains(driver)) drivers.addElement(driver);
		}

	public static Connection getConnection(String url, Properties info)
		throws SQLException{
		for(int i = 0; i < drivers.size(); i++){
			Connection c = ((Driver)drivers.elementAt(i)).connect(url, info);
			// A driver returns null for a URL it does not take; an SQLException from any driver
			// ends the search.
			if(c != null) return c;
			}
		throw new SQLException("No suitable driver", "08001");
		}

	public static Connection getConnection(String url, String user, String password)
		throws SQLException{
		Properties info = new Properties();
		// A null user or password is left out, since Properties refuses null values.
		if(user != null) info.put("user", user);
		if(password != null) info.put("password", password);
		return getConnection(url, info);
		}

	public static Connection getConnection(String url) throws SQLException{
		return getConnection(url, new Properties());
		}
	}
