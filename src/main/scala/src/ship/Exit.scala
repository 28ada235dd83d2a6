/*
 * Fieldless engine-room command; being a case class, every instance compares equal.
 */
package src.ship

case class Exit ()  extends SHIPEngineRoomCommand
