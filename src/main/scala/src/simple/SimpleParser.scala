/*
 * Reads a menu file into (name, command) pairs, splitting each line on "->" and inlining the
 * entries of readable files named by "submenu" lines.
 */
package src.simple

import java.io.File
import scala.io.Source

object SimpleParser {

  def getMenuLines(file : File) : List[(String,String)] = {
    val source = Source.fromFile(file)
    val lines = try source.getLines.toList finally source.close()
    lines.flatMap(line => {
        //split name and command
        line.split("->").toList.map(w => w.trim) match {
          case m :: c :: List() if m.equalsIgnoreCase("submenu") =>
            val f = new java.io.File(c)
            if (f.exists && f.canRead) {
              getMenuLines(f)
            }
            else List()
          case m::c::List() => List((m,c))
          // A line without "->" serves as both name and command, e.g. "quit" gives
          // ("quit","quit"); lines with three or more parts are dropped.
          case c :: List() => List((c,c))
          case _ => List()
        }
      }
    )
  }

}
