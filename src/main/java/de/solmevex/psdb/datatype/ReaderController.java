/*
 * Tree node for a reader controller, identified only by the serial taken from one of its readers.
 * Equality and hashing therefore ignore the annotation, and any reader of that controller produces
 * an equal node.
 */
package de.solmevex.psdb.datatype;

import de.solmevex.pssetup.IntusPSSetup;

public class ReaderController
        extends ReaderTreeNode {

  private static final long serialVersionUID = 1828415364914958164L;
  private final String serial;
  private final String annotation;


  public ReaderController(Reader reader, String annotation) {
    this.serial = reader.getSerial();
    this.annotation = annotation;
  }


  public String getSerial() {
    return this.serial;
  }


  public String getAnnotation() {
    if ((this.annotation != null) && !this.annotation.isEmpty()) {
      return this.annotation;
    }
    return null;
  }


  /**
   * Gives a tooltip only when the tree shows the annotation instead of the serial, so the label
   * with the serial can still be seen on hover.
   */
  public String getToolTipText() {
    if ((this.annotation != null) && !this.annotation.isEmpty()) {
      return this.toString();
    }
    return null;
  }


  /**
   * Shows the annotation alone if one is set, otherwise the label plus the serial.
   */
  @Override
  public String getTreeName() {
    if ((this.annotation != null) && !this.annotation.isEmpty()) {
      return this.annotation;
    }
    return this.toString();
  }


  @Override
  public String toString() {
    return this.getGuiName(null);
  }


  /**
   * Its only caller, toString, passes null, so no annotation suffix is added.
   */
  private String getGuiName(String annotation) {
    return IntusPSSetup.getTextManager().getString("text.pscontroller") + " "
           + this.getSerial() + ((annotation != null) && !annotation.isEmpty() ? (": " + annotation)
                                 : "");
  }


  @Override
  public boolean equals(Object o) {
    if ((o == null) || !(o instanceof ReaderController)) {
      return false;
    }
    ReaderController c = (ReaderController) o;
    return this.serial.equals(c.serial);
  }


  @Override
  public int hashCode() {
    return this.serial.hashCode();
  }
}
