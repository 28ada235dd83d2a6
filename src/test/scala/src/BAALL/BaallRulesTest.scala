package src.BAALL

import org.junit.{Test => JTest}
import org.junit.Assert._
import scala.xml.pull.XMLEventReader
import src.math.{Point, Segment}
import src.ship._

/** The rules the BAALL clients rest on. */
class BaallRulesTest {
  @JTest def objectTypesAreGuessedAndValuesParsed() {
    val lk = new Linknx("localhost", 0)
    def obj(id: String, v: String) = lk.parseObject(<object id={ id } value={ v }/>)
    assertEquals(PosObject("rolland2", "pos_1388585"), obj("rolland2", "1388585"))
    assertEquals(PosObject("Eve", "Start"), obj("Eve", "Start"))
    assertEquals(SwitchObject("l", true), obj("l", "on"))
    assertEquals(ValObject("t", 21), obj("t", "21.7"))
    assertEquals(ValObject("t", 1), obj("t", "1,5"))
    assertEquals(ValObject("t", -3), obj("t", "-3"))
    for (v <- List("news", "12abc", "1,2,3", "(x", "")) assertEquals(StringObject("s", v), obj("s", v))
    assertEquals(JSonObject("w", Some(Map("a" -> 1.0))), obj("w", "{\"a\":1}"))
  }

  @JTest def positionsStartingWithADigitCarryAPrefix() {
    assertEquals(List("12", "pos_a", "pos_", "Start"), List("pos_12", "pos_a", "pos_", "Start").map(PosPrefix.strip))
    assertEquals(List("pos_12", "Start", ""), List("12", "Start", "").map(PosPrefix.add))
    assertEquals(List(SetNavigationDestination("pos_12")), RollandObjectDecoder1.fromXML(<SetNavigationDestination label="12"/>))
    assertEquals(<SetNavigationDestination label="12"/>, SetNavigationDestination("pos_12").toXML)
    assertEquals(Nil, RollandObjectDecoder1.fromXML(<LocalizedPose2D x="1" y="2"/>))
  }

  @JTest def xmlIsReadOneElementAtATime() {
    def reader(s: String) = new XMLEventReader(scala.io.Source.fromString(s))
    val r = reader("<read s=\"ok\"><b>t</b><!-- left out --><c/></read>")
    assertEquals(List(<read s="ok"><b>t</b><c/></read>), XmlRead.getXML(XmlRead.getNextEvents("k", r)))
    assertEquals(Nil, XmlRead.getNextEvents("k", r))
    val x = XmlRead.getXML(XmlRead.getNextEvents("k", reader("<v>a &amp; b<c/></v>")))
    assertEquals(("a & b", 1), (x.text, (x \ "c").size))
  }

  @JTest def buttonEventsKeepTheLastTenAndLinkThePrevious() {
    val bs = new BAALLButtons
    (1 to 12).foreach(i => bs.insertButton(BAALLButtonEvent("b", "l", "on", i)))
    assertEquals((12 to 3 by -1).toList, bs.getButtons.map(_.time))
    assertEquals(List(2, 1), bs.obsoleteButtons.map(_.time))
    assertEquals(10, bs.mapping.size)
    val o = Ontology(Nil, Nil, List(ConceptAssertion(Const("d"), ConceptConstant("Door"))))
    def facts(target: String, value: String) =
      BAALLButtonEvent("b", target, value, 5).toOntology(o, Some(BAALLButtonEvent("b", "l", "on", 4))).map(_.toString)
    val light = facts("l", "on")
    assertTrue(light.contains("(buttonevent_5, switchon):button_value") && light.contains("(buttonevent_5, buttonevent_4):previous_buttonevent"))
    assertTrue(light.exists(_.matches("\\(buttonevent_5, \"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d\\d:\\d\\d\"\\):button_time")))
    assertTrue(facts("d", "off").contains("(buttonevent_5, doclose):button_value"))
    assertEquals(List("(buttonevent_5, buttonevent_4):previous_buttonevent"), facts("l", "press"))
  }

  @JTest def conflictsComeFromDistancesLessTheKnownHarmlessOnes() {
    val s = Segment(Point(0, 0), Point(4, 0))
    assertEquals(List(3.0, 2.0, 5.0), List(Point(2, 3), Point(6, 0), Point(-3, 4)).map(s.distanceTo(_)).map(d => math.rint(d * 1e9) / 1e9))
    // an end point, a segment of length 0, and points on the segment's line
    assertEquals(List(0.0, 0.0, 5.0), List(Point(4, 0), Point(0, 0)).map(s.distanceTo(_)) :+ Segment(Point(1, 1), Point(1, 1)).distanceTo(Point(4, 5)))
    val line = Segment(Point(0, 0), Point(3, 6))
    assertEquals(0.0, line.distanceTo(Point(1, 2)), 1e-9)
    assertEquals(math.sqrt(5), line.distanceTo(Point(-1, -2)), 1e-9)
    def node(l: String, x: Int, y: Int, to: String*) = DrivingDestination(l, x.toString, y.toString, to.map(NavigationGraphEdge("both", "normal", _)).toList)
    val g = DrivingDestinations(List(node("a", 0, 0, "b"), node("b", 4000, 0), node("c", 2000, 500), node("d", 4500, 0)))
    val m = g.conflictingNodeEdges(1000)
    assertTrue(m.conflicts("c", "b", "a") && m.conflicts("d", "a", "b") && m.conflicts("b", "d") && m.conflicts("d", "b"))
    assertFalse(m.conflicts("a", "c") || m.conflicts("a", "a", "b") || m.conflicts("x", "a", "b"))
    assertEquals(Some("b"), g.findClosestDrivingDestination(Position("3900", "10", "0")).map(_.label))
    assertEquals(Some("a"), g.findClosestDrivingDestination(Position("?", "10", "0")).map(_.label))
    val harmless = ("pos_1374743209355", "pos_296758459")
    val kept = new ConflictMap().nodeEdgeConflictUpdated("Start", harmless).nodeEdgeConflictUpdated("Start", ("x", "y")).edgeConflictsDeleted
    assertEquals(Set(("x", "y")), kept.getEdgeConflicts("Start"))
  }
}
