/*
 * Defines a small program language over a description-logic ontology and a one-step interpreter
 * for it. Declarations (actions with preconditions and effects, functions, temporal predicates and
 * indirect effects) are kept in a name map. DLEvaluation.eval_step looks names up in that map and
 * rewrites calls into their bodies. It returns a DLProgStepResult saying whether the program
 * finished, took a step with a continuation, failed, stuttered or hit an error. Actions change the
 * ontology by querying their precondition, binding new individuals and any externally computed
 * effect, then adding and deleting ABox facts. A full run repeats eval_step on each returned
 * continuation, passing along the ontology it returned.
 */
package src.ship

import java.lang.reflect.Method

import src.ship.OntologyFun.Neg

import scala.collection.immutable.Map

object MkString {
  /**
   * Joins the elements with ", " between start and end; an empty list yields just start followed
   * by end.
   */
  def commaSep(l: List[Any], start: String, end: String): String = {
    l.mkString(start, ", ", end)
  }

  /**
   * Renders a call such as f(a, b); with no arguments only the bare name is returned, never f().
   */
  def paramList(name: String, l: List[Any]): String = {
    if (l.isEmpty) name
    else commaSep(l, name + "(", ")")
  }
}

/**
 * subst returns an effect again, and the subclasses narrow it to their own type so that results
 * can still be merged.
 */
sealed trait Effect extends ObjectLevelVariable {
  def subst(s: Substitution): Effect
}

/**
 * Adds newaboxformulas to the ABox and deletes the listed terms.
 */
case class UnconditionalEffect(newaboxformulas: List[ABoxFormula], delete: List[VarOrConstant]) extends Effect {
  override def toString: String = {
    newaboxformulas.toString() + (
      if (delete.nonEmpty) s"delete($delete)" else "")
  }

  def subst(s: Substitution): UnconditionalEffect = UnconditionalEffect(
    newaboxformulas.map(a => s.apply(a)),
    delete.map(a => s.apply(a)))

  /**
   * Only delete entries that are Var count as free; constants in delete are already ground.
   */
  override def freeVars: Set[ObjectLevelVariable] = {
    newaboxformulas.map(a => a.freeVars).fold(Set.empty)(_ union _) union
      delete.collect({ case a: Var => a }).toSet
  }

  /**
   * Concatenates this effect's lists before other's and drops duplicates, keeping first
   * occurrences; merging with an empty effect gives an equal effect.
   */
  def merge(other: UnconditionalEffect): UnconditionalEffect = {
    UnconditionalEffect((newaboxformulas ++ other.newaboxformulas).distinct,
      (delete ++ other.delete).distinct)
  }
}

/**
 * Maps each condition list to the effect that applies when that condition has an answer;
 * Action.apply checks every key separately.
 */
case class ConditionalEffect(condeffects: Map[List[ABoxFormula], UnconditionalEffect]) extends Effect {
  /**
   * Builds "if (k1) e1 if (k2) e2" by folding from the right, so a space goes only between entries
   * and an empty map prints as an empty string.
   */
  override def toString: String = condeffects.keys
    .foldRight("")((key, rest) => s"if ($key) ${condeffects(key)}" + (if (rest.isEmpty) "" else " " + rest))

  /**
   * Substitutes into both keys and effects; if two keys become equal after substitution, the ++
   * with the accumulated map lets the entry from the later key in iteration order win.
   */
  def subst(s: Substitution): ConditionalEffect = ConditionalEffect(condeffects.keys
    .foldRight(Map.empty[List[ABoxFormula], UnconditionalEffect])({ (phis, m2) =>
      Map(phis.map(a => s(a)) -> condeffects(phis).subst(s)) ++ m2
    }))

  /**
   * Free variables of every condition formula plus those of every conditional effect.
   */
  override def freeVars: Set[ObjectLevelVariable] =
    condeffects.keySet.foldRight(List.empty[ABoxFormula])(_ ++ _)
      .foldRight(Set.empty[ObjectLevelVariable])(_.freeVars ++ _) ++
      condeffects.keySet.foldRight(Set.empty[ObjectLevelVariable])({ (k, s) => condeffects(k).freeVars ++ s })
}

/**
 * exec optionally names a reflected method and the variables whose bound names are passed to it;
 * effect applies on every successful run, condeffects only where their conditions match.
 */
case class Action(name: String, formalpars: List[Var], pre: List[ABoxFormula],
                  exec: Option[(Method, List[Var])], effect: UnconditionalEffect, condeffects: ConditionalEffect) extends DLDeclaration {

  override def toString: String = MkString.paramList(name, formalpars)

  /**
   * Binds each variable still free in the effect after the precondition match to a constant named
   * by o.newIndividualGenerator, read once per variable, so an effect adding r(x, n) with n
   * unbound gets a constant for n; a free variable that is not a Var makes the cast throw.
   */
  private def generateNewIndividuals(o: Ontology, finalsubst: Substitution): Substitution = {
    var result = finalsubst
    for (fv <- effect.subst(finalsubst).freeVars) {
      result = CompSubst(result, new /(Const(o.newIndividualGenerator), fv.asInstanceOf[Var]))
    }
    result
  }

  /**
   * Instantiates the precondition with the actual parameters and queries the ontology, using only
   * the first answer. Returns whatever o.updatesimple gives for the merged adds and deletes, or
   * None when the precondition has no answer, which eval_step turns into a stutter.
   */
  def apply(o: Ontology, actpars: List[VarOrConstant]): Option[Ontology] = {
    val subst = make_subst(formalpars, actpars)
    val preinst = pre.map(phi => subst.apply(phi))
    val substitutions = o.query(preinst)
    if (substitutions.nonEmpty) {
      var finalsubst: Substitution = CompSubst(substitutions.head, subst)

      // generate new individuals
      finalsubst = generateNewIndividuals(o, finalsubst)
      // Every effect variable must now be bound by a parameter, the precondition match or a new
      // individual, otherwise the assertion fails.
      assert(effect.subst(finalsubst).freeVars.isEmpty)

      // external execution
      var execeffect = UnconditionalEffect(List(), List())
      // The external method's result is merged into the effect; an empty or unexpected result is
      // only logged and contributes nothing.
      exec match {
        case Some((m, pars)) =>
          invokeMethod(o, m, pars.map(v => finalsubst.apply(v).name)) match {
            case Some(ue) =>
              execeffect = ue
            case None => log.warning("program result empty")
          }
        case None => log.info(s"no external exec for action: $name")
      }

      // compute normal and conditional effects
      var finaleffect = effect.subst(finalsubst).merge(execeffect)
      // finalsubst grows across keys, so bindings from a matching condition carry into the
      // instantiation of later conditions; keys whose instantiated condition has no answer are
      // skipped.
      for (key <- condeffects.condeffects.keysIterator) {
        val condsubsts = o.query(key.map(phi => finalsubst.apply(phi)))
        if (condsubsts.nonEmpty) {
          finalsubst = CompSubst(condsubsts.head, finalsubst)
          val eff = condeffects.condeffects(key).subst(finalsubst)
          assert(eff.freeVars.isEmpty)
          finaleffect = finaleffect.merge(eff)
        }
      }

      // update ABox with computed effects
      o.updatesimple(finaleffect.newaboxformulas, finaleffect.delete)
    } else {
      log.info("No Match for '" + name + "' " + preinst)
      None
    }
  }

  /**
   * Calls m with a null receiver, so m must be static; the ontology is the first argument,
   * followed by the parameter names as strings. Only a Some wrapping an UnconditionalEffect comes
   * back as Some; None or any other value gives None, and exceptions from invoke propagate.
   */
  def invokeMethod(o: Ontology, m: Method, args: List[String]): Option[UnconditionalEffect] = {
    val o1: Object = m.invoke(null, (o :: args): _*)
    o1 match {
      case Some(effect: UnconditionalEffect) =>
        Some(effect)
      case None => None
      case _ =>
        None
    }
  }
}

/**
 * Calls are expanded like macros: the body with actual parameters substituted replaces the call.
 */
case class Function(name: String, formalpars: List[Var], body: DLProgram) extends DLDeclaration {
  def expand(actpars: List[VarOrConstant]): DLProgram = {
    var subst: Substitution = null
    // An arity mismatch trips the assert in make_subst; it is logged with the function name and
    // rethrown, so expansion never returns a partial result.
    try {
      subst = make_subst(formalpars, actpars)
    } catch {
      case e: java.lang.AssertionError => log.error(e, "Failure expanding " + name); throw e
    }
    body.subst(subst)
  }
}

/**
 * Expands into a MonitorExec whose orig records the call as DefPred with the actual parameters, so
 * eval_step can later re-read desc; desc and body get the same substitution.
 */
case class Predicate(name: String, formalpars: List[Var], desc: String, body: FOLTL[Concept, ABoxFormula]) extends DLDeclaration {
  def expand(actpars: List[VarOrConstant]): DLProgram = {
    val subst = make_subst(formalpars, actpars)
    MonitorExec(subst.applyF(DefPred(Pred(name, formalpars))), subst.applyS(desc), subst.applyF(body))
  }
}

/**
 * Derived effect: when init is newly caused by the current effects and cond holds, the
 * instantiated effect formulas are appended to the current effects.
 */
case class IndirectEffect(name: String, init: List[ABoxFormula],
                          effect: UnconditionalEffect, cond: List[ABoxFormula]) extends DLDeclaration {
  override def toString: String = {
    MkString.commaSep(init, "indirect effect " + name + " = {\n init = ", "\n causes = " + effect) +
      MkString.commaSep(cond, "\n cond = ", "\n}")
  }

  /**
   * Matches init against an ontology whose ABox is only currenteffects, sharing o's TBox and RBox.
   * It then tries each answer in order until testinstance yields Some, and returns None if none
   * does.
   */
  def apply(o: Ontology, currenteffects: List[ABoxFormula]): Option[List[ABoxFormula]] = {
    val subont = Ontology(o.tbox, o.rbox, currenteffects)
    val substitutions = subont.query(init)
    if (substitutions.isEmpty) None
    else {
      var res: Option[List[ABoxFormula]] = None
      val it = substitutions.iterator
      while (it.hasNext && res.isEmpty) {
        val headsubst = it.next()
        res = testinstance(o, subont, currenteffects, headsubst)
      }
      res
    }
  }

  /**
   * Returns the extended effect list for one binding s. It returns None when init was already
   * implied, when some init formula does not hold, when none of them comes from currenteffects,
   * when cond has no answer, or when every effect instance is already implied by currenteffects.
   */
  def testinstance(o: Ontology, subont: Ontology, currenteffects: List[ABoxFormula], s: Substitution): Option[List[ABoxFormula]] = {
    log.info("Testing instance " + s)
    val initinstance: List[ABoxFormula] = s.apply(init)
    val initinstanceimplied = o.query(initinstance)
    if (initinstanceimplied.nonEmpty) { // if already implied, indirect effects can not apply
      log.info("Init already implied " + initinstance)
      return None
    }
    var found = false
    var subst = s
    // forall stops at the first failing formula, and subst accumulates bindings so later formulas
    // see earlier matches. A formula may hold through currenteffects, which sets found, or through
    // the full ontology, but the latter only when subont.mycontains does not report its negation
    // among currenteffects.
    val holds = initinstance.forall {
      phiraw =>
        val phi = subst.apply(phiraw)
        val substitutions = subont.query(phi)
        if (substitutions.nonEmpty) {
          found = true
          subst = CompSubst(substitutions.head, subst)
          true
        }
        else {
          val substitutions = o.query(phi)
          if (substitutions.isEmpty) {
            false
          }
          else {
            val th = substitutions.head
            if (!subont.mycontains(Neg(th.apply(phi)), currenteffects)) {
              subst = CompSubst(th, subst)
              true
            } else {
              false
            }
          }
        }
    }
    // found demands that at least one init formula come from the current effects, e.g. init =
    // [A(x), B(x)] with A(a) among the current effects and B(a) only in o passes with x = a.
    if (holds && found) {
      val substitutions = o.query(subst.apply(cond))
      if (substitutions.isEmpty) {
        None
      }
      else {
        // Each cond answer instantiates the effect formulas, and instances already derivable from
        // currenteffects are dropped, so re-applying to the extended list does not add the same
        // instance again.
        val newsubsts: List[ABoxFormula] =
          substitutions.flatMap(sub => {
            val xsubst = CompSubst(sub, subst)
            val implied = subont.query(xsubst.apply(effect.newaboxformulas))
            if (implied.isEmpty) {
              xsubst.apply(effect.newaboxformulas)
            } else List.empty
          })
        if (newsubsts.nonEmpty) {
          Some(currenteffects ++ newsubsts)
        } else None
      }
    }
    else {
      None
    }
  }
}

sealed abstract class DLDeclaration extends JavaLogging {
  /**
   * Binds each formal variable to the actual term at the same position, e.g. [x, y] and [a, b]
   * give CompSubst(a/x, CompSubst(b/y, Id())); two empty lists give Id(), and the assert requires
   * equal lengths.
   */
  def make_subst(fpars: List[Var], apars: List[VarOrConstant]): Substitution = {
    assert(fpars.length == apars.length)
    (fpars, apars) match {
      case (Var(n) :: xs, y :: ys) =>
        CompSubst(new /(y, Var(n)), make_subst(xs, ys))
      case _ => Id()
    }
  }
}

// --------------------------------------------------------------------------------
// Evaluation result
// --------------------------------------------------------------------------------
sealed abstract class DLProgStepResult {
  /**
   * Monitors gathered from sub-results, so that Par can report monitors still running beside a
   * step; the list is mutable and lives on the result object.
   */
  var stutteringmonitors: List[MonitorExec] = List()
  /**
   * Prepends other's monitors and returns this same object, mutated, so chained calls accumulate
   * on one result.
   */
  def extendBy(other: DLProgStepResult): DLProgStepResult = {
    this.stutteringmonitors = other.getStutteringMonitors ++ this.stutteringmonitors
    this
  }
  def getStutteringMonitors: List[MonitorExec] = stutteringmonitors
}

/**
 * The program completed in this step; o is the resulting ontology and p the part executed.
 */
case class Done(o: Ontology, p: DLProgram) extends DLProgStepResult

/**
 * One step was taken; cont holds what remains to run.
 */
case class Step(o: Ontology, p: DLProgram, cont: DLEvaluation) extends DLProgStepResult

/**
 * The program failed, e.g. a monitor progressed to false or a test was refuted.
 */
case class Fail(o: Ontology, p: DLProgram) extends DLProgStepResult

/**
 * No progress is possible in o now; cont is evaluated again on a later step.
 */
case class Stutter(o: Ontology, p: DLProgram, cont: DLEvaluation) extends DLProgStepResult {
  override def toString: String = getClass.getSimpleName + "(" + p + "," + cont + ")"
  /**
   * Adds the stuttering program itself when it is a monitor, so that monitor is reported without
   * being stored in the field.
   */
  override def getStutteringMonitors: List[MonitorExec] =
    p match {
      case p: MonitorExec => p :: stutteringmonitors
      case _ => stutteringmonitors
    }
}

case class Error(msg: String) extends DLProgStepResult

// -------------------------------------------------------------------------------
// Evaluator
// -------------------------------------------------------------------------------

case class DLEvaluation(decls: Map[String, DLDeclaration], p: DLProgram) {

  override def toString: String = getClass.getSimpleName + "(continuation " + p + ")"

  /**
   * Re-expands a declared predicate with the actual parameters to get its instantiated
   * description; undeclared names and non-predicates give an empty string.
   */
  def getDescription(n: String, actpars: List[VarOrConstant]): String = {
    decls.get(n) match {
      case Some(Predicate(name, fpars, desc, b)) =>
        Pred(n, actpars).expand(Predicate(name, fpars, desc, b)) match {
          case MonitorExec(orig, desc, phi) => desc
          case _ => ""
        }
      case _ => ""
    }
  }

  /**
   * Performs at most one step of p on o. Calls are rewritten into their bodies and evaluated
   * within the same call, so expansion costs no step, and composite programs rebuild their
   * continuation from the sub-result.
   */
  def eval_step(o: Ontology): DLProgStepResult = {
    p match {
      case Skip => Done(o, Skip)
      // Appl is an unresolved call: the declaration kind chooses between action and function, and
      // a predicate name here yields Error.
      case Appl(n, actpars) =>
        decls.get(n) match {
          case Some(Action(_, _, _, _, _, _)) =>
            DLEvaluation(decls, Act(n, actpars)).eval_step(o)
          case Some(Function(_, _, _)) =>
            DLEvaluation(decls, Fct(n, actpars)).eval_step(o)
          case _ => Error("Undeclared action of function " + n)
        }
      // An action returning None, because its precondition has no answer or because updatesimple
      // gave None, stutters with the unchanged ontology rather than failing.
      case p@Act(n, actpars) =>
        decls.get(n) match {
          case Some(decl@Action(_, _, _, _, _, _)) =>
            p.apply(o, decl) match {
              case Some(newont) => Done(newont, p)
              case None => Stutter(o, p, this)
            }
          case _ => Error("Undeclared action " + n)
        }
      case Fct(n, actpars) =>
        decls.get(n) match {
          case Some(decl@Function(_, _, _)) =>
            DLEvaluation(decls, Fct(n, actpars).expand(decl)).eval_step(o)
          case _ => Error("Undeclared function " + n)
        }
      case Pred(n, actpars) =>
        decls.get(n) match {
          case Some(decl@Predicate(_, _, _, _)) =>
            DLEvaluation(decls, Pred(n, actpars).expand(decl)).eval_step(o)
          case _ => Error("Undeclared predicate " + n)
        }
      // A monitor is progressed over o only while lastphi is None, and the rebuilt monitor gets
      // lastphi set, so evaluating that same object again reuses phi without progressing. Copies
      // from subst, groundBy or a new expansion start with lastphi None.
      case m@MonitorExec(orig, desc, phi) =>
        var newmon: MonitorExec = m
        if (m.lastphi == None) {
          val progphi = FOLTL.progress(o, phi, decls)
          val description =
            orig match {
              case DefPred(Pred(n, actpars)) => getDescription(n, actpars)
              case _ => desc
            }
          newmon = MonitorExec(orig, description, progphi)
          newmon.lastphi = Some(phi)
        }
        // Progression to false fails the program and progression to true finishes it; any residual
        // formula keeps the monitor running as a stutter.
        newmon.phi match {
          case Not(True) => Fail(o, newmon)
          case True => Done(o, newmon)
          case progphi => Stutter(o, newmon, DLEvaluation(decls, newmon))
        }
      // Only a Done of p1 moves on to p2, and only from the next step; otherwise p2 is reattached
      // behind p1's continuation.
      case Seq(p1, p2) =>
        val result1 = DLEvaluation(decls, p1).eval_step(o)
        result1 match {
          case Done(newont, step) => Step(newont, step, DLEvaluation(decls, p2))
          case Fail(newont, step) => Fail(newont, step)
          case Step(newont, step, DLEvaluation(decls1, p1rest)) =>
            Step(newont, step, DLEvaluation(decls1, Seq(p1rest, p2)))
          case Stutter(newont, step, DLEvaluation(decls1, p1rest)) =>
            Stutter(newont, step, DLEvaluation(decls1, Seq(p1rest, p2)))
          case Error(msg) => Error(msg)
        }
      // Three-valued test: Done when phi is unsatisfiable in o, Fail when the query for phi has an
      // answer, otherwise a stutter until the ontology settles it.
      case p@TestNot(phi) =>
        if (p.eval(o)) Done(o, p)
        else if (Test(phi).eval(o)) Fail(o, p)
        else Stutter(o, p, DLEvaluation(decls, p))
      // Done when the query for phi has an answer, Fail when phi is unsatisfiable, otherwise a
      // stutter.
      case p@Test(phi) =>
        if (p.eval(o)) Done(o, p)
        else if (TestNot(phi).eval(o)) Fail(o, p)
        else Stutter(o, p, DLEvaluation(decls, p))
      // Loops while the body completes, and a body failure ends the loop as Done rather than
      // failing the program. On a stutter the continuation restarts from p1 and drops p1rest.
      case Star(p1) =>
        val result1 = DLEvaluation(decls, p1).eval_step(o)
        result1 match {
          case Done(newont, step) => Step(newont, step, DLEvaluation(decls, Star(p1)))
          case Fail(newont, step) => Done(newont, step)
          case Step(newont, step, DLEvaluation(decls1, p1rest)) =>
            Step(newont, step, DLEvaluation(decls1, Seq(p1rest, Star(p1))))
          case Stutter(newont, step, DLEvaluation(decls1, p1rest)) =>
            Stutter(newont, step, DLEvaluation(decls1, Star(p1)))
          case Error(msg) => Error(msg)
        }
      // p1 is preferred; if its step fails, p2 runs from the next step on the ontology returned
      // with the failure. A stutter keeps the original Alt(p1, p2) and discards p1rest.
      case Alt(p1, p2) =>
        val result1 = DLEvaluation(decls, p1).eval_step(o)
        result1 match {
          case Done(newont, step) => Done(newont, step)
          case Fail(newont, step) => Step(newont, step, DLEvaluation(decls, p2))
          case Step(newont, step, DLEvaluation(decls1, p1rest)) =>
            Step(newont, step, DLEvaluation(decls1, Alt(p1rest, p2)))
          case Stutter(newont, step, DLEvaluation(decls1, p1rest)) =>
            Stutter(newont, step, DLEvaluation(decls1, Alt(p1, p2)))
          case Error(msg) => Error(msg)
        }
      // Guards only have meaning inside Switch, which unwraps them itself.
      case Guard(_, _) =>
        throw new Exception("eval_step unexpected guard: " + p)
      // Picks the first guard in list order whose formulas have an answer in o, instantiates its
      // program with the first answer and evaluates it at once; if no guard matches, the whole
      // switch stutters unchanged.
      case p@Switch(cases) =>
        var program: Option[DLProgram] = None
        val it = cases.iterator
        while (it.hasNext && program == None) {
          val c = it.next()
          c match {
            case Guard(phis, prg) =>
              o.query(phis) match {
                case subst :: _ =>
                  program = Some(prg.subst(subst))
                case _ =>
              }
            case _ =>
          }
        }
        program match {
          case Some(prg) =>
            DLEvaluation(decls, prg).eval_step(o)
          case None =>
            Stutter(o, p, DLEvaluation(decls, p))
        }
      // Instantiates prg once per answer and nests the copies left to right, e.g. answers s1, s2,
      // s3 give Par(Par(prg[s1], prg[s2]), prg[s3]).
      case f@Forall(phis, prg) =>
        val program: DLProgram = o.query(phis) match {
          case subst :: substs =>
            // First create parallel composition of all instances...
            // ... then eval. However: in case of no substitutions, switch semantics does not apply
            // => forall behaves like skip instead of like a test !
            substs.foldLeft(prg.subst(subst))({ (prog, s) => Par(prog, prg.subst(s)) })
          case Nil =>
            Skip
        }
        DLEvaluation(decls, program).eval_step(o)
      // Interleaves the branches: after p1 takes a step the continuation is Par(p2, p1rest), so
      // the other branch goes first next time.
      case p@Par(p1, p2) =>
        val result1 = DLEvaluation(decls, p1).eval_step(o)
        result1 match {
          case full@Done(newont, step) =>
            // A monitor that finished uses up no step, so p2 is evaluated at once on the same
            // ontology.
            if (step.isInstanceOf[MonitorExec]) {
              val res = DLEvaluation(decls, p2).eval_step(o)
              res.extendBy(full)
            } else {
              Step(newont, step, DLEvaluation(decls, p2)).extendBy(full)
            }
          // A failure of p1 fails the whole parallel composition.
          case full@Fail(newont, step) => full
          case full@Step(newont, step, DLEvaluation(decls1, p1rest)) => Step(newont, step, DLEvaluation(decls1, Par(p2, p1rest))).extendBy(full)
          // If p1 cannot move, p2 gets the step on the ontology from p1's stutter result, and the
          // monitors of both results are attached to the outcome.
          case full@Stutter(newont, step, DLEvaluation(decls1, p1rest)) =>
            val s2 = DLEvaluation(decls1, p2).eval_step(newont)
            s2 match {
              case Done(newont2, step2) => Step(newont2, step2, DLEvaluation(decls1, p1rest)).extendBy(full).extendBy(s2)
              case Step(newont2, step2, DLEvaluation(decls2, p2rest)) => Step(newont2, step2, DLEvaluation(decls2, Par(p1rest, p2rest))).extendBy(full).extendBy(s2)
              // Both branches are stuck, so their order is swapped and p2's continuation is tried
              // first next time.
              case Stutter(newont2, step2, DLEvaluation(decls2, p2rest)) => Stutter(newont2, step2, DLEvaluation(decls2, Par(p2rest, p1rest))).extendBy(full).extendBy(s2)
              case full1@Fail(newont1, step1) => full1.extendBy(full)
              case full1@Error(_) => full1.extendBy(full)
            }
          case Error(msg) => Error(msg)
        }
    }
  }
}

// --------------------------------------------------------------------------------
// Program constructs
// --------------------------------------------------------------------------------

abstract sealed class DLProgram extends ObjectLevelVariable with GroundableObject[DLProgram] {
  def subst(s: Substitution): DLProgram

  /**
   * Turns every variable not in exceptions into a constant of the same name, e.g. exceptions {x}
   * with [x, y, c] gives [x, Const(y), c].
   */
  def groundActPars(exceptions: Set[ObjectLevelVariable], actpars: List[VarOrConstant]): List[VarOrConstant] = {
    actpars.map {
      case v: Var => if (exceptions.contains(v)) v else Const(v.name)
      case c => c
    }
  }

  def freeActParsVars(actpars: List[VarOrConstant]): Set[ObjectLevelVariable] = {
    actpars.collect({ case v: Var => v }).toSet
  }

  /**
   * Union of the free variables of all formulas; an empty list gives the empty set.
   */
  def varsOfAboxes(aBoxes: List[ABoxFormula]): Set[ObjectLevelVariable] = {
    aBoxes.map(a => a.freeVars).fold(Set.empty)(_ union _)
  }

  def substActPars(s: Substitution, actpars: List[VarOrConstant]): List[VarOrConstant] = {
    actpars.map(a => s.apply(a))
  }

  /**
   * Names of the declarations the program calls; constructs without calls contribute none.
   */
  def declNames: Set[String]
}

case object Skip
  extends DLProgram {
  override def toString: String = "skip"

  def subst(s: Substitution) = this

  def groundBy(exceptions: Set[ObjectLevelVariable]): Skip.type = this

  override def freeVars: Set[ObjectLevelVariable] = Set.empty

  def declNames: Set[String] = Set.empty
}

/**
 * A call whose declaration kind is not yet known; eval_step resolves it to Act or Fct.
 */
case class Appl(name: String, actpars: List[VarOrConstant])
  extends DLProgram {
  def subst(s: Substitution) = Appl(name, substActPars(s, actpars))

  def groundBy(exceptions: Set[ObjectLevelVariable]): Appl =
    new Appl(name, groundActPars(exceptions, actpars))

  override def toString: String = MkString.paramList(name, actpars)

  override def freeVars: Set[ObjectLevelVariable] = freeActParsVars(actpars)

  def declNames: Set[String] = Set(name)
}

// NOTE: conceptually, why do actions have actual parameters?
// `Action` is a decl and thus its params are formal ones
// `Act` is concerned with evaluating the action, so, its params are actuals
case class Act(name: String, actpars: List[VarOrConstant])
  extends DLProgram {
  override def toString: String = {
    MkString.paramList(name, actpars)
  }

  def subst(s: Substitution) = Act(name, substActPars(s, actpars))

  /**
   * Delegates to the declaration; the assert requires that the declaration carry this action's
   * name.
   */
  def apply(o: Ontology, decl: Action): Option[Ontology] = {
    assert(name == decl.name)
    decl.apply(o, actpars)
  }

  def groundBy(exceptions: Set[ObjectLevelVariable]): Act =
    new Act(name, groundActPars(exceptions, actpars))

  override def freeVars: Set[ObjectLevelVariable] = freeActParsVars(actpars)

  def declNames: Set[String] = Set(name)
}

/**
 * Function call; expand replaces it with the declared body after substitution.
 */
case class Fct(name: String, actpars: List[VarOrConstant]) extends DLProgram {
  override def toString: String = {
    MkString.paramList(name, actpars)
  }

  def subst(s: Substitution) = Fct(name, substActPars(s, actpars))

  def expand(fdecl: Function): DLProgram = {
    assert(name == fdecl.name)
    fdecl.expand(actpars)
  }

  def groundBy(exceptions: Set[ObjectLevelVariable]): Fct =
    new Fct(name, groundActPars(exceptions, actpars))

  override def freeVars: Set[ObjectLevelVariable] = freeActParsVars(actpars)

  def declNames: Set[String] = Set(name)
}

/**
 * Predicate activation, printed as "init name(args)"; expansion turns it into a monitor.
 */
case class Pred(name: String, actpars: List[VarOrConstant]) extends DLProgram {
  override def toString: String = {
    "init " + MkString.paramList(name, actpars)
  }

  def subst(s: Substitution) = Pred(name, substActPars(s, actpars))

  def expand(pdecl: Predicate): DLProgram = {
    assert(name == pdecl.name)
    pdecl.expand(actpars)
  }

  def groundBy(exceptions: Set[ObjectLevelVariable]): Pred =
    new Pred(name, groundActPars(exceptions, actpars))

  override def freeVars: Set[ObjectLevelVariable] = freeActParsVars(actpars)

  def declNames: Set[String] = Set(name)
}

// monitor is executed forever, exec of monitor always remains `enabled`
// Monitors are formulas which are progressed at every computation step
// If a monitor evaluates to false, the execution fails; if it evaluates to true, the execution is finished successfully; otherwise the execution of a monitor stutters
case class MonitorExec(orig: FOLTL[Concept, ABoxFormula], desc: String, phi: FOLTL[Concept, ABoxFormula]) extends DLProgram {
  /**
   * Set by eval_step once phi has been progressed for this object; as it is outside the
   * constructor, case-class equality and copies ignore it.
   */
  var lastphi: Option[FOLTL[Concept, ABoxFormula]] = None

  override def toString: String = {
    "[" + desc + ": " + phi.toString + "]"
  }

  def subst(s: Substitution) = MonitorExec(s.applyF(orig), s.applyS(desc), s.applyF(phi))

  /** Grounds this instance given already grounded variables `exceptions`.
   */
  def groundBy(exceptions: Set[ObjectLevelVariable]): MonitorExec = {
    // Grounds desc by replacing each free variable of orig outside exceptions with a constant of
    // the same name, and each such variable must be a Var or the cast throws; orig and phi are
    // grounded by their own groundBy.
    val varsubst: Substitution =
      (orig.freeVars -- exceptions)
        .foldRight(Id(): Substitution)((v, subst) =>
          CompSubst(new /(Const(v.asInstanceOf[Var].name), v.asInstanceOf[Var]), subst))

    MonitorExec(orig.groundBy(exceptions), varsubst.applyS(desc), phi.groundBy(exceptions))
  }

  /**
   * Covers both the original definition and the progressed formula.
   */
  override def freeVars: Set[ObjectLevelVariable] = orig.freeVars union phi.freeVars

  def declNames: Set[String] = orig.declNames union phi.declNames
}

case class Test(phi: List[ABoxFormula]) extends DLProgram {
  override def toString: String = {
    phi.toString() + "?"
  }

  def subst(s: Substitution) = Test(phi.map(a => s.apply(a)))

  def groundBy(exceptions: Set[ObjectLevelVariable]): Test =
    new Test(phi.map(a => a.groundBy(exceptions)))

  /**
   * True when the query for phi has at least one answer.
   */
  def eval(o: Ontology): Boolean = {
    o.query(phi).nonEmpty
  }

  override def freeVars: Set[ObjectLevelVariable] = varsOfAboxes(phi)

  def declNames: Set[String] = Set.empty
}

case class TestNot(phi: List[ABoxFormula]) extends DLProgram {
  override def toString: String = {
    "not " + phi.toString() + "?"
  }

  def subst(s: Substitution) = TestNot(phi.map(a => s.apply(a)))

  def groundBy(exceptions: Set[ObjectLevelVariable]): TestNot =
    new TestNot(phi.map(a => a.groundBy(exceptions)))

  /**
   * True when phi cannot hold in o, which TestNot treats as success.
   */
  def eval(o: Ontology): Boolean = {
    o.isUnsatisfiable(phi)
  }

  override def freeVars: Set[ObjectLevelVariable] = varsOfAboxes(phi)

  def declNames: Set[String] = Set.empty
}

case class Alt(p1: DLProgram, p2: DLProgram) extends DLProgram {
  override def toString: String = {
    p1.toString() + "+>" + p2
  }

  def subst(s: Substitution) = Alt(p1.subst(s), p2.subst(s))

  def groundBy(exceptions: Set[ObjectLevelVariable]): Alt =
    new Alt(p1.groundBy(exceptions), p2.groundBy(exceptions))

  override def freeVars: Set[ObjectLevelVariable] = p1.freeVars union p2.freeVars

  def declNames: Set[String] = p1.declNames union p2.declNames
}

/**
 * Case of a Switch: the match of phi binds its variables, which scope over p.
 */
case class Guard(phi: List[ABoxFormula], p: DLProgram) extends DLProgram {
  override def toString: String = {
    "case " + phi + " => " + p
  }

  def subst(s: Substitution) = Guard(phi.map(a => s.apply(a)), p.subst(s))

  /**
   * phi is left as is and its variables are added to exceptions, so they stay variables for Switch
   * to bind at run time.
   */
  def groundBy(exceptions: Set[ObjectLevelVariable]): Guard =
    new Guard(phi, p.groundBy(exceptions union varsOfAboxes(phi)))

  /**
   * Variables bound by phi are removed, and phi's own free variables are not reported.
   */
  override def freeVars: Set[ObjectLevelVariable] = p.freeVars diff varsOfAboxes(phi)

  def declNames: Set[String] = p.declNames
}

// forall phi => p
case class Forall(phi: List[ABoxFormula], p: DLProgram) extends DLProgram {
  override def toString: String = {
    "forall " + phi + " => " + p
  }

  def subst(s: Substitution) = Forall(phi.map(a => s.apply(a)), p.subst(s))

  /**
   * As in Guard, phi's variables stay ungrounded so each query answer can instantiate p.
   */
  def groundBy(exceptions: Set[ObjectLevelVariable]): Forall =
    new Forall(phi, p.groundBy(exceptions union varsOfAboxes(phi)))

  // formulas phi bind p but do not contribute free variables themselves
  override def freeVars: Set[ObjectLevelVariable] = p.freeVars diff varsOfAboxes(phi)

  def declNames: Set[String] = p.declNames
}

/**
 * Guards are tried in list order by eval_step.
 */
case class Switch(cs: List[Guard]) extends DLProgram {
  override def toString: String = {
    "switch " + cs
  }

  def subst(s: Substitution) = Switch(cs.map(_.subst(s)))

  def groundBy(exceptions: Set[ObjectLevelVariable]): Switch = Switch(cs.map(f => f.groundBy(exceptions)))

  override def freeVars: Set[ObjectLevelVariable] =
    cs.map(a => a.freeVars).fold(Set.empty)(_ union _)

  def declNames: Set[String] =
    cs.map(a => a.declNames).fold(Set.empty)(_ union _)
}

/**
 * Parallel composition, interleaved step by step in eval_step.
 */
case class Par(p1: DLProgram, p2: DLProgram) extends DLProgram {
  override def toString: String = {
    p1.toString() + "|" + p2
  }

  def subst(s: Substitution) = Par(p1.subst(s), p2.subst(s))

  def groundBy(exceptions: Set[ObjectLevelVariable]): Par =
    new Par(p1.groundBy(exceptions), p2.groundBy(exceptions))

  override def freeVars: Set[ObjectLevelVariable] = p1.freeVars union p2.freeVars

  def declNames: Set[String] = p1.declNames union p2.declNames
}

/**
 * Sequence; p2 starts only after p1 reports Done.
 */
case class Seq(p1: DLProgram, p2: DLProgram) extends DLProgram {
  override def toString: String = {
    p1.toString() + ";" + p2
  }

  def subst(s: Substitution) = Seq(p1.subst(s), p2.subst(s))

  def groundBy(exceptions: Set[ObjectLevelVariable]): Seq =
    new Seq(p1.groundBy(exceptions), p2.groundBy(exceptions))

  override def freeVars: Set[ObjectLevelVariable] = p1.freeVars union p2.freeVars

  def declNames: Set[String] = p1.declNames union p2.declNames
}

/**
 * Repetition that ends when the body fails.
 */
case class Star(p: DLProgram) extends DLProgram {
  override def toString: String = {
    p.toString + "*"
  }

  def subst(s: Substitution) = Star(p.subst(s))

  def groundBy(exceptions: Set[ObjectLevelVariable]): Star =
    new Star(p.groundBy(exceptions))

  override def freeVars: Set[ObjectLevelVariable] = p.freeVars

  def declNames: Set[String] = p.declNames
}
