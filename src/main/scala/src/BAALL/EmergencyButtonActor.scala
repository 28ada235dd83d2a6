/*
 * Watches a serial port's carrier-detect line and sends each change to SHIPTool as a "situation"
 * assertion. On start, the actor picks a port from the OS name, opens it if nobody owns it, and
 * registers a listener for carrier-detect events.
 */
package src.BAALL

import gnu.io.{SerialPort, SerialPortEvent, SerialPortEventListener, CommPortIdentifier}
import akka.actor._
import akka.actor.ActorDSL._
import src.ship._

class EmergencyButtonActor extends ActWithStash with ActorLogging {
  
  class SerialReader(s:SerialPort) extends SerialPortEventListener {
    override def serialEvent(arg0: SerialPortEvent) {
      // Carrier detect high maps to Normal and low maps to Emergency.
      val sit = if (s.isCD) "Normal" else "Emergency"
      log.info(sit)
      SHIPTool.ref ! Update(List(ConceptAssertion(Const("situation"),ConceptConstant(sit))),List())
    }
  }

  override
  def receive = {
    // Every message is discarded.
    case _ => 
  }

  override
  def preStart {

    val port =
      // Any OS name that matches neither prefix falls through to the Linux device.
      if (System.getProperty("os.name").startsWith("Windows")) "COM5"
      else if (System.getProperty("os.name").startsWith("Mac OS X")) "/dev/tty.usbserial"
      else /* Linux */ "/dev/ttyUSB0"

    log.info(s"trying to start emergency button actor at $port")

    try {
      val portIdentifier = CommPortIdentifier.getPortIdentifier(port)
      if (portIdentifier.isCurrentlyOwned) {
            log.error("Port is currently in use:"+port)
          } else {
 
            // Waits up to 2000 ms to acquire the port.
            val commPort = portIdentifier.open(this.getClass.getName,2000);
         
            if (commPort.isInstanceOf[SerialPort]) {
              val serialPort = commPort.asInstanceOf[SerialPort]
          
              // A low line at start only logs a warning and sends no update.
              if (!serialPort.isCD) log.warning("Release Emergency Button!")
              serialPort.addEventListener(new SerialReader(serialPort))
              // Without this call the listener receives no carrier-detect events.
              serialPort.notifyOnCarrierDetect(true)
          
            } else {
              log.error("Only serial ports are handled by this example:"+port)
            }
          }
    } catch {
      case _:gnu.io.NoSuchPortException => log.warning("No such port for Emergency Button: "+port)
      // A missing native RXTX library surfaces as a LinkageError.
      case _:java.lang.LinkageError => log.warning("No such port for Emergency Button: "+port+" (no RXTX library)")
      case ex => log.error(ex,"unexpected exception")
    }
  }

}
