/*
 * Declares an immutable command value that holds a list of strings, passed as the single field pl.
 */
package src.ship

case class ResetProcesses(pl: List[String]) extends SHIPEngineGUICommand
