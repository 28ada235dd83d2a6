/*
 * Gives mixing classes a lazily created java.util.logging adapter for Akka.
 */
package src.ship

import akka.contrib.jul.JavaLoggingAdapter

trait JavaLogging {
  @transient lazy val log: JavaLoggingAdapter = new JavaLoggingAdapter {
    // Names the logger after the runtime class that mixes in this trait.
    def logger = java.util.logging.Logger.getLogger(JavaLogging.this.getClass.getName)
  }
}
