package j102.sql;

/**
An error from the database or the driver, with its SQL state,
vendor code and the exceptions chained after it.
*
*/

public class SQLException extends Exception{

	private String state;
	private int code;
	private SQLException next;

	public SQLException(String reason, String state, int code){
		super(reason);
		this.state = state;
		this.code = code;
		}

	public SQLException(String reason, String state){
		this(reason, state, 0);
		}

	public SQLException(String reason){
		this(reason, null, 0);
		}

	public SQLException(){
		this(null, null, 0);
		}

	public String getSQLState(){
		return state;
		}

	public int getErrorCode(){
		return code;
		}

	public SQLException getNextException(){
		return next;
		}

	public synchronized void setNextException(SQLException e){
		SQLException last = this;
		while(last.next != null) last = last.next;
		last.next = e;
		}
	}
