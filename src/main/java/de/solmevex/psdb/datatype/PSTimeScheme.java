/*
 * Models one access time window: a start and end time of day, a set of weekdays held as a bitmask,
 * and the readers the window applies to. Times arrive as text such as "8:5". The static getTime
 * and isValidTime helpers check them and encode each as hour*100+minute, and they are stored
 * re-formatted as "HH:MM". One constructor parses the form "HH:MM-HH:MM,xx" with a hex weekday
 * mask, and getTimeScheme rebuilds it; addReaders parses the reader list "serial:xx;..." and
 * getReader rebuilds it. Ordering through compareTo uses a per-instance id drawn lazily from a
 * shared, synchronized counter.
 */
package de.solmevex.psdb.datatype;

import java.util.TreeMap;

public class PSTimeScheme implements Comparable<PSTimeScheme> {

  /**
   * Weekday indices start with Sunday at 0; each index is the bit position of its mask.
   */
  public static final int WDAY_SU = 0;
  public static final int WDAY_MO = 1;
  public static final int WDAY_TU = 2;
  public static final int WDAY_WE = 3;
  public static final int WDAY_TH = 4;
  public static final int WDAY_FR = 5;
  public static final int WDAY_SA = 6;

  public static final int WDAY_SU_MASK = PSTimeScheme.getWdayMask(PSTimeScheme.WDAY_SU);
  public static final int WDAY_MO_MASK = PSTimeScheme.getWdayMask(PSTimeScheme.WDAY_MO);
  public static final int WDAY_TU_MASK = PSTimeScheme.getWdayMask(PSTimeScheme.WDAY_TU);
  public static final int WDAY_WE_MASK = PSTimeScheme.getWdayMask(PSTimeScheme.WDAY_WE);
  public static final int WDAY_TH_MASK = PSTimeScheme.getWdayMask(PSTimeScheme.WDAY_TH);
  public static final int WDAY_FR_MASK = PSTimeScheme.getWdayMask(PSTimeScheme.WDAY_FR);
  public static final int WDAY_SA_MASK = PSTimeScheme.getWdayMask(PSTimeScheme.WDAY_SA);
  /**
   * All seven weekday bits, 0x7f; every stored mask is ANDed with it, so bits above Saturday are
   * dropped.
   */
  public static final int ALL_WDAY_MASK =
          PSTimeScheme.WDAY_MO_MASK | PSTimeScheme.WDAY_TU_MASK | PSTimeScheme.WDAY_WE_MASK
          | PSTimeScheme.WDAY_TH_MASK | PSTimeScheme.WDAY_FR_MASK | PSTimeScheme.WDAY_SA_MASK
          | PSTimeScheme.WDAY_SU_MASK;
  public static final String TS_SEP = ",";
  public static final String TIME_SEP = "-";
  public static final String HOUR_SEP = ":";
  public static final int HOUR_MIN = 0;
  public static final int HOUR_MAX = 24;
  public static final int MIN_MIN = 0;
  public static final int MIN_MAX = 59;
  /**
   * With the hour*100+minute encoding these come to 0 and 2400.
   */
  public static final int MIN_TIME = PSTimeScheme.getTime(PSTimeScheme.HOUR_MIN,
                                                          PSTimeScheme.MIN_MIN);
  public static final int MAX_END_TIME = PSTimeScheme.getTime(PSTimeScheme.HOUR_MAX,
                                                              PSTimeScheme.MIN_MIN);
  /**
   * 2399 rejects 24:00 (2400) as a start while still allowing 23:59 (2359).
   */
  public static final int MAX_START_TIME = PSTimeScheme.MAX_END_TIME - 1;
  private String startTime = null;
  private String endTime = null;
  private int wdayMask = 0;
  private static final int WDAY_RADIX = 16;
  private static final int READER_RADIX = 16;
  /**
   * Readers keyed by "serial:number", so adding the same reader again replaces its entry and
   * iteration runs in key order.
   */
  private final TreeMap<String, Reader> psReader = new TreeMap<String, Reader>();
  /**
   * The window code from getComparableTimeLong is at most 2399*10000+2400 = 23,992,400, which is
   * below 2^25, so it fits in the low 25 bits under the id.
   */
  private static final int ID_SHIFT = 25;
  private static final long ID_MAX = (1L << 39) - 1;
  private static Object tsIdNextSync = new Object();
  private static long tsIdNext = 0;
  /**
   * -1 means no id yet; one is taken on the first getComparableTime call.
   */
  private long tsId = -1;


  /**
   * Expects "start-end,mask" such as "08:00-17:30,3e", with the mask read as hex (0x3e is Monday
   * to Friday). A non-numeric time or mask part surfaces as NumberFormatException from parseInt,
   * while reader entries that fail to parse are skipped rather than thrown.
   */
  public PSTimeScheme(String timescheme, String reader) throws NumberFormatException {
    String[] ts = timescheme.split(PSTimeScheme.TS_SEP);
    if (ts.length != 2) {
      throw new NumberFormatException("time scheme has invalid format");
    }
    String[] t = ts[0].split(PSTimeScheme.TIME_SEP);
    if (t.length != 2) {
      throw new NumberFormatException("time scheme has invalid format");
    }
    if (!PSTimeScheme.isValidStartTime(t[0])) {
      throw new NumberFormatException("start time has invalid format");
    }
    if (!PSTimeScheme.isValidEndTime(t[1])) {
      throw new NumberFormatException("end time has invalid format");
    }
    if (!PSTimeScheme.isValidTime(t[0], t[1])) {
      throw new NumberFormatException("endTime is lower/equal than starttime");
    }
    // Stored re-formatted, so "8:5" becomes "08:05".
    this.startTime = PSTimeScheme.formatTime(PSTimeScheme.getTime(t[0]));
    this.endTime = PSTimeScheme.formatTime(PSTimeScheme.getTime(t[1]));
    this.wdayMask = Integer.parseInt(ts[1], PSTimeScheme.WDAY_RADIX)
                    & PSTimeScheme.ALL_WDAY_MASK;
    this.addReaders(reader);
  }


  /**
   * Runs the same checks as the string constructor but starts with no readers.
   */
  public PSTimeScheme(String startTime, String endTime, int wdayMask)
          throws NumberFormatException {
    if (!PSTimeScheme.isValidStartTime(startTime)) {
      throw new NumberFormatException("start time has invalid format");
    }
    if (!PSTimeScheme.isValidEndTime(endTime)) {
      throw new NumberFormatException("end time has invalid format");
    }
    if (!PSTimeScheme.isValidTime(startTime, endTime)) {
      throw new NumberFormatException("endTime is lower/equal than starttime");
    }
    this.startTime = PSTimeScheme.formatTime(PSTimeScheme.getTime(startTime));
    this.endTime = PSTimeScheme.formatTime(PSTimeScheme.getTime(endTime));
    this.wdayMask = wdayMask & PSTimeScheme.ALL_WDAY_MASK;
  }


  public String getStartTime() {
    return this.startTime;
  }


  public String getEndTime() {
    return this.endTime;
  }


  public int getWdayMask() {
    return this.wdayMask;
  }


  /**
   * Inverse of the string constructor: 08:00-17:30 with mask 0x3e yields "08:00-17:30,3e".
   */
  public String getTimeScheme() {
    return this.startTime + PSTimeScheme.TIME_SEP + this.endTime + PSTimeScheme.TS_SEP
           + String.format("%02x", this.wdayMask);
  }


  /**
   * Returns the live map itself, so changes the caller makes to it change this scheme.
   */
  public TreeMap<String, Reader> getProfileReader() {
    return this.psReader;
  }


  /**
   * Walks the readers in key order and folds each run of consecutive readers with the same serial
   * into one hex bitmask, using bit n-1 for reader n. For example, readers A:1, A:2 and B:2 give
   * "A:03;B:02". An empty map gives "".
   */
  public String getReader() {
    StringBuffer s = new StringBuffer();
    int readerMask;
    boolean first = true;
    String currentSerial = null;
    readerMask = 0;
    for (Reader r : this.psReader.values()) {
      String serial = r.getSerial();
      if ((currentSerial != null) && !currentSerial.equals(serial)) {
        first = this.appendReader(s, first, currentSerial, readerMask);
        readerMask = 0;
      }
      currentSerial = serial;
      readerMask |= 1 << (Integer.parseInt(r.getReaderNo()) - 1);
    }
    // Flushes the last run, which the loop emits only when the serial changes.
    if (currentSerial != null) {
      this.appendReader(s, first, currentSerial, readerMask);
    }

    return s.toString();
  }


  /**
   * Returns the new value of first so the caller knows whether the next entry needs a separator; a
   * zero mask appends nothing and leaves first unchanged.
   */
  private boolean appendReader(StringBuffer s, boolean first,
                               String serial, int readerMask) {
    if (readerMask == 0) {
      return first;
    }
    if (!first) {
      s.append(Reader.READER_SEP);
    }
    first = false;
    s.append(serial + Reader.READER_NO_SEP
             + String.format("%02x", readerMask));
    return first;
  }


  /**
   * Checks only this value's own range; the start-before-end check that the constructors make is
   * not done here.
   */
  public void setStartTime(String startTime) throws NumberFormatException {
    if (PSTimeScheme.isValidStartTime(startTime)) {
      this.startTime = PSTimeScheme.formatTime(PSTimeScheme.getTime(startTime));
    } else {
      throw new NumberFormatException("time scheme has invalid format");
    }
  }


  public void setEndTime(String endTime) throws NumberFormatException {
    if (PSTimeScheme.isValidEndTime(endTime)) {
      this.endTime = PSTimeScheme.formatTime(PSTimeScheme.getTime(endTime));
    } else {
      throw new NumberFormatException("time scheme has invalid format");
    }
  }


  /**
   * Takes a day index 0 to 6 as in the WDAY constants; any bit outside the seven day bits is
   * dropped by the AND.
   */
  public void setWday(int day) {
    this.wdayMask |= getWdayMask(day);
    this.wdayMask &= PSTimeScheme.ALL_WDAY_MASK;
  }


  public void clrWday(int day) {
    this.wdayMask &= ~getWdayMask(day);
    this.wdayMask &= PSTimeScheme.ALL_WDAY_MASK;
  }


  public void addReader(Reader r) {
    this.psReader.put(r.getComparableName(), r);
  }


  public Long getComparableTime() {
    return this.getComparableTime(this.startTime, this.endTime);
  }


  /**
   * Puts this instance's id in the high bits and the window code in the low 25 bits. Because every
   * instance gets its own id, two schemes compare by id alone, that is, by the order in which they
   * first asked for a comparable time. The times only tell apart keys built for the same instance
   * through this two-argument form.
   */
  public Long getComparableTime(String startTime, String endTime) {
    if (this.tsId == -1) {
      this.tsId = getNextTsid();
    }
    return new Long((this.tsId << PSTimeScheme.ID_SHIFT)
                    | PSTimeScheme.getComparableTimeLong(startTime, endTime).longValue());
  }


  public static boolean isValidStartTime(String time) throws NumberFormatException {
    return PSTimeScheme.isValidTime(time, true);
  }


  public static boolean isValidEndTime(String time) throws NumberFormatException {
    return PSTimeScheme.isValidTime(time, false);
  }


  public static boolean isValidTime(String starttime, String endtime)
          throws NumberFormatException {
    if ((!PSTimeScheme.isValidStartTime(starttime))
        || (!PSTimeScheme.isValidEndTime(endtime))) {
      return false;
    }
    int stime = PSTimeScheme.getTime(starttime);
    int etime = PSTimeScheme.getTime(endtime);
    if (etime > stime) {
      return true;
    }
    return false;
  }


  /**
   * Parses "H:M". A wrong number of parts, an hour outside 0 to 24 or a minute outside 0 to 59
   * gives -1, while non-numeric parts throw NumberFormatException. 24:59 passes here as 2459 and
   * is rejected only by the MAX_END_TIME check.
   */
  public static int getTime(String ts) throws NumberFormatException {
    String[] time = ts.split(PSTimeScheme.HOUR_SEP);
    if (time.length != 2) {
      return -1;
    }
    int hour = Integer.parseInt(time[0]);
    int min = Integer.parseInt(time[1]);
    if ((hour < PSTimeScheme.HOUR_MIN) || (hour > PSTimeScheme.HOUR_MAX)
        || (min < PSTimeScheme.MIN_MIN) || (min > PSTimeScheme.MIN_MAX)) {
      return -1;
    }
    return PSTimeScheme.getTime(hour, min);
  }


  public static final int getTime(int hour, int min) {
    return hour * 100 + min;
  }


  public Long getComparableTimeLong() {
    return PSTimeScheme.getComparableTimeLong(this.startTime, this.endTime);
  }


  /**
   * Computes start*10000+end, so 08:00-17:30 gives 800*10000+1730 = 8,001,730; sorting these
   * orders by start, then by end.
   */
  public static Long getComparableTimeLong(String startTime, String endTime) {
    return new Long(PSTimeScheme.getTime(startTime) * 10000
                    + PSTimeScheme.getTime(endTime));
  }


  /**
   * Java uses only the low five bits of an int shift count, so day 32 yields the same mask as day
   * 0.
   */
  public static final int getWdayMask(int day) {
    return 1 << day;
  }


  /**
   * Splits the hour*100+minute code back apart, so 930 becomes "09:30" and 2400 becomes "24:00".
   */
  private static final String formatTime(int time) {
    return String.format("%02d:%02d", time / 100, time % 100);
  }


  /**
   * A start may be at most 23:59 and an end at most 24:00.
   */
  private static boolean isValidTime(String time, boolean startTime)
          throws NumberFormatException {
    int t = PSTimeScheme.getTime(time);
    if (t < 0) {
      return false;
    }
    if (t > (startTime ? PSTimeScheme.MAX_START_TIME : PSTimeScheme.MAX_END_TIME)) {
      return false;
    }
    return true;
  }


  /**
   * Compares the window, weekdays and reader string only; unlike compareTo it ignores the instance
   * id, so two separately built schemes can be equal here.
   */
  public boolean isEqual(PSTimeScheme ts) {
    if (this.getComparableTimeLong().equals(ts.getComparableTimeLong())
        && (this.getWdayMask() == ts.getWdayMask())
        && this.getReader().equals(ts.getReader())) {
      return true;
    }
    return false;
  }


  /**
   * The counter is only touched under the lock, so concurrent callers get distinct ids. Once it
   * passes ID_MAX, every call throws, so ID_MAX itself is never handed out.
   */
  private static long getNextTsid() {
    synchronized (PSTimeScheme.tsIdNextSync) {
      long ret = PSTimeScheme.tsIdNext++;
      if (PSTimeScheme.tsIdNext > PSTimeScheme.ID_MAX) {
        throw new RuntimeException("TimeScheme ID overflow");
      }

      return ret;
    }
  }


  /**
   * Returning 1 for null makes null sort before any scheme.
   */
  @Override
  public int compareTo(PSTimeScheme ts) {
    if (ts == null) {
      return 1;
    }
    return this.getComparableTime().compareTo(ts.getComparableTime());
  }


  /**
   * Parses "serial:xx;serial:xx", where xx is a hex mask, adding reader i+1 for each set bit i
   * from the lowest up. The empty catch drops a malformed entry. Since Reader rejects numbers
   * above 2, "A:07" adds A:1 and A:2 and then abandons that entry at bit 2. A null string adds
   * nothing.
   */
  private void addReaders(String reader) {
    if (reader != null) {
      String[] rs = reader.split(Reader.READER_SEP);
      for (String r : rs) {
        try {
          String[] rno = r.split(Reader.READER_NO_SEP);
          if (rno.length != 2) {
            throw new NumberFormatException("reader has invalid format");
          }
          int readerMask = Integer.parseInt(rno[1], PSTimeScheme.READER_RADIX);
          int i = 0;
          while (readerMask != 0) {
            int mask = 1 << i;
            if ((readerMask & mask) != 0) {
              this.addReader(new Reader(rno[0], i + 1));
            }
            readerMask = readerMask & (~mask);
            i++;
          }
        } catch (NumberFormatException e) {
        }
      }
    }
  }
}
