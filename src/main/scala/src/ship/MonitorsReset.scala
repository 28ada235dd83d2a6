package src.ship

/** All monitors were removed. */
case class MonitorsReset()
