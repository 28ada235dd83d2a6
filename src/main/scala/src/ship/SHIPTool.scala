/*
 * Runs the engine as one actor that owns the current ontology, declarations, running programs,
 * top-level monitors, doors and started clients, all changed only inside its message handling.
 * Text commands are parsed and handed to processParseCmd, while command objects sent directly are
 * matched in receive. Every change of ontology goes through newState, which records the trace,
 * broadcasts the ontology and re-progresses each top-level monitor. stepPrograms then drives the
 * programs; when a step made a new state, it queues StepPrograms to itself and continues after the
 * other waiting messages.
 */
package src.ship

import akka.actor._
import java.io.{File, PrintWriter, StringWriter}
import scala.util.control.NonFatal
import src.BAALL.{EmergencyButtonActor, OntUpdaterBAALLLight, RollandClient, Visualizer}
import src.ship.external.WCPlanner
import src.ship.rest.BAALLApp

/**
 * The engine: every part sends its commands to SHIPTool.ref. An ActorRef sent to the engine makes
 * that actor a door, which gets all broadcasts.
 */
object SHIPTool {
  val system = ActorSystem("SHIPTool")
  /**
   * The first use of SHIPTool creates the actor system and the single engine actor that every part
   * messages.
   */
  val ref: ActorRef = system.actorOf(Props[SHIPToolActor], "engine")

  /** hosts and ports of the clients: clients.properties, each key overridable with -Dkey=value */
  val settings = new java.util.Properties
  // The properties file is read once, when SHIPTool is first used.
  settings.load(getClass.getResourceAsStream("/clients.properties"))
  /**
   * A system property wins over the file: -DRolland.port=9000 replaces Rolland.port. With neither
   * set, the result is null.
   */
  def setting(key: String): String = System.getProperty(key, settings.getProperty(key))
}

/** A running program: its original form, its continuation and the monitors started in it. */
class RunningProgram(val orig: DLProgram, var cont: DLEvaluation) {
  /**
   * -1 never equals the engine's state counter, which starts at 0, so the first stepPrograms
   * rebuilds the continuation.
   */
  var state = -1
  /**
   * Keyed by each monitor's original formula, holding the instance last seen in the continuation.
   * It is used to spot new progress and to report monitors that leave as succeeded.
   */
  var monitors: Map[FOLTL[Concept, ABoxFormula], MonitorExec] = Map.empty
}

class SHIPToolActor extends Actor with SHIPToolParser {
  var current: Ontology = Ontology(Nil, Nil, Nil)
  var decls: Map[String, DLDeclaration] = Map.empty
  var programs: List[RunningProgram] = Nil
  var monitors: List[MonitorExec] = Nil
  var doors: Set[ActorRef] = Set.empty
  var clients: Map[String, ActorRef] = Map.empty
  var trace = new SHIPTrace(100)
  /**
   * Counts states; stepPrograms compares it with each RunningProgram.state to notice a new one.
   */
  var state = 0
  /**
   * True while a StepPrograms message is queued, so at most one waits at a time.
   */
  var stepping = false

  def broadcast(msg: Any) { doors.foreach(_ ! msg) }

  def receive = {
    // Doors are a set, so sending the same actor twice registers it once.
    case door: ActorRef => doors += door
    case s: String =>
      // parseAll must consume the whole text. On a parse error only a log line is broadcast and no
      // command of the text runs.
      parseAll(cmdListParser, s) match {
        case Success(res, _) => processParseCmd(res)
        case NoSuccess(msg, in) => broadcast(Log("Parse error at " + in.pos + ": " + msg + "\n" + in.pos.longString))
      }
    case Update(phis, del) =>
      // A new state is made only when updatesimple yields an ontology; programs are stepped either
      // way.
      current.updatesimple(phis, del).foreach(o => newState(Appl("SHIPUpdate", Nil), o, None))
      stepPrograms()
    case Run(p) =>
      // The continuation is bound to the declarations known now; stepPrograms rebinds it at each
      // new state.
      programs :+= new RunningProgram(p, DLEvaluation(decls, p))
      stepPrograms()
    case Quit(p) =>
      // Every running program equal to p ends, and its monitors are dropped without a report.
      programs = programs.filterNot(_.orig == p)
    case Monitor(phi, desc) =>
      // orig and the current formula start equal; orig stays fixed as the monitor's identity in
      // every report.
      startMonitor(MonitorExec(phi, desc, phi))
    case MonitorPred(n, pars) =>
      // The printed predicate serves as the description, so ResetMonitors can match it.
      startMonitor(MonitorExec(DefPred(Pred(n, pars)), Pred(n, pars).toString, DefPred(Pred(n, pars))))
    case MonitorDecl(n, pars, desc, phi) =>
      declare(n, Predicate(n, pars, desc, phi))
    case d: DLDeclaration =>
      declare(declName(d), d)
    case ResetOntology(o) => resetOntology(o)
    case ResetProcesses(l) =>
      // An empty list ends all programs. Otherwise a program ends when it uses a listed
      // declaration name or prints as a listed string.
      programs = programs.filterNot(r => l.isEmpty || l.exists(n => r.orig.declNames.contains(n) || r.orig.toString == n))
    case ResetMonitors(l) =>
      // Only top-level monitors are affected. An empty list clears them all with one ResetMonitors
      // broadcast; otherwise each removed monitor gets its own MonitorDeletion.
      val (gone, kept) = monitors.partition(m => l.isEmpty || l.contains(m.desc) || l.contains(m.orig.toString))
      monitors = kept
      if (l.isEmpty) broadcast(ResetMonitors(l)) else gone.foreach(m => broadcast(MonitorDeletion(m.orig)))
    case ResetSHIPTool =>
      // Declarations are cleared before the reset, so resetOntology attaches no indirect-effect
      // rules to the empty ontology.
      programs = Nil
      monitors = Nil
      decls = Map.empty
      trace = new SHIPTrace(100)
      broadcast(MonitorsReset())
      resetOntology(Ontology(Nil, Nil, Nil))
    // Must stay before Show(n), which would otherwise take #ONTOLOGY as a declaration name.
    case Show("#ONTOLOGY") =>
      val w = new StringWriter
      current.toStringAux(new PrintWriter(w))
      broadcast(Log(w.toString))
    case Show(n) =>
      broadcast(Log(decls.get(n).map(n + ": " + _).getOrElse("No declaration " + n)))
    case Help() =>
      broadcast(Log(SHIPToolActor.help))
    case Trace =>
      broadcast(CurrentTrace(trace))
    case QueryCmd(phis) =>
      // Each substitution is printed on its own line.
      current.query(phis) match {
        case Nil => broadcast(Log("Query " + phis.mkString(", ") + ": no substitutions"))
        case substs => broadcast(Log("Query " + phis.mkString(", ") + ":\n" + substs.mkString("\n")))
      }
    case SaveOnt(f) =>
      // The extension chooses OWL or the .ont text form that OntologyParser reads.
      if (f.endsWith(".owl")) current.saveToOWLFile(new File(f)) else current.save(new File(f))
      broadcast(Log("Ontology saved to " + f))
    case s: Stop =>
      // Running programs are dropped, but top-level monitors stay.
      programs = Nil
      current.interruptReasoner()
      current.reasoner = None // an interrupted reasoner stays interrupted: the next one is fresh
      broadcast(s)
    case StartClient(n) => startClient(n)
    case StopClient(n) => stopClient(n)
    case StopClients => clients.keys.foreach(stopClient)
    case p: UCHPolling => broadcast(p)
    case p: RollandPosition2D => broadcast(p)
    case SHIPToolActor.StepPrograms =>
      // Cleared first so that this round may queue the next StepPrograms.
      stepping = false
      stepPrograms()
    case Exit() =>
      // Clients get their stop messages before the actor system terminates and the JVM exits.
      clients.keys.foreach(stopClient)
      SHIPTool.system.terminate()
      System.exit(0)
  }

  /**
   * A declaration with an existing name replaces it. Its indirect-effect rules go into the current
   * ontology at once, while resetOntology attaches all declarations to a new one.
   */
  def declare(n: String, d: DLDeclaration) {
    decls = decls.updated(n, d)
    current.addIndirectEffectRules(Map(n -> d))
    broadcast(DeclarationAdded(n))
  }

  def resetOntology(o: Ontology) {
    // Rules are attached before newState so that the first state built from o already has them.
    o.addIndirectEffectRules(decls)
    newState(Skip, o, None)
    // EmptyOntology is broadcast only when all three parts are empty, as after ResetSHIPTool.
    if (o.tbox.isEmpty && o.rbox.isEmpty && o.abox.isEmpty) broadcast(EmptyOntology)
    stepPrograms()
  }

  /** the ontology becomes o, reached by step (of program prog) */
  def newState(step: DLProgram, o: Ontology, prog: Option[DLProgram]) {
    // current is set first because startMonitor evaluates against current.
    current = o
    state += 1
    trace.enqueue((step, o))
    broadcast(CurrentOntology(o))
    prog.foreach(p => broadcast(ProgramUpdateAbox(p, o)))
    // The list is emptied and each monitor restarted; startMonitor appends only those still
    // undecided. With monitors a and b, where a is now satisfied, monitors ends as just b's
    // progressed copy.
    val running = monitors
    monitors = Nil
    running.foreach(startMonitor)
  }

  /** progresses monitor m on the current state; it stays only while undecided */
  def startMonitor(m: MonitorExec) {
    // The step runs on a copy built from m's fields, and any non-fatal exception becomes an Error
    // result.
    val res = try DLEvaluation(decls, MonitorExec(m.orig, m.desc, m.phi)).eval_step(current)
    catch { case NonFatal(e) => src.ship.Error(e.toString) }
    res match {
      case Done(_, nm: MonitorExec) => monitorSuccess(nm)
      // m.phi, the formula before this step, is reported as the last formula.
      case Fail(_, nm: MonitorExec) => monitorFailure(nm, m.phi)
      case Stutter(_, nm: MonitorExec, _) => nm.phi match {
        // A monitor that turns into a program is not kept. Run goes through the mailbox, so the
        // program starts after this message is handled.
        case RunProg(p) =>
          broadcast(MonitorStopAndStartProgram(nm.orig, p, nm.desc))
          self ! Run(p)
        case phi =>
          broadcast(MonitorProgress(nm.orig, phi, nm.desc))
          monitors :+= nm
      }
      case src.ship.Error(msg) => broadcast(Log("Monitor " + m.desc + ": " + msg))
      // Any other result, such as a Step, drops the monitor without a report.
      case _ =>
    }
  }

  def monitorSuccess(m: MonitorExec) {
    broadcast(MonitorSuccess(m.orig, m.desc))
    // Records a success entry with formula True at the current ontology; the state counter does
    // not change.
    trace.enqueue((MonitorExec(m.orig, m.desc, True), current))
  }

  def monitorFailure(m: MonitorExec, last: FOLTL[Concept, ABoxFormula]) {
    // The diagnosis is computed from the last formula against the current ontology.
    broadcast(MonitorFailure(m.orig, m.desc, last, FOLTL.diagnose_formula(current, last), m.phi))
    trace.enqueue((MonitorExec(m.orig, m.desc, FOLTL.False), current))
  }

  /** the monitors that programs started and that are still running in continuation p */
  def monitorsIn(p: DLProgram): List[MonitorExec] = p match {
    case m: MonitorExec => List(m)
    case Seq(p1, p2) => monitorsIn(p1) ++ monitorsIn(p2)
    case Par(p1, p2) => monitorsIn(p1) ++ monitorsIn(p2)
    case Alt(p1, p2) => monitorsIn(p1) ++ monitorsIn(p2)
    case Star(p1) => monitorsIn(p1)
    case _ => Nil
  }

  /**
   * Steps every program until it stutters or ends. A program that changed the ontology goes on
   * after the other messages waiting, so a program that changes it for ever does not block the
   * engine; one whose steps change nothing waits for the next state after 1000 steps.
   */
  def stepPrograms() {
    // Shared by all programs. Once one program makes a new state, the while condition stops every
    // later program in this round, and they run in the queued StepPrograms.
    var changed = false
    for (r <- programs) {
      var steps = 0
      var going = true
      // At most 1000 steps per program per round.
      while (going && steps < 1000 && !changed) {
        steps += 1
        if (r.state != state) {
          // a new state: monitors inside the program are progressed again from fresh copies
          r.cont = DLEvaluation(decls, r.cont.p.subst(Id()))
          r.state = state
        }
        val res = try r.cont.eval_step(current) catch { case NonFatal(e) => src.ship.Error(e.toString) }
        // a monitor not progressed again in this state is the same instance: reported once
        res.getStutteringMonitors.filterNot(m => r.monitors.get(m.orig).exists(_ eq m))
          .foreach(m => broadcast(MonitorProgress(m.orig, m.phi, m.desc)))
        var failed = false
        res match {
          // The program ends, but its last step may still make a new state.
          case Done(o, step) =>
            going = false
            changed = progStep(r, o, step)
          case Step(o, step, cont) =>
            r.cont = cont
            changed = progStep(r, o, step)
          case Stutter(_, _, cont) =>
            r.cont = cont
            going = false
          case Fail(_, step) =>
            step match {
              case m: MonitorExec =>
                // The failing monitor is reported with its last recorded formula, or with its
                // original one if it never progressed in this program.
                monitorFailure(m, r.monitors.get(m.orig).map(_.phi).getOrElse(m.orig))
              case _ =>
            }
            broadcast(ProgramFailure(r.orig))
            going = false
            failed = true
          case src.ship.Error(msg) =>
            broadcast(ProgramError(r.orig, msg))
            going = false
            failed = true
        }
        // On Done, Fail or Error the list is empty, so every recorded monitor counts as gone.
        val running = if (going || res.isInstanceOf[Stutter]) monitorsIn(r.cont.p) else Nil
        if (!failed)
          (r.monitors -- running.map(_.orig)).values.foreach(monitorSuccess)
        r.monitors = running.map(m => m.orig -> m).toMap
        // The for loop walks the list taken at its start, so removing r does not skip the next
        // program.
        if (!going && !res.isInstanceOf[Stutter]) programs = programs.filterNot(_ eq r)
      }
    }
    // Example: program A changes the state on its first step. Program B is not stepped now, and
    // the StepPrograms message steps both after the messages already waiting.
    if (changed && !stepping) {
      stepping = true
      self ! SHIPToolActor.StepPrograms
    }
  }

  /** a step of program r reached ontology o; true when that is a new state */
  def progStep(r: RunningProgram, o: Ontology, step: DLProgram): Boolean =
    // A step that returns the current ontology object itself makes no new state.
    if (o eq current) false
    else {
      newState(step, o, Some(r.orig))
      true
    }

  def startClient(n: String) {
    // host and port are defs, so they are read only for clients that use them.
    def host = SHIPTool.setting(n + ".host")
    def port = SHIPTool.setting(n + ".port").toInt
    if (clients.contains(n)) broadcast(Log("Client " + n + " is already running"))
    else {
      val props: Option[Props] = n match {
        case "WCPlanner" => Some(Props(WCPlanner))
        case "BAALLApp" => Some(Props(new BAALLApp(port)))
        case "Visualizer" => Some(Props(new Visualizer(host, port, false, self)))
        case "Yamamoto" => Some(Props(new Visualizer(host, port, true, self)))
        // Both names share one client class, and the name is passed to it.
        case "Rolland" | "Rolland2" => Some(Props(RollandClient(host, port, n, Set(self))))
        case "Light" => Some(Props(new OntUpdaterBAALLLight))
        case "EmergencyButton" => Some(Props(new EmergencyButtonActor))
        case _ => None
      }
      props match {
        case Some(p) =>
          // The client is a child of the engine actor and becomes a door. It gets the current
          // ontology directly because it missed earlier broadcasts.
          val client = context.actorOf(p)
          clients = clients.updated(n, client)
          doors += client
          client ! CurrentOntology(current)
          broadcast(Log("Client " + n + " started"))
        case None => broadcast(Log("Unknown client " + n))
      }
    }
  }

  def stopClient(n: String) {
    clients.get(n) match {
      case Some(client) =>
        // Removed from doors first so it gets no further broadcasts. Akka keeps the order of
        // messages from one sender, so "stop" arrives before the PoisonPill.
        doors -= client
        clients -= n
        client ! "stop"
        client ! PoisonPill
        broadcast(Log("Client " + n + " stopped"))
      case None => broadcast(Log("No client " + n + " is running"))
    }
  }
}

object SHIPToolActor {
  /**
   * Sent by the engine to itself to continue stepping programs.
   */
  case object StepPrograms

  /**
   * Broadcast as a log line on the help command.
   */
  val help: String =
    """Commands (separated by ;):
      |  load FILE                  load a .ont, .prg, .mon, .owl or command file
      |  update F, ... delete(a)    add ABox facts, delete individuals
      |  query F, ...               answer a conjunctive query
      |  run P / quit P             start / end a DL program
      |  init NAME(args)            start a declared monitor
      |  init "desc" FORMULA        start a monitor
      |  monitor NAME(x) = "desc" FORMULA   declare a monitor
      |  action / function / predicate / indirect effect ...   declare
      |  show NAME / show #ONTOLOGY / trace
      |  saveont FILE(.ont|.owl)
      |  reset [abox,proc,mon] / stop / pause MS
      |  startclient NAME / stopclient NAME / stopclients
      |  baallsync on|off / help""".stripMargin
}
