/*
 * Exercises the engine end to end through a TestDoor: each test resets the tool, sends typed
 * commands and waits for the messages the engine emits, such as ontologies, logs, and program and
 * monitor events. Two temporary files hold a small world, with d Closed and w at hall, and the
 * declarations Open, Close, Go and the indirect effect Lit. Because expect drops every message
 * before the one it matches, the expectations within a test follow the order in which the engine
 * sends its messages.
 */
package src.ship

import org.junit.{Test => JTest}
import org.junit.Assert._
import java.io.{File, PrintWriter}

class EngineTest {
  object P extends SHIPToolParser

  /**
   * Writes text to a fresh temporary file with the given extension and returns its path, ready to
   * follow a load command.
   */
  def file(ext: String, text: String): String = {
    val f = File.createTempFile("engine", ext)
    val w = new PrintWriter(f); w.print(text); w.close()
    f.getPath
  }

  val world = file(".ont", "%TBOX\nDisjoint(Open, Closed)\n%RBOX\nat:Thing -> Thing\nsize:Thing * integer\n%ABOX\nd:Closed\n(w, hall):at\n")
  val decls = file(".prg",
    """action Open(x) = { pre: x:Closed effect: x:Open }
      |action Close(x) = { pre: x:Open effect: x:Closed }
      |action Go(w, p) = { pre: w:Wheelchair effect: (w, p):at }
      |indirect effect Lit = { init = x:Open causes = :hall:Bright }""".stripMargin)

  /**
   * Waits for the next ontology with a non-empty ABox and returns its facts as strings; each call
   * consumes one such message.
   */
  def abox(door: TestDoor): List[String] = door.expect { case CurrentOntology(o) if o.abox.nonEmpty => o }.abox.map(_.toString)

  @JTest def updateReplacesContradictedFactsAndDeletes() {
    val door = new TestDoor().fresh("load " + world, "update (w, kitchen):at, x:Thing", "update delete(x)")
    // The first non-empty ABox is the loaded world, taken before the update; the second comes
    // after it.
    abox(door)
    val after = abox(door)
    assertTrue(after.contains("(w, kitchen):at"))
    // Once the new location of w is added, its old one at hall is gone.
    assertFalse(after.contains("(w, hall):at"))
    // The third ABox comes after delete(x), and no fact about x is left in it.
    assertFalse(abox(door).exists(_.startsWith("x")))
  }

  @JTest def queryAnswersOrSaysNone() {
    val door = new TestDoor().fresh("load " + world, "query (w, p):at", "query x:Open", "update (d, 5):size", "query (:d, v):size")
    // Each log call takes the next Query log, so the three checks follow the three answered
    // queries in order; x:Open has no answer because d is only Closed.
    assertTrue(door.log("Query").contains("p -> hall"))
    assertTrue(door.log("Query").contains("no substitutions"))
    assertTrue(door.log("Query").contains("v -> 5"))
  }

  @JTest def lowercaseConceptNamesMeanOneClass() {
    val door = new TestDoor().fresh("load " + file(".ont", "%TBOX\nlamp < device\n%ABOX\nk:lamp\n"), "query x:device", "query x:lamp")
    assertTrue(door.log("Query").contains("x -> k"))
    assertTrue(door.log("Query").contains("x -> k"))
  }

  @JTest def actionWaitsForItsPreconditionAndIndirectEffectsFollow() {
    // Go needs w:Wheelchair, which the world lacks, and Close needs d:Open, so both programs wait
    // until the updates below supply these facts.
    val door = new TestDoor().fresh("load " + world, "load " + decls, "run Go(w, kitchen)", "run (Close(d); Open(d))")
    // The updates are sent only after Lit was added, so the indirect effect can apply to them.
    door.expect { case DeclarationAdded("Lit") => }
    SHIPTool.ref ! "update w:Wheelchair"
    val moved = door.expect { case ProgramUpdateAbox(Appl("Go", _), o) => o.abox.map(_.toString) }
    assertTrue(moved.contains("(w, kitchen):at"))
    SHIPTool.ref ! "update d:Open"
    // Once d:Open holds, Close(d) runs first and adds d:Closed; Open(d) then adds d:Open again,
    // and with it Lit adds hall:Bright.
    door.expect { case ProgramUpdateAbox(_, o) if o.getDiff._2.exists(_.toString == "d:Closed") => }
    val opened = door.expect { case ProgramUpdateAbox(_, o) if o.abox.exists(_.toString == "d:Open") => o.abox.map(_.toString) }
    assertTrue(opened.contains("hall:Bright"))
  }

  @JTest def programsEndWithErrorFailureOrQuit() {
    // Each run ends in a different way: an unknown name, Open with no arguments, a test that fails
    // because d is Closed, and a Go program ended by quit before its precondition holds.
    val door = new TestDoor().fresh("load " + world, "load " + decls, "run Nope(d)", "run Open()", "run [d:Open]?", "run Go(w, p)", "quit Go(w, p)",
      "update w:Wheelchair", "query w:Wheelchair")
    door.expect { case ProgramError(Appl("Nope", _), msg) => assertTrue(msg.contains("Nope")) }
    door.expect { case ProgramError(Appl("Open", Nil), msg) => assertTrue(msg.contains("Assertion")) }
    door.expect { case ProgramFailure(p) => assertEquals(Test(List(P.parseABox("d:Open").ground)), p) }
    // A ProgramUpdateAbox arriving before the final query's log would mean that the quit Go
    // program still ran after w:Wheelchair was added.
    door.expect { case ProgramUpdateAbox(_, _) => fail("quit program ran"); case Log(q) if q.startsWith("Query") => }
  }

  @JTest def compoundProgramStepsThroughItsConstructs() {
    val door = new TestDoor().fresh("load " + world, "load " + decls,
      "run ((Open(d) +> skip); switch { case :d:Open => Close(d) }; forall x:Closed => Open(x))")
    // The expected diffs are d:Open from the first action, then d:Closed from the switch, then
    // d:Open again from forall over the closed individuals.
    val opened = door.expect { case ProgramUpdateAbox(_, o) if o.getDiff._2.exists(_.toString == "d:Open") => o }
    door.expect { case ProgramUpdateAbox(_, o) if o.getDiff._2.exists(_.toString == "d:Closed") => }
    door.expect { case ProgramUpdateAbox(_, o) if o.getDiff._2.exists(_.toString == "d:Open") => }
    // The first opening already triggered Lit, so hall:Bright is in that ABox.
    assertTrue(opened.abox.exists(_.toString == "hall:Bright"))
  }

  @JTest def monitorsProgressSucceedFailAndStartPrograms() {
    // The three monitors are the named predicate Opens on d, a formula requiring that d never
    // opens, and one that starts Close(d) while d is Closed.
    val door = new TestDoor().fresh("load " + world, "load " + decls, "monitor Opens(x) = \"opens\" F x:Open",
      "init Opens(d)", "init \"never open\" G not d:Open", "init \"then close\" d:Closed and X run Close(d)")
    door.expect { case MonitorProgress(DefPred(Pred("Opens", List(Const("d")))), _, "opens") => }
    door.expect { case MonitorProgress(_, _, "never open") => }
    door.expect { case MonitorStopAndStartProgram(_, Appl("Close", _), "then close") => }
    SHIPTool.ref ! "update d:Open"
    door.expect { case MonitorSuccess(DefPred(_), "opens") => }
    // Opening d fulfils F x:Open and breaks G not d:Open; the failure carries Not(True) as its
    // last field.
    door.expect { case MonitorFailure(_, "never open", _, _, Not(True)) => }
    door.expect { case ProgramUpdateAbox(Appl("Close", _), _) => }
    SHIPTool.ref ! "trace"
    val trace = door.expect { case CurrentTrace(t) => t.toString }
    // The trace lists each input and program step with its removed and added facts, and each
    // monitor verdict, in these textual forms.
    for (line <- List("INPUT> -d:Closed, ", "+d:Open", "Monitor success 'opens'", "Monitor failure 'never open'", "Close(d)> -d:Open, +d:Closed"))
      assertTrue(trace, trace.contains(line))
  }

  @JTest def showSaveLoadAndReset() {
    val owl = File.createTempFile("engine", ".owl").getPath
    val ont = File.createTempFile("engine", ".ont").getPath
    val door = new TestDoor().fresh("load " + world, "load " + decls, "show #ONTOLOGY; ontology", "show Open", "help",
      "saveont " + ont, "saveont " + owl)
    // Of the two %TBOX logs from the show command, the first must list the ABox fact too; the next
    // call passes over the second.
    assertTrue(door.log("%TBOX").contains("(w, hall):at"))
    door.log("%TBOX")
    assertTrue(door.log("Open:").contains("Open(x)"))
    door.log("Commands")
    door.log("Ontology saved to " + owl)
    // Each saved file, in the text and in the OWL format, is loaded into an emptied ABox and must
    // bring d:Closed back.
    for (f <- List(ont, owl)) {
      SHIPTool.ref ! "reset abox; load " + f
      door.expect { case EmptyOntology => }
      assertTrue(f, door.expect { case CurrentOntology(o) if o.abox.nonEmpty => o }.abox.exists(_.toString == "d:Closed"))
    }
    // After reset mon the monitor list is empty, and after stop the later update still changes the
    // ontology.
    SHIPTool.ref ! "init \"m\" F d:Open; reset mon; stop; pause 10"
    door.expect { case MonitorProgress(_, _, "m") => }
    door.expect { case ResetMonitors(Nil) => }
    door.expect { case Stop() => }
    door.expect { case CurrentTrace(_) => }
    SHIPTool.ref ! "update d:Open"
    door.expect { case CurrentOntology(o) if o.abox.exists(_.toString == "d:Open") => }
  }
}
