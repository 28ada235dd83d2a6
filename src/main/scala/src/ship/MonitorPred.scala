/*
 * Declares an immutable command value that holds a name and a list of Const parameters.
 */
package src.ship

case class MonitorPred(name: String, pars: List[Const]) extends SHIPEngineGUICommand
