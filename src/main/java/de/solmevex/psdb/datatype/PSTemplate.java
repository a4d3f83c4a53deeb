package de.solmevex.psdb.datatype;

/**
 * Class handling the <b>templates</b> database table which is used for reading/writing 
 * from/to this table (can be also easily added to a {@link PSMasterItem}).
 */
public class PSTemplate
{

  /**
   * The palm identifier left hand
   */
  public static final char PALM_ID_LEFT_HAND   =  '0';
  /**
   * The palm identifier right hand
   */
  public static final char PALM_ID_RIGHT_HAND  =  '1';
  /**
   * If template type of a pattern is uncompressed but standard format
   */
  public static final char TEMPLATE_TYPE_UNCOMPRESSED = '0';
  /**
   * If template type of a pattern is compressed format
   */
  public static final char TEMPLATE_TYPE_COMPRESSED = '1';
  /**
   * Palm status normal
   */
  public static final char PALM_STATUS_NORMAL   =  '0';
  /**
   * Palm status threatened
   */
  public static final char PALM_STATUS_THREATENED   =  '1';
  /**
   * Guide mode of the palm vein reader: guided
   */
  public static final char GUIDE_MODE_GUIDED = '1';
  /**
   * Guide mode of the palm vein reader: ungguided
   */
  public static final char GUIDE_MODE_UNGUIDED = '2';
  /**
   * No quality available
   */
  public static final long NO_QUALITY = 0;

  /** Palm ID of the palm vein item {@link #PALM_ID_LEFT_HAND} or {@link #PALM_ID_RIGHT_HAND} */
  private final char palmId;
  /** Palm status {@link #PALM_STATUS_NORMAL} or {@link #PALM_STATUS_THREATENED} */
  private final char palmStatus;
  /** The plam vein template version {@link #TEMPLATE_TYPE_UNCOMPRESSED} 
  * or {@link #TEMPLATE_TYPE_COMPRESSED} */
  private final char templateVersion;
  /** Guide mode of the palm vein reader {@link #GUIDE_MODE_GUIDED} 
  * or {@link #GUIDE_MODE_UNGUIDED} */
  private final char guideMode;
  /** The palm vein template data  */
  private final byte templateData[];
  /** The quality of the palm vein template */
  private final Long quality;
  /** The date, when the palm vein item was generated */
  private final String timeStamp;

  /**
   * Constructor
   * @param palmId see {@link #palmId}
   * @param templateVersion see {@link #templateVersion}
   * @param guideMode see {@link #guideMode}
   * @param templateData see {@link #templateData}
   * @param quality see {@link #quality}
   * @param timeStamp see {@link #timeStamp}
   */
  public PSTemplate(char palmId, char templateVersion, char guideMode, byte templateData[], 
                    Long quality, String timeStamp) 
  {

    // The palm status defaults to PALM_STATUS_NORMAL.
    this(palmId,PALM_STATUS_NORMAL,templateVersion,guideMode,
         templateData,quality,timeStamp);

  }

  /**
   * Constructor
   * @param palmId see {@link #palmId}
   * @param palmStatus see {@link #palmStatus}
   * @param templateVersion see {@link #templateVersion}
   * @param guideMode see {@link #guideMode}
   * @param templateData see {@link #templateData}
   * @param quality see {@link #quality}, may be <code>null</code>
   * @param timeStamp see {@link #timeStamp}
   */
  public PSTemplate(char palmId, char palmStatus,
                    char templateVersion, char guideMode, byte templateData[], 
                    Long quality, String timeStamp) 
  {

    this.palmId = palmId;
    this.palmStatus = palmStatus;
    this.templateVersion = templateVersion;
    // Any value other than GUIDE_MODE_GUIDED becomes GUIDE_MODE_UNGUIDED, e.g. '0' gives '2'.
    // palmId, palmStatus and templateVersion are stored without a check.
    this.guideMode = (guideMode!=GUIDE_MODE_GUIDED?GUIDE_MODE_UNGUIDED:GUIDE_MODE_GUIDED);
    // The array is kept by reference, not copied, so later changes by the caller show up here.
    this.templateData = templateData;
    // quality is copied into a new Long; null stays null.
    this.quality = (quality==null?null:new Long(quality.longValue()));
    this.timeStamp = timeStamp;

  }

  @Override
  /**
   * Return a clone object
   */
  public PSTemplate clone()
  {

    // Unlike the constructor, clone copies the template bytes, so the clone does not share them.
    // templateData must not be null here.
    return new PSTemplate(this.palmId,this.palmStatus,this.templateVersion,this.guideMode,
                          this.templateData.clone(),this.quality,this.timeStamp);

  }

  /**
   * Return {@link #palmId}
   * @return {@link #palmId} of current instance
   */
  public char getPalmId() 
  {

    return this.palmId;

  }

  /**
   * Return {@link #palmStatus}
   * @return {@link #palmStatus} of current instance
   */
  public char getPalmStatus() 
  {

    return this.palmStatus;

  }

  /**
   * Return {@link #templateVersion}
   * @return {@link #templateVersion} of current instance
   */
  public char getTemplateVersion() 
  {

    return this.templateVersion;

  }

  /**
   * Return {@link #guideMode}
   * @return {@link #guideMode} of current instance
   */
  public char getGuideMode() 
  {

    return this.guideMode;

  }

  /**
   * Return {@link #templateData}
   * @return {@link #templateData} of current instance
   */
  public byte[] getTemplateData() 
  {

    // Returns the internal array. final only fixes the reference; the bytes can still be changed.
    return this.templateData;

  }

  /**
   * Return {@link #quality}
   * @return {@link #quality} of current instance
   */
  public Long getQuality() 
  {

    return this.quality;

  }

  /**
   * Return {@link #timeStamp}
   * @return {@link #timeStamp} of current instance
   */
  public String getTimeStamp() 
  {

    return this.timeStamp;

  }

}
