/*
 * Drives the Engine Room window on the Swing event thread. One test types commands into its
 * command field by setting the text and dispatching an Enter key press, then polls until the log
 * pane and the monitors table reflect them. The other fills a MonitorsPane directly and checks
 * that resetTable keeps just the listed formulas, renumbered from row zero.
 */
package src.ship

import org.junit.{Test => JTest, Assume}
import org.junit.Assert._
import java.awt.{Font, GraphicsEnvironment}
import java.awt.event.KeyEvent
import scala.swing.{Swing, ScrollPane, TextArea}

/** The Engine Room joins its panes to the engine; it needs a display (Xvfb in .ci/run). */
class EngineRoomTest {
  /**
   * Polls cond every 100 ms for up to 60 s, then asserts it once more, so a condition met late
   * still passes and a timeout fails with the message what.
   */
  def eventually(what: String)(cond: => Boolean) {
    val end = System.currentTimeMillis + 60000
    while (!cond && System.currentTimeMillis < end) Thread.sleep(100)
    assertTrue(what, cond)
  }

  @JTest def typedCommandsReachTheLogAndTheMonitorsTable() {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless)
    new TestDoor().fresh()
    var room: SHIPEngineRoom = null
    Swing.onEDTWait { room = new SHIPEngineRoom(new Font(Font.MONOSPACED, Font.PLAIN, 12)); room.visible = true }
    def typeCommand(s: String) = Swing.onEDTWait {
      room.command.text = s
      // The Enter key press dispatched to the peer submits the text just set, as a typed line
      // would be.
      room.command.peer.dispatchEvent(new KeyEvent(room.command.peer, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'))
    }
    typeCommand("help")
    eventually("help in the log")(room.logPane.text.contains("Commands"))
    typeCommand("init \"watch\" F x:On")
    eventually("a monitor row")(room.monitorsPane.programrow.nonEmpty)
    // A role fact with nothing after the colon cannot be parsed, so the log must report it.
    typeCommand("update x:")
    eventually("a parse error in the log")(room.logPane.text.contains("Parse error"))
    Swing.onEDTWait(room.dispose())
  }

  @JTest def resetTableKeepsTheListedRows() {
    val List(p, q, r) = List("a", "b", "c").map(s => Atom[Concept, ABoxFormula](ConceptAssertion(Const(s), ConceptConstant("On"))))
    var pane: MonitorsPane = null
    Swing.onEDTWait {
      pane = new MonitorsPane(new Font(Font.MONOSPACED, Font.PLAIN, 12))
      for (f <- List(p, q, r)) pane.updateTable(f, SHIPMonitorStatus(f, "", True, True, True, True, True))
      pane.resetTable(List(q, r))
    }
    // After resetting to q and r, q takes row 0 and r row 1, the table has two rows, and p's row
    // is gone.
    assertEquals((Map(q -> 0, r -> 1), 2), (pane.programrow, pane.table.rowCount))
    assertEquals(List("b:On", "c:On"), pane.data.toList.map(_(0).asInstanceOf[ScrollPane].viewportView.get.asInstanceOf[TextArea].text))
  }
}
