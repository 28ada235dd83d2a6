/*
 * Declares an immutable command value that pairs an FOLTL formula over Concept and ABoxFormula
 * with a description string.
 */
package src.ship

case class Monitor(phi: FOLTL[Concept, ABoxFormula], desc: String) extends SHIPEngineGUICommand
