package src.ship

/** Commands that concern the Engine Room program itself. */
abstract class SHIPEngineRoomCommand()
