package src.ship

import java.io.File

object DemoParser {

  /** Reads the files with the demo scripts
   *
   */
  def getMenuLines(file: File): List[(String, String)] = {
    val source = scala.io.Source.fromFile(file)
    val lines = try source.getLines.toList finally source.close()
    // A line that splits into three or more parts matches no case and is dropped.
    lines.flatMap(line => line.split("->").toList.map(_.trim) match {
      case m :: c :: Nil =>
        if (m.equalsIgnoreCase("submenu")) {
          // a submenu must point to a readable file, otherwise it is ignored
          val f = new File(c)
          if (f.exists && f.canRead)
            getMenuLines(f)
          else Nil
        }
        else
          List((m, c))
      // Without an arrow, the text serves as both label and command.
      case c :: Nil => List((c, c))
      case _ => Nil
    })
  }
}
