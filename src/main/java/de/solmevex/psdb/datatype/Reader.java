/*
 * Identifies one reader by its controller serial and a number from 1 to 2, and serves as a node in
 * the reader tree. Its "serial:number" text is its identity key for equals, hashCode and
 * compareTo, and PSTimeScheme uses it as its map key; it is also the format the parsing
 * constructor accepts. The tree label shows only the number and an optional annotation.
 */
package de.solmevex.psdb.datatype;

import de.solmevex.pssetup.IntusPSSetup;

public class Reader
        extends ReaderTreeNode implements Comparable<Reader> {

  private static final long serialVersionUID = 6931879069239116183L;
  public static final String READER_NO_SEP = ":";
  public static final String READER_SEP = ";";
  private static final int MAX_READER_NO = 2;
  private final String serial;
  private final int readerNo;
  private String annotation = null;


  /**
   * Parses "serial:n" with n in decimal; anything other than exactly one colon, a non-numeric n,
   * or an n outside 1 to 2 throws.
   */
  public Reader(String reader) throws NumberFormatException {
    String[] rs = reader.split(":");
    if (rs.length != 2) {
      throw new NumberFormatException("reader has invalid format");
    }
    this.serial = rs[0];
    int readerno = Integer.parseInt(rs[1]);
    if ((readerno < 1) || (readerno > Reader.MAX_READER_NO)) {
      throw new NumberFormatException("reader has invalid format");
    }
    this.readerNo = readerno;
  }


  public Reader(String serial, int reader) throws NumberFormatException {
    this.serial = serial;
    if ((reader < 1) || (reader > Reader.MAX_READER_NO)) {
      throw new NumberFormatException("reader has invalid format");
    }
    this.readerNo = reader;
  }


  public void setAnnotation(String annotation) {
    this.annotation = annotation;
  }


  public String getSerial() {
    return this.serial;
  }


  public String getReaderNo() {
    return Integer.toString(this.readerNo);
  }


  /**
   * An empty annotation is reported as null.
   */
  public String getAnnotation() {
    if ((this.annotation != null) && !this.annotation.isEmpty()) {
      return this.annotation;
    }
    return null;
  }


  public String getReader() {
    return this.getComparableName();
  }


  /**
   * Parses the number as decimal without the 1 to 2 range check that the constructors make.
   */
  public static String getReader(String serial, String reader) throws NumberFormatException {
    int readerno = Integer.parseInt(reader);
    return Reader.getComparableName(serial, readerno);
  }


  @Override
  public String getTreeName() {
    return this.getGuiName(this.annotation);
  }


  public String getToolTipText() {
    return null;
  }


  @Override
  public String toString() {
    return this.getGuiName(null);
  }


  /**
   * Builds the label from the text manager's string for key "text.psreader", then "#" and the
   * number, then ": annotation" when a non-empty annotation is passed.
   */
  private String getGuiName(String annotation) {
    return IntusPSSetup.getTextManager().getString("text.psreader") + " #"
           + this.getReaderNo() + ((annotation != null) && !annotation.isEmpty() ? (": " + annotation)
                                   : "");
  }


  /**
   * Matches on serial and number only; the annotation plays no part, which keeps this consistent
   * with hashCode over the same name.
   */
  @Override
  public boolean equals(Object o) {
    if ((o == null) || !(o instanceof Reader)) {
      return false;
    }
    Reader r = (Reader) o;
    if (!this.serial.equals(r.serial)) {
      return false;
    }
    if (this.readerNo != r.readerNo) {
      return false;
    }
    return true;
  }


  @Override
  public int hashCode() {
    return this.getComparableName().hashCode();
  }


  public String getComparableName() {
    return Reader.getComparableName(this.getSerial(), this.readerNo);
  }


  private static String getComparableName(String serial, int reader) {
    return (serial + Reader.READER_NO_SEP + Integer.toString(reader));
  }


  @Override
  public int compareTo(Reader r) {
    if (r == null) {
      return 1;
    }
    return this.getComparableName().compareTo(r.getComparableName());
  }
}
