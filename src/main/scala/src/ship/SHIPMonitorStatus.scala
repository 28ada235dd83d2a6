/*
 * Bundles a monitored formula with its description and evaluation states, and renders them as
 * text.
 */
package src.ship

/** Data object for SHMonitorStatusInfos
 *
 */
case class SHIPMonitorStatus(phi: FOLTL[Concept, ABoxFormula],
                             desc: String,
                             lastvalid: FOLTL[Concept, ABoxFormula],
                             currentstate: FOLTL[Concept, ABoxFormula],
                             currentstatevalue: FOLTL[Concept, ABoxFormula],
                             futurestate: FOLTL[Concept, ABoxFormula],
                             futurestatevalue: FOLTL[Concept, ABoxFormula]) {

  /**
   * Only a formula that is exactly Not(True) prints its lastvalid and current state; futurestate
   * and desc are never printed.
   */
  override def toString = phi match {
    case Not(True) => s"$phi\nlastvalid = $lastvalid\n" +
      s"currentstate $currentstate = $currentstatevalue"
    // Every other formula prints as phi alone.
    case _ => phi.toString
  }
}
