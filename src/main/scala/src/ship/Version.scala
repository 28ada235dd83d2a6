package src.ship

/** Objekte dieser Klasse repräsentieren Versionsinformationen
 *  für SHIP und die SHIPEngine.
 */
case class Version(major: Int, minor: Int) {
  /**
   * Version(1, 10) prints as "1.10", not as a decimal number.
   */
  override def toString = major + "." + minor
}
