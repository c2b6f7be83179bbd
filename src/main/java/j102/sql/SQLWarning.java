/*
 * An SQLException used as a warning; the next-warning accessors reuse the exception chain and cast
 * what it holds.
 */
package j102.sql;

public class SQLWarning extends SQLException{

	public SQLWarning(String reason, String state, int code){
		super(reason, state, code);
		}

	public SQLWarning(String reason){
		super(reason);
		}

	public SQLWarning getNextWarning(){
		return (SQLWarning)getNextException();
		}

	public void setNextWarning(SQLWarning w){
		setNextException(w);
		}
	}
