package j102.security;

  /**
   * General Key Exception
   **/

  public class KeyException extends Exception
  {

    /**
     * Construct a Key Exception - just call the superclass constructor
     **/

    public KeyException()
    {
        super();
    }

    public KeyException(String s)
    {
        super(s);
    }

  }
