import j102.sql.Connection;
import j102.sql.DriverManager;
import j102.sql.PreparedStatement;
import j102.sql.ResultSet;
import j102.sql.Statement;

/**
 * Connects through j102.sql.DriverManager, creates a table, inserts rows with a
 * PreparedStatement and prints what a query returns.
 *
 * Its argument is the URL, as jdbc:ids://localhost:8765/ids?dsn=test&uid=sa&pwd=sa (see the README).
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        Class.forName("j102.sql.IDSDriver");
        Connection con = DriverManager.getConnection(args[0]);
        Statement st = con.createStatement();
        st.executeUpdate("CREATE TABLE FRUIT (ID INT PRIMARY KEY, NAME VARCHAR(20), PRICE DECIMAL(6,2))");
        PreparedStatement ins = con.prepareStatement("INSERT INTO FRUIT VALUES (?, ?, ?)");
        String[] names = { "apple", "pear", "plum" };
        for (int i = 0; i < names.length; i++)
        {
            ins.setInt(1, i + 1);
            ins.setString(2, names[i]);
            ins.setObject(3, new java.math.BigDecimal("1.25").multiply(new java.math.BigDecimal(i + 1)));
            ins.executeUpdate();
        }
        ResultSet rs = st.executeQuery("SELECT ID, NAME, PRICE FROM FRUIT ORDER BY ID");
        while (rs.next())
            System.out.println(rs.getInt(1) + " " + rs.getString("NAME") + " " + rs.getBigDecimal(3));
        st.executeUpdate("DROP TABLE FRUIT");
        con.close();
    }
}
