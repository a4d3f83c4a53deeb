package de.solmevex.psdb.datatype;

import de.solmevex.psdb.tools.PSDb;
import de.solmevex.pssetup.IntusPSSetup;

/**
 * Class handling the <b>psmaster</b> database table which is used for reading/writing 
 * to/from this table (can be also easily added to a {@link PSMasterItem}).
 */
public class PSMaster implements Comparable<PSMaster>
{

  /** Alternative authentication 0=disabled; value of {@link #alt_auth}  */
  public static final int ALT_AUTH_DISABLED =  0;
  /** Alternative authentication 1=enabled; value of {@link #alt_auth}  */
  public static final int ALT_AUTH_ENABLED  =  1;
  /** Alternative authentication 2=enabled without PIN; value of {@link #alt_auth}  */
  public static final int ALT_AUTH_WO_PIN_CODE_ENABLED  =  2;
  /** Character value if {@link #ALT_AUTH_DISABLED} */
  public static final char C_ALT_AUTH_DISABLED = '0';
  /** Some alternative string values, first values with index from {@link #getAltAuth} <b>must</b> correspond to the 
   * options {@link #ALT_AUTH_DISABLED}, {@link #ALT_AUTH_ENABLED}, {@link #ALT_AUTH_WO_PIN_CODE_ENABLED},...*/
  private static final String[] ALT_AUTH_VALUES = { 
  
       // Alternative Authentication was disabled
       IntusPSSetup.getTextManager().getString("text.alt_auth_disabled"), 
       // Alternative Authentication was enabled
       IntusPSSetup.getTextManager().getString("text.alt_auth_enabled"), 
       // Alternative Authentication was enabled without PIN code
       IntusPSSetup.getTextManager().getString("text.alt_auth_wo_pin_code_enabled")
  
  };
  
  /** The database key */
  private String timeid;
  /** The database Reader ID */
  private String client;
  /** Alternative authentication */
  private int alt_auth;
  /** PIN code */
  private String pin_code;

  /**
   * Constructor
   * @param timeid see {@link #timeid}
   * @param client see {@link #client}
   * @param alt_auth see {@link #alt_auth}
   * @param pin_code see {@link #pin_code}
   */
  public PSMaster(String timeid, String client, int alt_auth, String pin_code) 
  {
   // The key fields go through PSDb.removeLeadingZeros here and in the setters. equals(String,
   // String) applies the same call to its arguments, so stored values and looked-up values are
   // compared in the same form.
   this.timeid = PSDb.removeLeadingZeros(timeid);
   this.client = PSDb.removeLeadingZeros(client);
   // The int is stored without a check, unlike in the char and String constructors. Callers must
   // pass a valid index of ALT_AUTH_VALUES, because getAltAuthString indexes that array with it.
   this.alt_auth = alt_auth;
   // The PSDb.PIN_CODE_LEN passed here is the same length bound that isPinCodeValid checks; no
   // digit check is made on storing.
   this.pin_code = PSDb.trimVal(pin_code,PSDb.PIN_CODE_LEN);
  }

  /**
   * Constructor
   * @param timeid see {@link #timeid}
   * @param client see {@link #client}
   * @param alt_auth see {@link #alt_auth}
   * @param pin_code see {@link #pin_code}
   */
  public PSMaster(String timeid, String client, char alt_auth, String pin_code) 
  {
   this.timeid = PSDb.removeLeadingZeros(timeid);
   this.client = PSDb.removeLeadingZeros(client);
   // A digit character maps to its index, and any character outside the table maps to
   // ALT_AUTH_DISABLED; see getAltAuth(char).
   this.alt_auth =  getAltAuth(alt_auth);
   this.pin_code = PSDb.trimVal(pin_code,PSDb.PIN_CODE_LEN);
  }

  /**
   * Constructor
   * @param timeid see {@link #timeid}
   * @param client see {@link #client}
   * @param alt_auth see {@link #alt_auth}
   * @param pin_code see {@link #pin_code}
   */
  public PSMaster(String timeid, String client, String alt_auth, String pin_code) 
  {
   this.timeid = PSDb.removeLeadingZeros(timeid);
   this.client = PSDb.removeLeadingZeros(client);
   // The string is matched against the localized texts, not against digits; see
   // getAltAuth(String).
   this.alt_auth = getAltAuth(alt_auth);
   this.pin_code = PSDb.trimVal(pin_code,PSDb.PIN_CODE_LEN);
  }

  @Override
  /**
   * Return a clone object
   */
  public PSMaster clone()
  {

    // Passes the already normalised values again; the int constructor keeps alt_auth as it is.
    return new PSMaster(this.timeid,this.client,this.alt_auth,this.pin_code);

  }

  /**
   * Return a clone String array with all alternative authentication strings.
   * @return all alternative authentication strings
   */
  public static final String[] getAltAuthStrings()
  {

    // Hands out a copy so callers cannot change the table that getAltAuth(String) and
    // getAltAuthString read.
    return ALT_AUTH_VALUES.clone();

  }

  /**
   * Return {@link #timeid}
   * @return {@link #timeid} of current instance
   */
  public String getTimeid() 
  {

    return this.timeid;

  }

  /**
   * Return {@link #client}
   * @return {@link #client} of current instance
   */
  public String getClient() 
  {

    return this.client;

  }

  /**
   * Return the chraacter value of {@link #alt_auth}
   * @return returns the character value of {@link #alt_auth}
   */
  public char getAltAuthChar() 
  {

    // Inverse of getAltAuth(char) for in-range values, e.g. 2 gives '2'.
    return (char)(this.alt_auth+'0');

  }

  /**
   * Return the string value of {@link #alt_auth}
   * @return returns the string value of {@link #alt_auth}
   */
  public String getAltAuthString() 
  {

    return ALT_AUTH_VALUES[this.alt_auth];

  }

  /**
   * Return {@link #pin_code}
   * @return {@link #pin_code} of the current instance
   */
  public String getPinCode() 
  {

    return this.pin_code;

  }

  /**
   * Set {@link #timeid} 
   * @param timeid the {@link #timeid} string
   */
  public void setTimeid(String timeid)
  {

    this.timeid = PSDb.removeLeadingZeros(timeid);

  }

  /**
   * Set {@link #client} 
   * @param client the {@link #client} string
   */
  public void setClient(String client)
  {

    this.client = PSDb.removeLeadingZeros(client);

  }

  /**
   * Set {@link #alt_auth} via the corresponding string value.
   * @param alt_auth One of the strings returned by {@link #getAltAuthStrings()}; 
   * any other value sets {@link #ALT_AUTH_DISABLED}
   */
  public void setAltAuth(String alt_auth)
  {

    this.alt_auth = getAltAuth(alt_auth);

  }

  public void setPinCode(String pin_code)
  {

    this.pin_code = PSDb.trimVal(pin_code,PSDb.PIN_CODE_LEN);

  }

  /**
   * Digit to index, e.g. '2' gives 2; '7' (past the table) and '/' (index -1) both give
   * ALT_AUTH_DISABLED.
   */
  private static int getAltAuth(char alt_char)
  {
    
   int index = alt_char - '0';

   if (index<0 || index >= ALT_AUTH_VALUES.length)
   {
    index = ALT_AUTH_DISABLED;
   }

   return index;
      
  }

  /**
   * Linear search over the localized texts where the first equal entry wins; null or unknown text
   * gives ALT_AUTH_DISABLED.
   */
  private static final int getAltAuth(String alt_str)
  {

   int index;

   for (index=0;index<ALT_AUTH_VALUES.length;index++)
   {
     if (ALT_AUTH_VALUES[index].equals(alt_str))
     {

       return index;

     }

   }

   return ALT_AUTH_DISABLED;

  }

  @Override
  /**
   * Compute equality based on {@link #client} and {@link #timeid}
   * @param obj The object to compare with
   * @return Returns <b><code>true</code></b>, if both object have the same 
   * members {@link #timeid} (excluding the leading zero) and the same {@link #client} 
   * (excluding the leading zero), 
   * otherwize it returns <b><code>false</code></b>.
   * @see #equals(String, String) equals(String client, String timeid)
   */
  public boolean equals(Object obj) 
  {

    if (obj!=null && obj instanceof PSMaster)
    {

      PSMaster other = (PSMaster)obj;

      return equals(other.client, other.timeid);

    }

    return false;

  }

  @Override
  /**
   * Client and timeid are held without leading zeros, so equal objects give equal hash codes.
   */
  public int hashCode()
  {

    return this.client.hashCode() * 31 + this.timeid.hashCode();

  }

  /**
   * Compute equality based on passed {@link #client} and {@link #timeid}
   * @param client The client string
   * @param timeid the timeid string
   * @return Returns <b><code>true</code></b>, if both object have the same 
   * members {@link #timeid} (excluding the leading zero) and the same {@link #client} 
   * (excluding the leading zero), 
   * otherwize it returns <b><code>false</code></b>.
   * @see #equals(Object) equals(Object obj)
   */
  public boolean equals(String client, String timeid)
  {

    // Only client and timeid count; alt_auth and pin_code are ignored, so the same reader with
    // different PIN codes is equal.
    if (this.client.equals(PSDb.removeLeadingZeros(client)) && 
	this.timeid.equals(PSDb.removeLeadingZeros(timeid)) )
    {
      return true;

    }

    return false;

  }

  /**
   * Check if the passed PIN code has a valid length (at most 6 chars) and has no invalid 
   * characters.
   * @param pin_code The PIN code string
   * @return If the passed PIN-code is invalid, the method returns false; otherwize true
   */
  public static boolean isPinCodeValid(String pin_code)
  {
 
    if (pin_code==null || pin_code.length()>PSDb.PIN_CODE_LEN)
    {
      return false;
    }

    // An empty string passes, since the loop then has nothing to reject. Character.isDigit also
    // accepts Unicode digits outside 0-9.
    for (int index=0;index<pin_code.length();index++)
    {
      if (!Character.isDigit(pin_code.charAt(index)))
      {
        return false;
      }
    }
	 
    return true;

  }

  @Override
  /**
   * Compares this PSMaster with another PSMaster to create a unique order of 
   * this returned PSMaster vector. The unique order is based on {@link #client} and then on {@link #timeid}.
   * @throws NullPointerException Is thrown, if the passed parameter obj is null or not available.
   */
  public int compareTo(PSMaster obj) 
  {

    // Plain string order on the stored forms, so client "10" sorts before "9". It uses the same
    // two fields as equals, which keeps order and equality consistent.
    int result = this.client.compareTo(obj.client); 

    if (result==0)
    {
      return this.timeid.compareTo(obj.timeid);
    }

    return result;

  }

}
