/*
 * Turns SHIPTool console text into command messages and sends them to the SHIPTool actor. The
 * ercmd alternatives are tried in order, and each yields a message object, or a list of them for
 * reset. Load reads a file and parses its contents with a parser picked by the file extension.
 * cmdListParser reads semicolon-separated commands, and processParseCmd then walks the result and
 * sends each message on.
 */
package src.ship

import akka.actor._

/**
 * Parser for the SHIPTool commands
 */

trait SHIPToolParser extends ProgramAndMonitorParser with OntologyParser {

  /** SHIPTool commands */
  def ercmd: Parser[Any] =
    "trace" ^^ { case _ => Trace } |
      "pause" ~ decimalNumber ^^ {
        // The number is slept as milliseconds while parsing, then Trace is returned; a value like
        // "1.5" or one beyond Int range fails parseInt and sleeps 100 ms instead.
        case _ ~ s => {
          try {
            val i = Integer.parseInt(s)
            log warning "Waiting " + i;
            Thread.sleep(i);
            Trace
          }
          catch { case _: NumberFormatException => Thread.sleep(100); Trace }
        }
      } |
      "startclient" ~ string ^^ { case _ ~ s => StartClient(s) } |
      "stopclients" ^^ { case _ => StopClients } |
      "stopclient" ~ string ^^ { case _ ~ s => StopClient(s) } |
      saveOnt |
      "ontology" ^^ { case _ => Show("#ONTOLOGY") } |
      "show" ~ ("#ONTOLOGY" | string) ^^ { case "show" ~ n => Show(n) } |
      "help" ^^ { case "help" => Help() } |
      "stop" ^^ { case "stop" => Stop() } |
      "baallsync" ~ ("on" | "off") ^^ { case _ ~ "on" => UCHPolling(true); case _ ~ "off" => UCHPolling(false) } |
      dlquery |
      dlrunprog |
      dlquitprog |
      runmonitor |
      dladdmonitor |
      dlaboxupdate |
      dlresetparser |
      loadfile |
      dldecl

  def saveOnt: Parser[Any] =
    "saveont" ~ pathparser ^^ { case (_ ~ filename) => SaveOnt(filename) }

  def dlquery: Parser[Any] =
    ("query" ~ repsep(aboxformulaprim, ",") ^^ {
      case _ ~ formulas => QueryCmd(formulas)
    })

  // commands to be processed by backend

  def dlrunprog: Parser[Any] =
    "run" ~ dlpostfix ^^ { case _ ~ p => Run(p.ground) }

  def dlquitprog: Parser[Any] =
    "quit" ~ dlpostfix ^^ { case _ ~ p => Quit(p.ground) }

  // defining new monitors

  def runmonitor: Parser[Any] =
    ("init" ~ string ~ parameterdecls ^^ {
      case _ ~ name ~ pars =>
        // Each declared variable becomes a constant of the same name, so the monitor watches the
        // predicate applied to its own parameter names.
        val pred = Pred(name, pars.map { case Var(n) => Const(n) });
        Monitor(DefPred(pred), pred.toString);
      }
      | "init" ~ quotedstring ~ foltl ^^ {
        case _ ~ desc ~ phi => Monitor(phi.ground, desc)
      })

  def dladdmonitor: Parser[MonitorDecl] =
    ("monitor" ~ string ~ parameterdecls ~ "=" ~ quotedstring ~ foltl ^^ {
      case _ ~ name ~ pars ~ _ ~ desc ~ phi => MonitorDecl(name, pars, desc, phi)
    })

  def dlaboxupdate: Parser[Any] =
    "update" ~ aboxformulasordeleteind ^^ {
      case _ ~ part =>
        // Formulas are grounded, and variables in the delete list become constants of the same
        // name while other elements pass through unchanged.
        Update(part._1.map(_.ground), part._2.map { case Var(v) => Const(v); case c => c }.asInstanceOf[List[Const]])
    }

  def dlresetparser: Parser[List[SHIPEngineGUICommand]] =
    "reset" ~ opt(repsep("abox" | "proc" | "mon", ",")) ^^ {
      // foldRight keeps the listed order, so "reset mon, abox" gives ResetMonitors then an empty
      // ResetOntology.
      case "reset" ~ Some(a :: xs) => (a :: xs).foldRight(List[SHIPEngineGUICommand]())(
        (s: String, c: List[SHIPEngineGUICommand]) => s match {
          case "abox" => ResetOntology(Ontology(List(), List(), List())) :: c;
          case "proc" => ResetProcesses(List()) :: c;
          case "mon" => ResetMonitors(List()) :: c
        })
      // A bare "reset", or an empty list of parts, resets the whole tool.
      case "reset" ~ _ => List(ResetSHIPTool)
    }

  def cmdListParser: Parser[List[Any]] = repsep(ercmd, ";")

  def loadfile: Parser[Any] =
    "load" ~ pathparser ^^ {
      case "load" ~ filename => {
        log.info("loading file: " + filename);
        val file = new java.io.File(filename)
        // handle http or file URLs for OWL files
        val isOwlFile = (filename.endsWith(".owl") || filename.endsWith(".rdf") || filename.endsWith("XML"))
        // has to be last choice, since it never fails!
        var pa: Parser[Any] = cmdListParser
        // OWL names skip the file check because they may be http or file URLs.
        if (file.exists && file.isFile && file.canRead || isOwlFile) {
          // The text after the last dot picks the parser: ".mon" reads a sequence of monitor
          // declarations, and an unknown extension keeps the command-list parser.
          val dotpos = filename.lastIndexOf('.')
          if (dotpos >= 0) {
            pa =
              filename.substring(dotpos) match {
                case ".prg" => dldecl
                case ".ont" => ontology
                case ".mon" => rep(dladdmonitor)
                case _ => pa
              }
          } // if no specific extension has been given, try the last resort parser
          // A failed OWL load is logged and yields Nil, so nothing is sent.
          if (isOwlFile)
            (if (filename.startsWith("http://") || filename.startsWith("file://")) OWL2Ontology.fromIRIString(filename)
            else OWL2Ontology.fromFile(file)) match {
              case Some(o) => o
              case None => { log.error("could not load OWL ontology " + filename); Nil }
            }
          else {
            val reader = new java.io.FileReader(file)
            // On a parse error the position is logged and an empty list is returned, so no
            // commands from the file run.
            try parseAll(pa, reader) match {
              case Success(s, _) => s
              case NoSuccess(msg, in) =>
                log.error("Parse error at " + in.pos + ": " + msg); List()
            } finally reader.close()
          }
        } else {
          log.error("File not found or unreadable " + filename + "\n" + "CWD " + System.getProperty("user.dir"));
          List()
        }
      }
    }

  /** process parsed commands */

  def processParseCmd(res: Any) {
    res match {
      // For a map, only its values are sent as messages.
      case m: Map[_, _] => m.values.map(SHIPTool.ref ! _)
      // Lists, including nested ones from load or reset, are walked recursively in order.
      case l: List[Any] => l.map(processParseCmd)
      case Ontology(_, _, _) => SHIPTool.ref ! ResetOntology(res.asInstanceOf[Ontology])
      case _ => SHIPTool.ref ! res
    }
  }
}
