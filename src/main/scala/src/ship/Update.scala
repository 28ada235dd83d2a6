/*
 * Declares an immutable command value that pairs a list of ABoxFormula values with a list of Const
 * values named deleteIndividuals.
 */
package src.ship

case class Update(phis: List[ABoxFormula], deleteIndividuals: List[Const]) extends SHIPEngineGUICommand
