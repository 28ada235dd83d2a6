/*
 * Integration tests that start the real engine and send it text commands through SHIPTool.ref.
 * BAALL clients are started with startclient against local stub servers, and the tests wait for
 * broadcast ontologies, log lines or stub values. withClients runs the setup commands and client
 * starts, then the body, and always stops the clients and closes the stubs afterwards. Ports reach
 * the clients through system properties, which SHIPTool.setting reads when startClient runs.
 */
package src.BAALL

import java.io.Closeable
import java.util.logging.{Handler, LogRecord, Logger}
import org.junit.{Test => JTest}
import org.junit.Assert._
import src.ship._
import stubs._

/** The BAALL clients, started as typed, against the stand-ins of stubs/. */
class BaallClientsTest {
  /**
   * Each fact as printed, e.g. "livingLight1:Off" or "(Rolland, Start):at".
   */
  def facts(o: Ontology): Set[String] = o.abox.map(_.toString).toSet
  /**
   * The case matches only an ontology holding every fact in fs, and yields its facts.
   */
  def holds(door: TestDoor, fs: String*): Set[String] = door.expect { case CurrentOntology(o) if fs.forall(facts(o)) => facts(o) }
  def waitFor(what: String)(cond: => Boolean) {
    // Polls every 100 ms and fails the test after 20 seconds.
    val end = System.currentTimeMillis + 20000
    while (!cond) if (System.currentTimeMillis > end) fail("no " + what) else Thread.sleep(100)
  }

  /** runs body with the clients started after a fresh engine took cmds; then stops them and closes the stand-ins */
  def withClients(stands: Closeable*)(cmds: String*)(clients: String*)(body: TestDoor => Unit) {
    // The setup commands come before the startclient commands, so the clients start on the state
    // those commands built.
    val door = new TestDoor().fresh(cmds ++ clients.map("startclient " + _): _*)
    try body(door) finally {
      // Each client is stopped and its stop log awaited, then the stubs are closed, even when the
      // body failed.
      clients.foreach { c => SHIPTool.ref ! "stopclient " + c; door.log("Client " + c + " stopped") }
      stands.foreach(_.close())
    }
  }

  @JTest def visualizerMirrorsTheHouse() {
    // Port 0 lets the system pick a free port. The property must be set before the client starts,
    // because startClient reads it then.
    val lk = LinknxStub.start(0)
    System.setProperty("Visualizer.port", lk.port.toString)
    lk.set("bedroomDimmer", "127")
    val types = "update livingLight1:Light, frontDoor:Door, bedroomDimmer:DimLight, Start:Position, pos_1330609656755:Position"
    withClients(lk)(types)("Visualizer") { door =>
      holds(door, "livingLight1:Off", "frontDoor:Closed", "bedroomDimmer:DimHalf", "(Rolland, Start):at",
        "(Rolland2, pos_1330609656755):at", "(tvChannel, news):hasStringValue")
      // a press becomes an event, the next one is linked to it
      def event(value: String) = door.expect { case CurrentOntology(o) if facts(o).exists(_.endsWith(s", $value):button_value")) =>
        (facts(o), facts(o).find(_.endsWith(s", $value):button_value")).get.drop(1).takeWhile(_ != ',')) }
      // event takes the event name from the matched button_value fact: "(buttonevent_5,
      // switchon):button_value" gives buttonevent_5 after dropping "(" and cutting at the comma.
      lk.press("b1", "livingLight1", "on")
      val (_, e1) = event("switchon")
      lk.press("b1", "frontDoor", "off")
      val (fs, e2) = event("doclose")
      // The second event must point back to the first through previous_buttonevent.
      assertTrue(Set(s"$e1:ButtonEvent", s"($e1, button_b1):from_button", s"($e1, livingLight1):button_target",
        s"($e2, frontDoor):button_target", s"($e2, $e1):previous_buttonevent").subsetOf(fs))
      SHIPTool.ref ! "update livingLight1:On"
      // An update in the engine must reach the stub as a write.
      waitFor("light on")(lk.value("livingLight1") == Some("on"))
      // after a reset the state is not sent again, after stop it is
      door.fresh()
      Thread.sleep(2000)
      SHIPTool.ref ! "query x:Thing"
      assertEquals("Query x:Thing: no substitutions", door.log("Query"))
      SHIPTool.ref ! "stop"
      door.expect { case Stop() => }
      Thread.sleep(300) // the poller takes the stop before the next state
      // Reset after the stop; the state must come back, which the tvChannel fact shows.
      SHIPTool.ref ! "reset"
      holds(door, "(tvChannel, news):hasStringValue")
    }
  }

  @JTest def yamamotoGetsTheRouteGraphPositionsAndSync() {
    val yam = LinknxStub.start(0)
    val rol = RollandStub.start(0)
    System.setProperty("Yamamoto.port", yam.port.toString)
    System.setProperty("Rolland.port", rol.port.toString)
    withClients(yam, rol)("update (Rolland, Paul):wheelchair_carries, Paul:Person")("Yamamoto", "Rolland") { door =>
      // The stub's route graph must hold as many DrivingDestination nodes as RouteGraph.xml.
      waitFor("route graph")(yam.routeGraph.exists(g => (g \ "DrivingDestination").size == (RouteGraph.xml \ "DrivingDestination").size))
      val at = Some(("1000.000", "1000.000", "0.000"))
      // Rolland and Paul, whom it carries, must both be reported at the same position.
      waitFor("positions")(yam.position2D("Rolland") == at && yam.position2D("Paul") == at)
      // Each baallsync setting must show up as the stub's synchronize value.
      for (s <- List("on", "off")) {
        SHIPTool.ref ! "baallsync " + s
        waitFor("sync " + s)(yam.value("synchronize") == Some(s))
      }
    }
  }

  @JTest def rollandDrivesToItsNextPosition() {
    val rol = RollandStub.start(0, "Start", 5000, 100)
    System.setProperty("Rolland.port", rol.port.toString)
    withClients(rol)()("Rolland") { door =>
      holds(door, "(Rolland, Start):at")
      // Announcing the next position must end with Rolland at it, and with the stub's robot at the
      // coordinates checked below.
      SHIPTool.ref ! "update (Rolland, pos_1388585):wcnextposition, (pos_1388585, Rolland):position_status"
      holds(door, "(Rolland, pos_1388585):at")
      assertEquals((3000.0, 1200.0), (rol.x, rol.y))
    }
  }

  @JTest def lightsFollowTheMode() {
    val light = LightStub.start(LightStub.configuredPort)
    withClients(light)()("Light") { door =>
      SHIPTool.ref ! "update time:Night"
      // Each mode is checked through the last colour triple the stub got for a light.
      waitFor("night")(light.last("baallight") == Some((80, 40, 0)) && light.last("locallight") == Some((80, 40, 0)))
      // delete(time) removes the individual time, so night mode ends as the emergency starts.
      SHIPTool.ref ! "update situation:Emergency, delete(time)"
      waitFor("emergency")(light.last("schrank#1") == Some((255, 0, 0)))
      SHIPTool.ref ! "update delete(situation)"
      waitFor("normal")(light.last("baallight") == Some((255, 255, 255)))
    }
  }

  @JTest def linknxClosesABrokenConnectionAndKeepsItsWrites() {
    val lk = LinknxStub.start(0)
    try {
      val l = new Linknx("localhost", lk.port)
      l.connect()
      val first = l.skt.skt.get
      // Disconnecting must close the socket it held.
      l.disconnect("test ", new java.io.IOException("read failed"))
      assertTrue(first.isClosed)
      // a write that fails is kept, and the next call reconnects and sends it
      l.writeObject("livingLight1", "on")
      l.connect()
      // With output shut down, the next send fails: the socket is dropped and the write stays
      // queued.
      l.skt.skt.get.shutdownOutput()
      l.sendWriteQueue()
      assertEquals((None, 1), (l.skt.skt, l.writeQueue.size))
      // This call reconnects and delivers the kept write.
      l.sendWriteQueue()
      assertEquals(Some("on"), lk.value("livingLight1"))
      // with the server gone, readConfig returns
      val gone = new java.net.ServerSocket(0); val port = gone.getLocalPort; gone.close()
      new Linknx("localhost", port).readConfig()
    } finally lk.close()
  }

  @JTest def emergencyButtonHasNoPortHere() {
    val said = new java.util.concurrent.LinkedBlockingQueue[String]
    // Collects every message logged through the root logger; it is removed again in finally.
    val h = new Handler { def publish(r: LogRecord) { said.put(r.getMessage) }; def flush() {}; def close() {} }
    Logger.getLogger("").addHandler(h)
    // No stubs and no commands: only the client's log message is awaited.
    try withClients()()("EmergencyButton") { _ =>
      waitFor("no port message")(Option(said.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS)).exists(_.startsWith("No such port for Emergency Button")))
    } finally Logger.getLogger("").removeHandler(h)
  }
}
