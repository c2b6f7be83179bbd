/*
 * The contract for a driver that DriverManager keeps and asks to connect; it also covers URL
 * acceptance, property help, versions and compliance.
 */
package j102.sql;

import java.util.Properties;

public interface Driver{

	Connection connect(String url, Properties info) throws SQLException;

	boolean acceptsURL(String url) throws SQLException;

	DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException;

	int getMajorVersion();

	int getMinorVersion();

	boolean jdbcCompliant();
	}
