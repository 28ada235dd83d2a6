/*
 * Fieldless GUI command whose case-class instances all compare equal to each other.
 */
package src.ship

case class Stop() extends SHIPEngineGUICommand
