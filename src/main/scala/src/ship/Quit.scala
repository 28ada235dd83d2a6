/*
 * Quit command from GUI to engine, carrying a DLProgram value.
 */
package src.ship

case class Quit(p: DLProgram) extends SHIPEngineGUICommand
