// Stand-in for a Rolland wheelchair, the device that src.BAALL.RollandClient talks to: TCP,
// <URC>...</URC> messages each ended by the byte 0x04 (an empty message is the client's keep-alive).
// Every period it sends <URC><LocalizedPose2D x y rotation/><TargetReachedState trs="TRUE|FALSE"/></URC>
// (x, y in the millimetres of RouteGraph.xml, rotation in radians). On
// <URC><SetNavigationDestination label="L"/></URC> it reports trs="FALSE" at once, drives in a
// straight line to node L of RouteGraph.xml (classpath) and reports trs="TRUE" when there.
// Run: mvn exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.RollandStub [-Dexec.args="Rolland2|PORT [START-NODE]"]
package stubs

import java.io.{Closeable, OutputStream}
import java.net.{InetAddress, ServerSocket}
import java.util.Locale
import scala.xml.XML

object RollandStub {
  lazy val routeGraph = XML.load(getClass.getClassLoader.getResource("RouteGraph.xml"))

  def node(label: String): Option[(Double, Double)] =
    (routeGraph \ "DrivingDestination").find(d => (d \ "@label").text == label)
      .map(d => ((d \ "@x").text.toDouble, (d \ "@y").text.toDouble))

  class Server(requestedPort: Int, startNode: String, speed: Double, periodMs: Int) extends Closeable {
    private val (x0, y0) = node(startNode).getOrElse(sys.error("no node " + startNode + " in RouteGraph.xml"))
    @volatile var x: Double = x0
    @volatile var y: Double = y0
    @volatile var rotation: Double = 0.0
    @volatile var target: Option[String] = None
    @volatile var reached: Boolean = true
    private var outs = List[OutputStream]()

    private val server = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress)
    val port: Int = server.getLocalPort

    private def fmt(d: Double) = String.format(Locale.ROOT, "%.3f", Double.box(d))

    /** Sends the pose and target state to every connected client. */
    private def report(): Unit = synchronized {
      val msg = <URC><LocalizedPose2D x={ fmt(x) } y={ fmt(y) } rotation={ fmt(rotation) }/><TargetReachedState trs={ if (reached) "TRUE" else "FALSE" }/></URC>
      outs = outs.filter(o => try { StubIO.write(o, msg.toString); true } catch { case _: java.io.IOException => false })
    }

    /** One period of driving towards the target. */
    private def step(): Unit = synchronized {
      for (t <- target; (tx, ty) <- node(t)) {
        val d = math.hypot(tx - x, ty - y)
        val s = speed * periodMs / 1000.0
        if (d > 0) rotation = math.atan2(ty - y, tx - x)
        if (d <= s) { x = tx; y = ty; target = None; reached = true; println("rolland " + port + " reached " + t) }
        else { x += (tx - x) * s / d; y += (ty - y) * s / d }
      }
      report()
    }

    def drive(label: String): Unit = synchronized {
      if (node(label).isEmpty) println("rolland " + port + ": no node " + label + " in RouteGraph.xml")
      else { target = Some(label); reached = false; report() }
    }

    StubIO.daemon("rolland-" + port) {
      while (!server.isClosed) try {
        val s = server.accept()
        synchronized(outs ::= s.getOutputStream)
        StubIO.daemon("rolland-client") {
          try {
            val in = new java.io.BufferedInputStream(s.getInputStream)
            var msg = StubIO.read(in)
            while (msg.isDefined) {
              if (msg.get.trim.nonEmpty) {
                println("rolland " + port + " got: " + msg.get)
                try XML.loadString(msg.get) \ "SetNavigationDestination" foreach (d => drive((d \ "@label").text))
                catch { case e: org.xml.sax.SAXException => println("rolland: bad XML: " + e.getMessage) }
              }
              msg = StubIO.read(in)
            }
          } catch { case e: Exception => println("rolland " + port + ": " + e) } finally s.close()
        }
      } catch { case _: java.io.IOException => }
    }

    StubIO.daemon("rolland-drive-" + port) {
      while (!server.isClosed) { Thread.sleep(periodMs); step() }
    }

    def close(): Unit = {
      server.close()
      synchronized(outs).foreach(_.close())
    }
  }

  /** speed in millimetres per second; a pose every periodMs milliseconds. */
  def start(port: Int, startNode: String = "Start", speed: Double = 1000.0, periodMs: Int = 200): Server =
    new Server(port, startNode, speed, periodMs)

  def main(args: Array[String]): Unit = {
    val srv = start(StubIO.portArg(args.headOption.getOrElse("Rolland")), args.lift(1).getOrElse("Start"))
    println("Rolland stand-in on localhost:" + srv.port + " at " + srv.x + "," + srv.y)
    Thread.currentThread.join()
  }
}
