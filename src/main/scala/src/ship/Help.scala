/*
 * Fieldless GUI command; being a case class, every instance compares equal.
 */
package src.ship

case class Help() extends SHIPEngineGUICommand
