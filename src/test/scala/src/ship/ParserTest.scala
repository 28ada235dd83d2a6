/*
 * Checks the SHIPToolParser grammars on their own, without the engine. The cases cover ontology
 * text with a save-and-reparse round trip, the nesting of program operators, and action, function,
 * predicate and indirect-effect declarations. They also cover FOLTL monitor formulas and the
 * failure positions of malformed input. The helpers parse a whole string and call get, so an
 * unexpected parse failure throws right there.
 */
package src.ship

import org.junit.{Test => JTest}
import org.junit.Assert._
import java.io.File

class ParserTest {
  object P extends SHIPToolParser

  def prog(s: String): DLProgram = P.parseAll(P.dlprog, s).get
  def decls(s: String): Map[String, DLDeclaration] = P.parseAll(P.dldecl, s).get
  def a(s: String): ABoxFormula = P.parseABox(s)

  @JTest def ontologyRoundTrip() {
    // The lines after the comment line have no %ABOX header, yet they land in the ABox, as the
    // assertions below show.
    val text = "%TBOX\nPerson < Agent\nDisjoint(Room, Person)\n%RBOX\nlikes:Person * Person\nFunc(isIn)\nlikes < knows\n" +
      "% a comment\nann:Person\n(ann, bob):likes\n(ann, 3):age\n"
    val o = P.parseAll(P.ontology, text).get
    assertEquals(List(ConceptInclusion(ConceptConstant("Person"), ConceptConstant("Agent"))), o.tbox.take(1))
    assertTrue(o.rbox.contains(RoleInclusion(List(NamedRole("likes")), NamedRole("knows"))))
    assertTrue(o.abox.contains(RoleAssertion(Const("ann"), Const("bob"), NamedRole("likes"))))
    val f = File.createTempFile("round", ".ont")
    o.save(f)
    val back = P.parseAll(P.ontology, new java.io.FileReader(f)).get
    // Saving and reparsing must give equal lists in each box, order included.
    assertEquals((o.tbox, o.rbox, o.abox), (back.tbox, back.rbox, back.abox))
  }

  @JTest def programConstructs() {
    val x = Var("x")
    // The expected tree shows the binding: ; binds tighter than |, which binds tighter than +>,
    // and * applies to B alone.
    assertEquals(Alt(Par(Seq(Appl("A", List(x)), Star(Appl("B", Nil))), Skip), Pred("M", List(Const("c")))),
      prog("A(x); B* | skip +> init M(:c)"))
    // A test is a bracketed list of assertions followed by ?, and not before it gives the negated
    // test.
    assertEquals(Seq(Test(List(a("x:C"))), TestNot(List(a("(x, y):r")))), prog("[x:C]?; not [(x, y):r]?"))
    assertEquals(Switch(List(Guard(List(a("x:C")), Appl("A", List(x))), Guard(List(a("x:D")), Skip))),
      prog("switch { case x:C => A(x) case x:D => skip }"))
    assertEquals(Forall(List(a("x:C")), Appl("A", List(x))), prog("forall x:C => A(x)"))
    assertEquals(Seq(Appl("A", Nil), Appl("B", Nil)), prog("(A; B)"))
  }

  @JTest def declarations() {
    val d = decls(
      """action Move(w, p) = { pre: w:Wheelchair, (w, q):at
        |  exec: src.ship.external.RouteComputation.print(w)
        |  effect: (w, p):at, delete(q)
        |  if p:Kitchen then w:Hungry }
        |function Twice(w) = Move(w, a); Move(w, b)
        |predicate Busy(w) = "always busy" G w:Busy
        |indirect effect Light = { init = x:On causes = x:Bright cond = x:Lamp }""".stripMargin)
    // The pattern pulls out the exec method and its argument list, w only, while pre holds two
    // assertions.
    val Action(_, pars, pre, Some((m, List(Var("w")))), eff, cond) = d("Move")
    assertEquals((List(Var("w"), Var("p")), 2, "print"), (pars, pre.length, m.getName))
    // delete(q) becomes a variable to delete, kept apart from the added facts, and the if-then
    // clause is keyed by its condition list.
    assertEquals(UnconditionalEffect(List(a("(w, p):at")), List(Var("q"))), eff)
    assertEquals(Map(List(a("p:Kitchen")) -> UnconditionalEffect(List(a("w:Hungry")), Nil)), cond.condeffects)
    assertEquals(Function("Twice", List(Var("w")), prog("Move(w, a); Move(w, b)")), d("Twice"))
    assertEquals(Predicate("Busy", List(Var("w")), "always busy", FOLTL.G(Atom(a("w:Busy")))), d("Busy"))
    assertEquals(IndirectEffect("Light", List(a("x:On")), UnconditionalEffect(List(a("x:Bright")), Nil), List(a("x:Lamp"))), d("Light"))
  }

  @JTest def monitorFormula() {
    // A quantifier's body reaches to its closing parenthesis, init Ok(x) becomes a defined
    // predicate, and run A(x) under X becomes a RunProg.
    val phi = P.parseAll(P.foltl, "G (forall x: Patient . x:Ill -> F (exists y: Drug . (x, y):gets)) and (init Ok(x) U X run A(x))").get
    val x = Var("x")
    val expected = And(FOLTL.G(All(x, ConceptConstant("Patient"), FOLTL.Impl(Atom(a("x:Ill")),
      FOLTL.F(FOLTL.Ex(Var("y"), ConceptConstant("Drug"), Atom[Concept, ABoxFormula](a("(x, y):gets"))))))),
      U(DefPred(Pred("Ok", List(x))), X(RunProg(Appl("A", List(x))))))
    assertEquals(expected, phi)
  }

  @JTest def malformedInputFailsCleanly() {
    for ((p, s) <- List[(P.Parser[Any], String)]((P.ontology, "%TBOX\nPerson <"), (P.dlprog, "A(x; B"),
      (P.dldecl, "action A(x) = { pre: x:C"), (P.foltl, "G (x:C and"), (P.cmdListParser, "update x:"),
      (P.concept, "integer[>= 1]{1}"))) {
      val r = P.parseAll(p, s)
      assertFalse(s, r.successful)
      // Each failure must report a position inside the input, its column counted from 1.
      assertTrue(r.asInstanceOf[P.NoSuccess].next.pos.column > 0)
    }
  }
}
