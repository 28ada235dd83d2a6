package src.ship

/**
 * Implementers must supply the adapter; nothing here creates one.
 */
trait JavaLogging {
  def log: JavaLoggingAdapter
}
