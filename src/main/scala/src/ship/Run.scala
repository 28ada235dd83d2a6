/*
 * Run command from GUI to engine, carrying a DLProgram value.
 */
package src.ship

case class Run(p: DLProgram) extends SHIPEngineGUICommand
