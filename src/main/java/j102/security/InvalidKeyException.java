package j102.security;

  /**
   * Key Exception
   **/

  public class InvalidKeyException extends KeyException
  {

    /**
     * Construct a Key Exception - just call the superclass constructor
     **/

    public InvalidKeyException()
    {
        super();
    }

    public InvalidKeyException(String s)
    {
        super(s);
    }

  }
