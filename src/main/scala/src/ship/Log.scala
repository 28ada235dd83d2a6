package src.ship

/** A line of text for the log. */
case class Log(s: String)
