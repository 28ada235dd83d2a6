/*
 * An Akka logger actor that forwards Akka log events to java.util.logging, choosing a Level by
 * event type and building a LogRecord for a logger named after the event's log source; only Error
 * events attach a throwable.
 */
package src.ship

import akka.actor.Actor
import akka.event.Logging._
import java.util.logging.LogRecord
import java.util.logging.Level
import java.util.logging.Logger

class JavaLogger extends Actor {
  def receive = {
    case event @ akka.event.Logging.Error(cause, _, _, _) => log(Level.SEVERE, cause, event)
    case event: Warning => log(Level.WARNING, null, event)
    case event: Info => log(Level.INFO, null, event)
    case event: Debug => log(Level.CONFIG, null, event)
    // Replying LoggerInitialized lets Akka's event bus finish registering this actor as a logger.
    case InitializeLogger(_) => sender ! LoggerInitialized
  }

  def log(level: Level, cause: Throwable, event: LogEvent) {
    val logger = Logger.getLogger(event.logSource)
    val record = new LogRecord(level, String.valueOf(event.message))
    record.setLoggerName(logger.getName)
    record.setThrown(cause)
    record.setThreadID(event.thread.getId.toInt)
    record.setSourceClassName(event.logClass.getName)
    record.setSourceMethodName(null) // the event carries no method name
    logger.log(record)
  }
}
