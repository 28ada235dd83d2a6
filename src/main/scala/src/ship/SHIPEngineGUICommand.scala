package src.ship

/**
 * Interface between GUI and SHIPEngine
 */
abstract class SHIPEngineGUICommand()
