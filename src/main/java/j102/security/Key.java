package j102.security;

  /**
   * Encryption Key
   */

  public interface  Key 
  {

    /**
     * get the binary encoding of the key
     **/

    public byte[] getEncoded();

    /**
     * get the algorithm this key was created for
     **/

    public String getAlgorithm();

    /**
     * get the format for the key
     **/

    public String getFormat();

  }
