/*
 * Starts the external clients through typed startclient and stopclient commands and checks what
 * they do to the live ontology. The BAALLApp test calls its HTTP endpoints on a free port set as a
 * system property. The WCPlanner test posts plan requests and waits for the ontology to hold the
 * computed route. Another test runs exec actions that call RouteComputation and PathCoordination
 * methods, then queries the resulting ABox. Retries through eventually cover the time a server or
 * client needs before it answers.
 */
package src.ship.external

import java.net.{ServerSocket, URL, URLEncoder}
import org.junit.{Test => JTest}
import org.junit.Assert._
import src.ship._

/** startclient / stopclient / stopclients as typed, and what the clients do to the live ontology. */
class ClientsTest {
  /** retries f (an HTTP call, an assertion) until it passes or 20 s are over */
  def eventually[T](f: => T): T = {
    // Any Throwable, assertion failures included, is retried every 200 ms, and after the deadline
    // the last one is rethrown.
    val end = System.currentTimeMillis + 20000
    while (true) try return f catch {
      case e: Throwable => if (System.currentTimeMillis > end) throw e else Thread.sleep(200)
    }
    // The loop ends only by return or throw; this line gives the method its result type.
    throw new IllegalStateException
  }

  /** a free port for BAALLApp (the setting overridden as a system property) */
  def freePort(): Int = {
    // Binding port 0 lets the system choose a free port, which is released again for the app to
    // bind.
    val s = new ServerSocket(0); val port = s.getLocalPort; s.close()
    // Both callers set this before starting BAALLApp.
    System.setProperty("BAALLApp.port", port.toString)
    port
  }

  def facts(o: Ontology): Set[String] = o.abox.map(_.toString).toSet

  @JTest def baallAppServesTheLiveOntology() {
    val port = freePort()
    def get(path: String) = scala.io.Source.fromInputStream(new URL(s"http://localhost:$port/SHIPRest/$path").openStream, "UTF-8").mkString
    def enc(s: String) = URLEncoder.encode(s, "UTF-8")
    val door = new TestDoor().fresh("startclient BAALLApp")
    door.log("Client BAALLApp started")
    // The first update is retried until the server answers; after it, Paul is the only Person.
    eventually(get("update?abox=" + enc("Paul:Person, (Paul, kitchen):at, (Rolland, hall):at")))
    // ?x marks the query variable, and the result is a JSON array of bindings.
    eventually(assertEquals("[{\"x\":\"Paul\"}]", get("query?pattern=" + enc("?x:Person"))))
    // With callback=f the same JSON comes wrapped as f(...).
    assertEquals("f([{\"y\":\"kitchen\"}])", get("query?callback=f&pattern=" + enc("(Paul, ?y):at")))
    // cmd takes a declaration as typed text; the run below needs Move, hence the wait for
    // DeclarationAdded.
    get("cmd?arg=" + enc("action Move(p, a, b) = { pre: (p, a):at effect: (p, a):~at, (p, b):at }"))
    door.expect { case DeclarationAdded("Move") => }
    get("run?prog=" + enc("Move(Paul, kitchen, bath)"))
    // infos reports each person's location inside showInfos(...), and Paul reaches bath once Move
    // has run.
    eventually(assertTrue(get("infos").matches("showInfos\\(\\{.*\"Paul\":\"bath\".*\\}\\)")))
    assertTrue(get("infos?callback=g").contains("\"Rolland\":\"hall\""))
    assertTrue(get("ontology").contains("<NamedIndividual abbreviatedIRI=\":bath\"/>"))
    // getdiff returns the facts added and deleted since the previous call, so the second call is
    // empty.
    assertTrue(get("getdiff").matches("\\{\"deleted\":\\[\\],\"added\":\\[.*\"\\(Paul, bath\\):at\".*\\]\\}"))
    assertEquals("{\"deleted\":[],\"added\":[]}", get("getdiff"))
    // A malformed pattern gives an empty answer, and a malformed program leaves the ontology as it
    // was, as infos still shows bath.
    assertEquals("[]", get("query?pattern=" + enc("(((")))
    get("run?prog=" + enc("((("))
    assertTrue(get("infos").contains("bath"))
    SHIPTool.ref ! "stopclient BAALLApp"
    door.log("Client BAALLApp stopped")
    // Binding the port succeeds only once the app has released it.
    eventually(new ServerSocket(port).close()) // the port is free
  }

  @JTest def wcPlannerReplacesTheRouteAndSkipsARepeat() {
    // Positions a, b and c lie on a line, linked as neighbours both ways; q1 asks for P1 to go
    // from a to c.
    val graph = "a:Position, b:Position, c:Position, (a, b):neighbour, (b, a):neighbour, (b, c):neighbour, (c, b):neighbour, "
    val door = new TestDoor().fresh("startclient WCPlanner", "update " + graph +
      "P1:WheelChair, (P1, e1):wheelchair_route, e1:EmptyRoute, P2:WheelChair, (P2, e2):wheelchair_route, e2:EmptyRoute, " +
      "q1:PlanRequest, (q1, P1):planrequest_wheelchair, (q1, a):planrequest_source, (q1, c):planrequest_target")
    // The request is taken as served once q1:PlanRequest is gone from the ABox.
    val o = door.expect { case CurrentOntology(o) if !facts(o).contains("q1:PlanRequest") && o.abox.nonEmpty => facts(o) }
    assertTrue(Set("(P1, r0):wheelchair_route", "r0:Route", "(r0, b):route_next", "(r0, r1):route_rest", "(r1, c):route_next",
      "(r1, r2):route_rest", "r2:EmptyRoute").subsetOf(o))
    // The planned route r0 replaces P1's old route e1.
    assertFalse(o.contains("(P1, e1):wheelchair_route"))
    // the same request again is skipped, while a new one in the same state is served
    SHIPTool.ref ! "update q2:PlanRequest, (q2, P1):planrequest_wheelchair, (q2, a):planrequest_source, (q2, c):planrequest_target, " +
      "q3:PlanRequest, (q3, P2):planrequest_wheelchair, (q3, c):planrequest_source, (q3, b):planrequest_target"
    // q2 repeats q1 for P1, which already has that route, and q3 is new for P2; the awaited state
    // has P2's route replaced while q2 and P1's route r0 stay.
    val o2 = door.expect { case CurrentOntology(o) if facts(o).contains("P2:WheelChair") && !facts(o).contains("(P2, e2):wheelchair_route") => facts(o) }
    assertTrue(o2.contains("q2:PlanRequest") && o2.contains("(P1, r0):wheelchair_route"))
    SHIPTool.ref ! "stopclient WCPlanner"
    door.log("Client WCPlanner stopped")
  }

  @JTest def execActionsChangeTheAbox() {
    val door = new TestDoor().fresh(
      "action Assign(g) = { exec: src.ship.external.RouteComputation.assignClosestWC(g) }",
      "action Park(w, p) = { pre: (w, p):at exec: src.ship.external.RouteComputation.sendWCToClosestNonBlockingPosition(w, p) }",
      "action Print(g) = { exec: src.ship.external.RouteComputation.print(g) }",
      "action Schedule() = { exec: src.ship.external.PathCoordination.computeNewSchedule() }",
      "update a:Position, b:Position, c:Position, d:Position, (a, b):neighbour, (b, a):neighbour, (b, c):neighbour, (c, b):neighbour, " +
        "(c, d):neighbour, (d, c):neighbour, d:PositionIsBlocking, (g1, Paul):goal_subject, (Paul, kitchen):at, (kitchen, a):pickup_position, " +
        "m1:WCPickup, W1:WheelChair, W1:WCAvailable, (W1, d):at, W2:WheelChair, W2:WCAvailable, (W2, c):at, " +
        "(W1, t1):wheelchair_route, t1:Route, (t1, c):route_next, (t1, u1):route_rest, u1:EmptyRoute, " +
        "(W2, t2):wheelchair_route, t2:Route, (t2, b):route_next, (t2, u2):route_rest, u2:EmptyRoute",
      "run (Assign(g1); Print(g1); Park(W1, d); Schedule())")
    // computeNewSchedule comes last, so a WCSchedule individual marks the end of the run.
    val o = door.expect { case CurrentOntology(o) if o.abox.exists(_.toString.endsWith(":WCSchedule")) => o }
    def holds(q: String) = o.query(q).nonEmpty
    // W2 at c is nearer Paul's pickup position a than W1 at d, so it gets g1 and a plan request
    // from c to a.
    assertTrue(holds("(:W2, :m1):wheelchair_mode, (:g1, :W2):goal_wheelchair, (r, :c):planrequest_source, (r, :a):planrequest_target, (r, :W2):planrequest_wheelchair"))
    // Park sends W1 from the blocking position d to c, through a new goal and plan request.
    assertTrue(holds("(g, :W1):goal_wheelchair, (g, :c):goal_target, (r, :d):planrequest_source, (r, :c):planrequest_target, (r, :W1):planrequest_wheelchair"))
    // two steps (W2 must leave c before W1 drives into it), one wheelchair waiting in each
    def wcdir(s: Substitution, i: Int) = s(Var("w" + i)).name + " " + s(Var("x" + i)).name
    assertEquals(Set(Set("W1 stop", "W2 go"), Set("W1 go", "W2 stop")), o.query("(ds, d1):next_wcdirective, (ds, r):rest_wcdirectives, " +
      "(r, d2):next_wcdirective, d1:WCDirective, (d1, w1):wcdirective_wc, (d1, x1):wcdirective_directive, (d2, w2):wcdirective_wc, (d2, x2):wcdirective_directive")
      .map(s => Set(wcdir(s, 1), wcdir(s, 2))).toSet)
  }

  @JTest def stopClientsStopsEveryClientAndUnknownNamesAreReported() {
    val port = freePort()
    // Nobody is no known client, so startclient and stopclient each log a message about it.
    val door = new TestDoor().fresh("startclient WCPlanner", "startclient BAALLApp", "startclient Nobody", "stopclient Nobody")
    door.log("Unknown client Nobody")
    door.log("No client Nobody is running")
    SHIPTool.ref ! "stopclients"
    def stopped = door.expect { case Log(s) if s.endsWith(" stopped") => s }
    // The two stop logs can come in either order, so they are compared as a set.
    assertEquals(Set("Client WCPlanner stopped", "Client BAALLApp stopped"), Set(stopped, stopped))
    eventually(new ServerSocket(port).close())
    // After stopclients, WCPlanner is reported as not running.
    SHIPTool.ref ! "stopclient WCPlanner"
    door.log("No client WCPlanner is running")
  }
}
