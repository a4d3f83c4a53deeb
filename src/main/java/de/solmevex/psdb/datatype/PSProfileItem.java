package de.solmevex.psdb.datatype;

import de.solmevex.psdb.tools.PSDb;
import de.solmevex.pssetup.IntusPSSetup;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * One profile row with its time schemes; profileId alone decides equals and compareTo and must
 * never be null.
 */
public class PSProfileItem implements Comparable<PSProfileItem>
{

  /** The minimum profile key value. Should be <b><code>1</code></b> */
  public static long MIN_PROFILE_ID = 1;
  /** The maximum profile key value. Should be <b><code>Long.MAX_VALUE</code></b> */
  public static long MAX_PROFILE_ID = Long.MAX_VALUE;
  /** The seperator for showing a profile number and the name */
  public static final String PROFILE_SEP = ":";
  /** The string if no profile is available */
  public final static String NO_PROFILE = IntusPSSetup.getTextManager().getString("profile.noprofile");

  /** The profile ID */
  private Long profileId;
  /** The profile name */
  private String profileName = null;
  /** The time schemes of this profile {@link PSProfileItem#profileId}, keyed by {@link PSTimeScheme#getComparableTime()} */
  private final TreeMap<Long, PSTimeScheme> profileTimeScheme = new TreeMap<Long, PSTimeScheme>();

  /**
   * Constructor
   * @param profileId The primary key of this entity. See {@link #profileId}
   * @param profileName The profile name. See {@link #profileName}
   * @throws NullPointerException Is thrown, if the passed profileId is null
   */
  public PSProfileItem(Long profileId, String profileName)
  {

    if (profileId==null)
    {
      throw new NullPointerException("profileid may not be null");
    }

    this.profileId = profileId;
    this.profileName = PSDb.getDbString(profileName);

  }

  /**
   * Return {@link #profileId}
   * @return {@link #profileId} of current instance
   */
  public Long getProfileID() 
  {

    return this.profileId;

  }

  /**
   * Return {@link #profileName}
   * @return {@link #profileName} of current instance
   */
  public String getProfileName() 
  {

    return this.profileName;

  }

  /**
   * Return all profile schemes {@link #profileTimeScheme}
   * @return all profile schemes {@link #profileTimeScheme} of current instance
   */
  public TreeMap<Long, PSTimeScheme> getProfileTimeScheme()
  {

    return this.profileTimeScheme;

  }

  /**
   * Set {@link #profileId}
   * @param profileId The new {@link #profileId}
   * @throws NullPointerException Is thrown, if the passed profileId is null
   */
  public void setProfileID(Long profileId)
  {

    if (profileId==null)
    {
      throw new NullPointerException("profileid may not be null");
    }

    this.profileId = profileId;

  }

  /**
   * Set {@link #profileName}
   * @param profileName The new {@link #profileName}
   */
  public void setProfileName(String profileName)
  {

    this.profileName = PSDb.getDbString(profileName);

  }

  /**
   * Add a new {@link PSTimeScheme} from a new row of table {@link PSDb#timescheme}
   * if not already included.
   * @param obj {@link PSTimeScheme} to be added to current profile
   */
  public void addTimeScheme(PSTimeScheme obj)
  {

    // A scheme that isEqual to one already held is skipped silently. A different scheme with the
    // same comparable time still reaches put, which replaces the old entry before the exception is
    // thrown.
    if (!hasTimeScheme(obj))
    {

      if (this.profileTimeScheme.put(obj.getComparableTime(),obj)!=null)
      {

        throw new RuntimeException("Duplicate keys while reading timescheme table");

      }

    }

  }

  @Override
  /**
   * Compares equality based on attribute profileId
   * @param obj The PSProfileItem object to compare with 
   * @return Returns <b><code>true</code></b>, if both object have the same 
   *         {@link PSProfileItem#profileId}, 
   *         otherwize it returns <b><code>false</code></b>.
   */
  public boolean equals(Object obj) 
  {

    if (obj!=null && obj instanceof PSProfileItem)
    {

      return this.profileId.equals(((PSProfileItem)obj).profileId);

    }

    return false;

  }

  @Override
  /**
   * Compares this PSProfileItem with another PSProfileItem to create a unique order of 
   * this returned PSProfileItem vector. The unique order is based on profileId.
   * @throws NullPointerException Is thrown, if the passed object obj is null or not available.
   */
  public int compareTo(PSProfileItem obj) 
  {

    return this.profileId.compareTo(obj.profileId);

  }

  /**
   * Check, if in the database table {@link PSDb#profile} the attribute 
   * {@link PSProfileItem#profileId} is unique, specified in the 
   * passed parameter and the passed map constructed from the 
   * database table. 
   * @param obj The PSProfileItem where the uniqueness of its profileId should be checked
   * @param map The TreeMap containing PSProfileItem entries
   * @return Returns <b><code>true</code></b>, if attribute profileId is unique, 
   * otherwize it returns <b><code>false</code></b>.
   */
  public static boolean isUnique(TreeMap<Long, PSProfileItem> map, PSProfileItem obj)
  {

    return isUnique(map,obj.getProfileID());

  }
  
  /**
   * Check, if in the database table {@link PSDb#profile} the attribute profileId is unique
   * @param profileId The profileid that should be unique in the passed map
   * @param map The TreeMap containing PSProfileItem entries
   * @return Returns <b><code>true</code></b>, if profileId is unique, 
   * otherwize it returns <b><code>false</code></b>.
   */
  public static boolean isUnique(TreeMap<Long, PSProfileItem> map, Long profileId)
  {

    // A TreeMap with natural ordering throws NullPointerException for a null key. A key mapped to
    // a null value also counts as unique.
    if (map.get(profileId)==null)
    {
      return true;
    }

    return false;

  }
  
  /**
   * Get the PSProfileItem from the passed map.
   * @param map The TreeMap variable which could contain the searched {@link PSProfileItem}
   * @param obj The {@link PSProfileItem} which profileId attribute is used for get
   * @return Returns the found {@link PSProfileItem} object
   */
  public static PSProfileItem get(TreeMap<Long, PSProfileItem> map, PSProfileItem obj)
  {

    return get(map,obj.getProfileID());

  }
  
  /**
   * Get the PSProfileItem from the passed map.
   * @param map The TreeMap variable which could contain the searched {@link PSProfileItem}
   * @param profileId The {@link PSProfileItem#profileId} that should be contained in the passed map
   * @return Returns the found {@link PSProfileItem} object
   */
  public static PSProfileItem get(TreeMap<Long, PSProfileItem> map, Long profileId)
  {

    return map.get(profileId);

  }

  /**
   * Compute the maximum profileId key value from the passed PSProfileItem map.
   * If no entry is available, it returns {@link #MIN_PROFILE_ID} - 1.
   * @param map TreeMap variable containing {@link PSProfileItem} items
   * @return Returns the highest profileId keyvalue of the {@link PSProfileItem}
   *         items
   */
  public static Long getMaxProfileId(TreeMap<Long, PSProfileItem> map)
  {

    // An empty map gives MIN_PROFILE_ID - 1 = 0.
    Long maxProfileId = Long.valueOf(MIN_PROFILE_ID-1);
    Long profileId;

    for (PSProfileItem item : map.values())
    {
      profileId = item.getProfileID();
      if (maxProfileId.compareTo(profileId)<0)
      {
        maxProfileId = profileId;
      }
    }

    return maxProfileId;

  }

  /**
   * Get the profile name used for combo boxes from the passed profile number and profile name.
   * @param profileId The profile number. See {@link #getProfileID()}
   * @param profileName The profile name. See {@link #getProfileName()}. 
   * If the profile name is <code>null</code>, only the profile number is returned.
   * @return When profile name is not <code>null</code>, returns a profile text 
   * constructed from the profile number, {@link #PROFILE_SEP}, a space and the profile name.
   * If the profile name is <code>null</code>, only the profile number
   * is returned as profile text.
   */
  public static String getProfileName(Long profileId, String profileName)
  {

    // For example, 3 and "Day" give "3: Day", 3 and null give "3", and 3 and "" give "3:" after
    // trim. profileId must not be null, since it is unboxed for Long.toString.
    return (Long.toString(profileId)+(profileName!=null?PSProfileItem.PROFILE_SEP+
                                        " "+profileName:"")).trim();

  }

  /**
   * Return a profile text for showing e g in the combo boxes in setup or new 
   * palm vein items. The passed profile number is looked up in the passed map and 
   * the profile text is constructed via {@link #getProfileName(Long, String)}.
   * @param profileId The profile number
   * @param profileTemplates The TreeMap containing the available {@link PSProfileItem} items
   * @return Returns the profile text of the found profile, 
   *         otherwise {@link #NO_PROFILE} is returned.
   */
  public static String getProfileName(TreeMap<Long, PSProfileItem> profileTemplates, Long profileId)
  {

    if (profileTemplates!=null)
    {
  
      // Matches on each item's own profileId rather than using a key lookup. A null profileId
      // never matches and yields NO_PROFILE.
      for (PSProfileItem item : profileTemplates.values())
      {
  
        if (item.getProfileID().equals(profileId))
        { 

          return getProfileName(profileId,item.getProfileName());

        }
  
      }

    }

    return NO_PROFILE;

  }

  /**
   * Get the profile number from a combo box profile text format.
   * @param profileText The profile text string, constructed from the profile number
   * and the profile name. See {@link #getProfileName}.
   * @return the profileId of the passed profileText, or {@link PSMasterItem#NO_PROFILE} 
   * if no number can be read
   * @see #getProfileName() getProfileName
   */
  public static Long getProfileNum(String profileText)
  {
 
    // Reverses getProfileName(Long, String): "3: Day" splits at ':' into "3", giving 3. Text
    // without a leading number, such as "" or " 3" with a leading space, fails to parse and gives
    // NO_PROFILE (0). A null profileText throws NullPointerException.
    String profilenum[] = profileText.split(PROFILE_SEP);

    Long l = PSMasterItem.NO_PROFILE;

    try
    {
      if (profilenum.length>=1)
      {
	l = Long.valueOf(profilenum[0]);
      }
    }
    catch (NumberFormatException e)
    {
      l = PSMasterItem.NO_PROFILE;
    }

    return l;

  } 

  /**
   * Return all profile names from the passed map.
   * @param profileTemplates The TreeMap containing all available {@link PSProfileItem} items
   * @return All profile names with the leading value {@link PSProfileItem#NO_PROFILE}
   * followed by all profile name items from the list, generated via {@link #getProfileName}.
   * Contains only {@link PSProfileItem#NO_PROFILE}, if profileTemplates is null.
   */
  public static String[] getAllProfileNames(TreeMap<Long, PSProfileItem> profileTemplates)
  {

    // One extra slot holds NO_PROFILE at index 0, so entry i+1 is the i-th profile in ascending
    // key order. For example, {1:"A", 2:null} gives [NO_PROFILE, "1: A", "2"].
    String names[] = new String[(profileTemplates==null?0:profileTemplates.size())+1];

    int index = 0;

    names[index++] = PSProfileItem.NO_PROFILE;

    if (profileTemplates!=null)
    {

      Long profileId;
      String profileName;

      for (PSProfileItem item : profileTemplates.values())
      {
        profileId = item.getProfileID();
        profileName = item.getProfileName();
        names[index++] =  getProfileName(profileId,profileName); 
      }

    }
    return names;
  }

  /**
   * Check, if {@link #profileTimeScheme} already contains a time scheme equal 
   * to the passed one.
   * @param obj Time scheme to be checked
   * @return Return <b><code>true</code></b>, if an equal time scheme is already contained. 
   * Otherwize return <b><code>false</code></b>.
   */
  private boolean hasTimeScheme(PSTimeScheme obj)
  {
 
    boolean hasTimeScheme = false;
    PSTimeScheme item;

    for (Iterator<PSTimeScheme> it=profileTimeScheme.values().iterator();it.hasNext();)
    {

      item = it.next();
      // Uses PSTimeScheme.isEqual, not the map key, so a scheme can pass this check and still
      // collide on getComparableTime in addTimeScheme.
      if (item.isEqual(obj))
      {
        hasTimeScheme = true;

	break;
      }
    }

    return hasTimeScheme;

  }

}
