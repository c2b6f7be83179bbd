/*
 * Public fields describing one connection property; the constructor sets only name and value.
 */
package j102.sql;

public class DriverPropertyInfo{

	public String name;
	public String value;
	public String description;
	public boolean required;
	public String[] choices;

	public DriverPropertyInfo(String name, String value){
		this.name = name;
		this.value = value;
		}
	}
