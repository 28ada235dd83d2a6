/*
 * Declares an immutable command value that holds a list of ABoxFormula values, compared
 * structurally as case-class data.
 */
package src.ship

case class QueryCmd(phis: List[ABoxFormula]) extends SHIPEngineGUICommand
