/*
 * Show command from GUI to engine, carrying a single string.
 */
package src.ship

case class Show(s: String) extends SHIPEngineGUICommand
