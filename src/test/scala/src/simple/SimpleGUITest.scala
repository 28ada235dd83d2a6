/*
 * Runs SimpleGUI windows against the engine and is skipped without a display. One test registers a
 * SimpleGUI actor with the tool and adds a patient through its text field and button. It then
 * waits until the patient's pane lists the guideline monitors and one of them turns green. The
 * other test clicks a SimpleBoxPanel before any patient is chosen and checks that the engine still
 * has no Marker declaration.
 */
package src.simple

import akka.actor.ActorDSL
import java.awt.{Color, Font, GraphicsEnvironment}
import org.junit.{Assume, Test => JTest}
import org.junit.Assert._
import scala.swing.{ScrollPane, Swing}
import src.ship._

/** SimpleGUI opens windows: run under Xvfb (.ci/run); skipped when headless. */
class SimpleGUITest {
  /**
   * Unlike the other test helpers, this fails as soon as the deadline passes, checking the time
   * before each wait.
   */
  def await(what: String)(cond: => Boolean) {
    val end = System.currentTimeMillis + 60000
    while (!cond) { assertTrue("no " + what, System.currentTimeMillis < end); Thread.sleep(100) }
  }

  def guideline(name: String): FOLTL[Concept, ABoxFormula] = DefPred(Pred(name, List(Const("Ann"))))

  @JTest def addedPatientGetsItsGuidelineMonitors() {
    Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless)
    val door = new TestDoor().fresh()
    // Set on the actor's thread and read by the test thread, hence volatile.
    @volatile var gui: SimpleGUI = null
    val ref = ActorDSL.actor(SHIPTool.system)({ gui = new SimpleGUI(new Font(Font.SANS_SERIF, Font.PLAIN, 12), "SIMPLE"); gui })
    SHIPTool.ref ! ref
    door.expect { case DeclarationAdded("StableGuideline") => }
    await("ontology")(gui.ont.isDefined)

    Swing.onEDT { gui.boxes.textfield.text = " Ann "; gui.boxes.b1.peer.doClick() }
    door.expect { case CurrentOntology(o) if o.abox.exists(_.toString == "Ann:Patient") => }
    def pane = gui.PatientMap("Ann")._1.get.contents.head.asInstanceOf[PatientBoxPanel].pane
    // The pane is looked up again on each poll, once Ann has an entry.
    await("Ann's monitors")(gui.PatientMap.contains("Ann") &&
      pane.programrow.keySet == Set(guideline("AspirinGuideline"), guideline("StableGuideline")))

    // a kept guideline turns green in Ann's pane
    SHIPTool.ref ! "run DiagnoseSTABLE(Ann); run PrescribeOMT(Ann)"
    // Column 1 of the guideline's row holds a scroll pane whose view background shows the monitor
    // state.
    def colour = pane.data(pane.programrow(guideline("StableGuideline")))(1).asInstanceOf[ScrollPane].viewportView.get.background
    await("green")(colour == Color.GREEN)
    SHIPTool.system.stop(ref)
    gui.frame.dispose()
  }

  @JTest def updateSendsNoCommandChosenBeforeAPatientWasSet() {
    Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless)
    val door = new TestDoor().fresh()
    Swing.onEDTWait {
      val boxes = SimpleBoxPanel(door.ref, Nil)
      boxes.SymptomCombo.selection.index = 2 // no patient yet
      boxes.textfield.text = "Ann"; boxes.b1.peer.doClick()
      boxes.b6.peer.doClick()
    }
    SHIPTool.ref ! "show Marker"
    // The first ProgramError or Marker log after the clicks must be this answer to show, so
    // nothing sent by the clicks may match before it.
    assertEquals("No declaration Marker", door.expect { case p: ProgramError => p; case Log(s) if s.contains("Marker") => s })
  }
}
