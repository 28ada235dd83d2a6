/*
 * Tests the route and schedule rules that the wheelchair clients build on, calling them directly.
 * The cases are shortest routes over a small graph and step schedules that keep two routes apart,
 * with and without a conflict map. They also cover turning a list into route facts and back. The
 * graph has two paths from a to d, one through b and c and one through e, and z has no neighbours.
 */
package src.ship.external

import org.junit.{Test => JTest}
import org.junit.Assert._
import src.BAALL.ConflictMap
import src.ship._

/** The rules the wheelchair clients rest on: routes, path coordination, lists as ABoxes. */
class RouteRulesTest {
  val points = List("a", "b", "c", "d", "e", "z")
  val neighbours = List(("a", "b"), ("b", "c"), ("c", "d"), ("a", "e"), ("e", "d")).flatMap(p => List(p, p.swap))

  @JTest def routesAreShortestAndExcludeTheStart() {
    // Through e takes two steps and through b and c three, so the shorter path is chosen, with the
    // start a left out.
    assertEquals(List("e", "d"), RouteComputation.computeRoute("a", "d", points, neighbours))
    assertEquals(Nil, RouteComputation.computeRoute("a", "a", points, neighbours))
    // An unreachable point gets the distance 10000.
    assertEquals(10000, RouteComputation.computeAllRoutes("a", points, neighbours)._1("z"))
    // forbidden only removes targets
    assertEquals("c", RouteComputation.findClosestStopPosition("a", points, neighbours, List("e"), List("e", "c")))
  }

  @JTest def coordinationLetsOneWheelchairWait() {
    def coord(r1: String, r2: String) = PathCoordination.coordinateRoutes(r1.split(","), r2.split(","))
    assertEquals(List((1, 1)), coord("a,b", "c,d"))
    // Disjoint routes finish in one step with both flags 1; shared nodes spread the moves over
    // steps where one side is 0, and a head-on meeting yields no schedule.
    assertEquals(List((0, 1), (0, 1), (1, 0), (1, 0), (1, 0)), coord("a,b,c,d", "e,b,f")) // crossing at b
    assertEquals(List((0, 1), (1, 1), (1, 0)), coord("a,b,c", "b,c,d")) // following
    assertEquals(Nil, coord("a,b,c", "c,b,a")) // head-on
    val old = PathCoordination.getCurrentConflictMap
    // A conflict between b and e, in both directions, makes those nodes clash as if shared;
    // finally restores the old map for other tests.
    PathCoordination.setCurrentConflictMap(new ConflictMap().nodeNodeConflictUpdated("b", "e").nodeNodeConflictUpdated("e", "b"))
    try {
      assertEquals(List((0, 1), (0, 1), (1, 0), (1, 0)), coord("a,b,c", "d,e,f"))
      assertEquals(Nil, coord("a,b", "d,e"))
    } finally PathCoordination.setCurrentConflictMap(old)
    // no schedule for a single wheelchair
    def r(p: String, a: String, b: String) = NamedRole(p).roleAssert(Const(a), Const(b))
    val one = List(ConceptConstant("WheelChair").mkAssertion(Const("W1")), ConceptConstant("Route").mkAssertion(Const("t")),
      r("at", "W1", "a"), r("wheelchair_route", "W1", "t"), r("route_next", "t", "b"))
    assertEquals(None, PathCoordination.computeNewSchedule(Ontology(Nil, Nil, one)))
  }

  @JTest def list2AboxBuildsARouteThatReadsBack() {
    // An empty prefix gives the cells r0, r1 and r2: each holds route_next to an element and
    // route_rest to the next cell, and the last is EmptyRoute.
    val (facts, head) = Scala2Ontology.list2Abox(List("a", "b"), "", "route_rest", "route_next", "EmptyRoute", "Route", Ontology(Nil, Nil, Nil))
    assertEquals("r0", head)
    assertEquals(Set("(r0, a):route_next", "r0:Route", "(r0, r1):route_rest", "(r1, b):route_next", "r1:Route",
      "(r1, r2):route_rest", "r2:EmptyRoute"), facts.map(_.toString).toSet)
    // Following route_next and route_rest from head reads the list back in order.
    assertEquals(List("a", "b"), Ontology2Scala.RoleEntryAsList(Ontology(Nil, Nil, facts), NamedRole("route_next"), NamedRole("route_rest"), head))
  }
}
