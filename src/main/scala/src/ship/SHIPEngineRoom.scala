package src.ship

import akka.actor.ActorDSL._
import java.awt.Font
import java.io.File
import scala.swing._
import scala.swing.event._

/**
 * The Engine Room: a command field, the log and the monitors table, joined to the engine. The
 * arguments are files to load; a file ending in .demo is a demo menu (DemoParser's lines).
 */
object SHIPEngineRoom {
  def main(args: Array[String]) {
    Swing.onEDT {
      val font = new Font(Font.MONOSPACED, Font.PLAIN, 12)
      new SHIPEngineRoom(font).visible = true
      for (f <- args)
        if (f.endsWith(".demo")) new DemoHelperDialog(font, f, DemoParser.getMenuLines(new File(f))).open()
        else SHIPTool.ref ! ("load " + f)
    }
  }
}

class SHIPEngineRoom(textfont: Font) extends MainFrame {
  title = "ship Engine Room"
  val logPane = new LogPane(textfont)
  val monitorsPane = new MonitorsPane(textfont)
  val command = new TextField { font = textfont }
  SHIPTool.ref ! actor(SHIPTool.system)(new SHIPRoomLog(logPane))
  SHIPTool.ref ! actor(SHIPTool.system)(new SHIPGUIMonitors(monitorsPane))
  contents = new BorderPanel {
    layout(command) = BorderPanel.Position.North
    layout(new SplitPane(Orientation.Horizontal, new ScrollPane(logPane), monitorsPane)) = BorderPanel.Position.Center
  }
  listenTo(command.keys)
  reactions += {
    case KeyPressed(`command`, Key.Enter, _, _) =>
      SHIPTool.ref ! command.text
      command.text = ""
  }
  override def closeOperation() { SHIPTool.ref ! Exit() }
  pack()
}
