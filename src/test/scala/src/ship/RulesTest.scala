/*
 * Tests single engine rules directly, with no actor in between. These are FOLTL simplification,
 * diagnosis of failed formulas, progression of a formula over one ontology, composed substitutions
 * and matching, the ontology reasoner and its query cache, and the outcomes of eval_step. Most
 * tests use the ground ontology o, where d is a Door and Closed and nothing else holds. The helper
 * a grounds each parsed assertion, while some formulas keep P.parseABox unground so that
 * quantifiers can bind x.
 */
package src.ship

import org.junit.{Test => JTest}
import org.junit.Assert._
import FOLTL.{G, False, Or}

/** The rules the engine rests on: progression, diagnosis, simplification, substitutions, the reasoner, eval_step. */
class RulesTest {
  object P extends SHIPToolParser
  def a(s: String): ABoxFormula = P.parseABox(s).ground
  def atom(s: String): FOLTL[Concept, ABoxFormula] = Atom(a(s))
  val o = Ontology(Nil, Nil, List(a("d:Door"), a("d:Closed")))

  @JTest def simplification() {
    val p = atom("d:Closed")
    // A formula and its negation collapse to False, and True or a repeated conjunct drops out of a
    // conjunction.
    assertEquals(False, FOLTL.simplify(And(p, Not(p))))
    assertEquals(p, FOLTL.simplify(And(True, And(p, p))))
    assertEquals(p, FOLTL.simplify(Not(Not(p))))
    // p U Not(False) simplifies to True because its right side already holds.
    assertEquals(True, FOLTL.simplify(U(p, Not(False))))
    assertEquals(False, FOLTL.simplify(X(And(p, False))))
    // At least zero r-fillers always holds, so the negation is the empty concept, written as
    // NotConcept(UniversalConcept).
    assertEquals(NotConcept(UniversalConcept), MinRestriction(NamedRole("r"), 0, ConceptConstant("C")).Negate)
  }

  @JTest def diagnosisKeepsTheMeaning() {
    val (p, q) = (atom("d:Closed"), atom("d:Open"))
    assertEquals(p, FOLTL.diagnose_formula(o, Not(Not(p))))
    // Negation is pushed inward by De Morgan, and the existential over doors expands into one
    // disjunct for d, closed by False.
    assertEquals(Or(Not(p), Not(q)), FOLTL.diagnose_formula(o, Not(And(p, q))))
    assertEquals(Or(q, False), FOLTL.diagnose_formula(o, FOLTL.Ex[Concept, ABoxFormula](Var("x"), ConceptConstant("Door"), Atom(P.parseABox("x:Open")))))
  }

  @JTest def progression() {
    val closed = atom("d:Closed")
    // G of a fact that holds progresses to itself, while G of a false fact becomes False.
    assertEquals(G(closed), FOLTL.progress(o, G(closed), Map()))
    assertEquals(False, FOLTL.progress(o, G(atom("d:Open")), Map()))
    // Quantifiers range over the individuals of their concept: every Door is Closed, and with no
    // Window the existential is False.
    assertEquals(True, FOLTL.progress(o, All[Concept, ABoxFormula](Var("x"), ConceptConstant("Door"), Atom(P.parseABox("x:Closed"))), Map()))
    assertEquals(False, FOLTL.progress(o, FOLTL.Ex[Concept, ABoxFormula](Var("x"), ConceptConstant("Window"), closed), Map()))
    // X p progresses to p, to be checked against the next ontology.
    assertEquals(atom("d:Open"), FOLTL.progress(o, X(atom("d:Open")), Map()))
    val decl = Map[String, DLDeclaration]("Shut" -> Predicate("Shut", List(Var("x")), "", Atom(P.parseABox("x:Closed"))))
    assertEquals(True, FOLTL.progress(o, DefPred(Pred("Shut", List(Const("d")))), decl))
    val sized = Ontology(Nil, Nil, List(a("(d, 5):size"), a("(d, \"five\"):name")))
    // With v over integer only 5 is bound, and 5 differs from "five", so the universal holds.
    assertEquals(True, FOLTL.progress(sized, All[Concept, ABoxFormula](Var("v"), DataConcept("integer", Nil, Nil), Atom(P.parseABox("v != \"five\""))), Map()))
  }

  @JTest def substitutionComposition() {
    // x is sent to y and on to a, so the b/x part takes no effect for x; z is left unchanged, and
    // (x, y):r becomes (a, a):r.
    val s = CompSubst(CompSubst(new /(Const("a"), Var("y")), new /(Const("b"), Var("x"))), new /(Var("y"), Var("x")))
    assertEquals(Const("a"), s(Var("x")))
    assertEquals(Var("z"), s(Var("z")))
    assertEquals(a("(a, a):r"), s(P.parseABox("(x, y):r")))
    // Disjunctions match disjunct by disjunct, binding x to a and y to b.
    val m = Disjunction(P.parseABox("x:A"), P.parseABox("y:B")).matches(Disjunction(a("a:A"), a("b:B"))).get
    assertEquals((Const("a"), Const("b")), (m(Var("x")), m(Var("y"))))
  }

  @JTest def reasonerOfAnOntology() {
    assertTrue(Ontology(Nil, Nil, List(Disjunction(a("a:A"), a("b:B")))).isConsistent)
    val door = Ontology(Nil, Nil, List(a("d:Door")))
    val r = door.getReasoner
    assertEquals(Nil, door.query(P.parseABox("x:Nope")))
    // A query with no answer leaves querycache empty, and a second getReasoner call returns a new
    // reasoner object.
    assertTrue(door.querycache.isEmpty)
    assertNotSame(r, door.getReasoner)
  }

  @JTest def evalStepBranches() {
    val decls = Map[String, DLDeclaration]("Open" -> Action("Open", List(Var("x")), List(P.parseABox("x:Closed")), None,
      UnconditionalEffect(List(P.parseABox("x:Open")), Nil), ConditionalEffect(Map())))
    def step(p: String) = DLEvaluation(decls, P.parseAll(P.dlprog, p).get.ground).eval_step(o)
    // When the left test fails, the step leaves Open(d) as the rest to run.
    assertTrue(step("not [d:Closed]? +> Open(d)") match { case Step(_, _, DLEvaluation(_, Appl("Open", _))) => true; case r => false })
    // An action whose precondition holds is Done, with its effect applied to the ontology.
    assertTrue(step("Open(d)") match { case Done(n, _) => n.abox.contains(a("d:Open")); case _ => false })
    // A failing precondition stutters, alone, under * with the star kept, or in a switch with no
    // matching case.
    assertTrue(step("Open(e)").isInstanceOf[Stutter])
    assertTrue(step("(Open(e))*") match { case Stutter(_, _, DLEvaluation(_, Star(_))) => true; case _ => false })
    assertTrue(step("switch { case d:Open => skip }").isInstanceOf[Stutter])
    // forall over no Window is Done with Skip and leaves o unchanged.
    assertEquals(Done(o, Skip), step("forall x:Window => Open(x)"))
    // In a | of two actions only Open(d) can fire; it becomes the step, and Open(e) remains.
    assertTrue(step("Open(e) | Open(d)") match { case Step(_, Act("Open", List(Const("d"))), DLEvaluation(_, Act("Open", List(Const("e"))))) => true; case _ => false })
    assertTrue(step("Nope(d)").isInstanceOf[Error])
    val m = MonitorExec(True, "m", Or(atom("d:Open"), X(atom("d:Open"))))
    // A monitor stutters with its formula progressed, and progressing that again on the same
    // ontology gives the same monitor.
    val Stutter(_, progressed: MonitorExec, _) = DLEvaluation(decls, m).eval_step(o)
    assertEquals(progressed, DLEvaluation(decls, progressed).eval_step(o).asInstanceOf[Stutter].p)
  }
}
