/*
 * Turns home-automation object states read through Linknx into ontology ABox updates. A TimerActor
 * wakes on each receive timeout and may first pull new button presses into the shared OntUpdater's
 * button history. While an ontology is loaded, it then reads all remote objects, records new or
 * changed ones in registeredObjects and modifiedObjects, and calls sendUpdates. sendUpdates
 * translates each modified object with translate2ABox, adds button-event assertions and deletions,
 * and sends one Update to SHIPTool.ref. A Stop message clears the ontology, and it makes the next
 * read treat every object as changed.
 */
package src.BAALL

import akka.actor.{ActorDSL, ActorLogging, ActorRef, ReceiveTimeout}
import src.ship.{
  DataRole, ABoxFormula, ConceptConstant, Update, JavaLogging, NamedRole, SHIPTool, ConceptParser,
  Const, ConceptAssertion, Literal, RoleAssertion, Builtin
}
import org.semanticweb.owlapi.reasoner.impl.OWLClassNode
import scala.collection.parallel.mutable.ParHashMap

/**
 * Holds the state shared with TimerActor: the mutable fields below are written by the actor and
 * consumed by sendUpdates.
 */
case class OntUpdater(lknx: Linknx, shipTool: ActorRef, registeredObjects : ParHashMap[String, LKNXObject])
  extends JavaLogging with ConceptParser
{

  /*
     Back annotation of device status:
     maps an object's class and its status value to the matching concept
  */
  val backMap = Map(
  "Light" -> Map("off" -> "Off",
                 "on" -> "On"),
  "Door" -> Map("off" -> "Closed",
                "on" -> "Open"),
  "DimLight" -> Map("63" -> "DimDark",
                    "127" -> "DimHalf",
                    "190" -> "DimBright",
                    "255" -> "DimOn",
                    "0" -> "DimOff"))

  /**
   * While null, translate2ABox returns an empty list and TimerActor skips remote reads.
   */
  var ontology: src.ship.Ontology = null
  /**
   * Newest first, because new objects are prepended; emptied at the end of each sendUpdates pass
   * that had work.
   */
  var modifiedObjects: List[LKNXObject] = List()

  var buttonHistory: BAALLButtons = new BAALLButtons()
  /**
   * Set by TimerActor after inserting button presses and cleared by sendUpdates once their
   * assertions are built.
   */
  var buttonHistoryChanged = false

  // Translates a changed LKNX object into ABox assertions
  def translate2ABox(x: LKNXObject): List[ABoxFormula] = {
    log.info("translate2Abox " + x + " " + ontology)
    // Each match below replaces res rather than appending to it, so for ValObject and SwitchObject
    // the last matching type wins.
    var res: List[ABoxFormula] = List()

    if (ontology == null) {
      log.warning("ontology is null! ")
      return List()
    }

    val pm = Builtin.prefixManager
    x match {

      // Example: for an individual typed DimLight with status 127, the map gives DimHalf; if
      // DimHalf(name) is not already answered, the result is DimHalf(name) plus hasauthority(name,
      // auser).
      case ValObject(name,status) => {
        log.info("check change on " + ValObject(name,status))
        val reasoner = ontology.getReasoner
        // Passing false asks the reasoner for all inferred types, not only direct ones, so a
        // subclass individual still finds its backMap entry.
        val types = reasoner.getTypes(
          ontology.getManager.getOWLDataFactory().getOWLNamedIndividual(":" + name, pm), false)
        log.info("types.size = " + types.getNodes().size)
        val iter = types.getNodes().iterator()
        while (iter.hasNext()) {
          val obj = iter.next().asInstanceOf[OWLClassNode]

          // The fragment of the class's representative IRI is the backMap key, e.g. "Light".
          backMap.get(obj.getRepresentativeElement().getIRI().getFragment()) match {
            case Some(m) => {
              log.info("found backmap " + m)
              m.get(status.toString) match {
                case Some(s) => {
                  log.info("Query1 " + (ConceptConstant(s) mkAssertion Const(name)))

                  if (ontology.query(ConceptConstant(s) mkAssertion Const(name)).isEmpty) {
                    res = List((ConceptConstant(s) mkAssertion Const(name)),
                      NamedRole("hasauthority").roleAssert(Const(name), Const("auser")))
                  }
                  log.info("Result = " + res)
                }
                case _ => ()
              }
            }
            case _ => ()
          }

        }
        // Reached when no type or status matched, or when the mapped concept already holds; the
        // raw status is then asserted as an integer data value.
        if (res.isEmpty) {
          println("Translating " + x)
          res = List(Builtin.dataRoleHasIntegerValue.roleAssert(Const(name),Literal(status.toString)))
        }
      }
      case PosObject(name, pos) => {
        // A position is only asserted when it is a known individual of Position; otherwise the
        // change is just logged.
        if (ontology.query(ConceptAssertion(Const(pos),ConceptConstant("Position"))).isEmpty) {
          log.info("Unknown object position " + pos + " for object " + name)
        } else {
          res = List(RoleAssertion(Const(name), Const(pos), NamedRole("at")))
        }
      }
      // The boolean status selects key "on" or "off", so a Door set to true becomes Open(name).
      // There is no integer fallback here: if the concept already holds, res stays empty.
      case SwitchObject(name,status) => {
        log.info("check change on " + SwitchObject(name, status))
        val reasoner = ontology.getReasoner
        val types = reasoner.getTypes(
          ontology.getManager.getOWLDataFactory().getOWLNamedIndividual(":" + name, pm), false)
        log.info("types.size = " + types.getNodes().size)

        val iter = types.getNodes().iterator()
        while (iter.hasNext()) {
          val obj = iter.next().asInstanceOf[OWLClassNode]

          backMap.get(obj.getRepresentativeElement().getIRI().getFragment()) match {
            case Some(m) => {
              log.info("found map " + m + " result is " + m.get(if (status) "on" else "off"))
              val assertion = ConceptAssertion(Const(name), ConceptConstant(m.get(if (status) "on" else "off").get))
              if (ontology.query(assertion).isEmpty) {
                res = List(assertion,
                  NamedRole("hasauthority").roleAssert(Const(name), Const("auser")))
              }

              log.info("Result = " + res)
            }
            case None => ()
          }

        }

      }
      case JSonObject(n,v) => {
        log.warning("Ignoring " + JSonObject(n,v) + " in translate2abox")
        res = List()
      }

      // Both branches build the same hasStringValue assertion with v as the literal.
      case StringObject(n, v) => {
        println(x + " " + isLiteral(v))
        if (isLiteral(v)) {
          res = List(RoleAssertion(Const(n), Literal(v), DataRole("hasStringValue")))
          log.info("Result = " + res)
        } else { res = List(RoleAssertion(Const(n), Literal(v), DataRole("hasStringValue"))) }

        log.info("Ignoring Baall StringObject " + x)
      }
      case x => {
        log.info("Ignoring Baall Object " + x)
      }
    }
    res
  }

  /*
     Insert button press data into ABox
     and send everything to SHIPTool
  */
  def sendUpdates(): Unit = {
    // Locks this OntUpdater so that one pass reads and clears the pending state as a unit.
    synchronized {
      if (modifiedObjects.nonEmpty || buttonHistoryChanged) {
        log.info("modified objects: " + modifiedObjects)
        var aboxupdates = List[ABoxFormula]()
        var aboxdeletes = List[Const]()
        modifiedObjects.foreach(
          obj => {
            val res = translate2ABox(obj)
            log.info("res is " + res)
            // A translation is kept only when it is non-empty, an ontology exists, and querying
            // the whole list returns nothing.
            if (res != List() && ontology != null && ontology.query(res).isEmpty) {
              aboxupdates = res ++ aboxupdates
            }
          }
        )
        if (buttonHistoryChanged) {
          println("New ButtonEvents in Order")
          buttonHistory.getButtons.foreach(b => println("buttonevent_" + b.time))
          (buttonHistory.getButtons :\ (None:Option[BAALLButtonEvent]))((b,last) => {aboxupdates = aboxupdates ++ b.toOntology(ontology,last); Some(b)})
          // Each obsolete press becomes a deletion of its buttonevent_<time> individual.
          buttonHistory.obsoleteButtons.foreach(b => { if (ontology != null) { aboxdeletes = aboxdeletes :+ Const("buttonevent_"+ b.time) }})
          buttonHistoryChanged = false
        }
        // Deletions travel only together with updates; with no updates they are dropped.
        if (aboxupdates.nonEmpty) {
          log.info("send updates " + aboxupdates + "   Deleting: " + aboxdeletes)
          SHIPTool.ref ! Update(aboxupdates,aboxdeletes)
        }

        modifiedObjects = List()
      }
    }
  }

}

/**
 * Fires on a ReceiveTimeout after timeout milliseconds without any message.
 */
class TimerActor(u: OntUpdater,timeout: Int, isYamamoto: Boolean) extends ActorDSL.ActWithStash with ActorLogging {
  import scala.concurrent.duration._
  import context._


  // after duration, a ReceiveTimeout message triggers
  setReceiveTimeout(timeout.millisecond)

  /**
   * While true, the next read marks every known object as modified even if it is unchanged, so the
   * whole state is reasserted.
   */
  var reset = true

  def readRemoteStatus(): Unit = {

    val objects = u.lknx.readAllObjects()
    synchronized {
          for (obj <- objects) {
            u.registeredObjects get u.lknx.getName(obj) match {
              case Some(o) => {
                if (reset || !(o == obj)) {
                  log.info("compare " + o + " with " + obj)
                  u.registeredObjects put (u.lknx.getName(obj), obj)
                  u.modifiedObjects = obj :: u.modifiedObjects
                }
              }
              case None => {
                log.warning("object " + obj + " not registered in " + u.registeredObjects)
                u.registeredObjects put (u.lknx.getName(obj), obj)
                u.modifiedObjects = obj :: u.modifiedObjects
              }
            }
          }
    }

    // Called outside the block because sendUpdates takes its own lock.
    u.sendUpdates()
  }

  override def receive: Receive = {
    case _: src.ship.Stop => {
      log.warning("Timeractor received Stop")
      reset = true
      u.ontology = null
    }
    case ReceiveTimeout => {
      // With isYamamoto set, button presses are never read.
      if (!isYamamoto) {
        u.lknx.readLastButton() match {
          // Only a non-empty list of presses sets the change flag.
          case buttons @ (_ :: _) => {
            buttons.foreach(u.buttonHistory.insertButton)
            u.buttonHistoryChanged = true
          }
          case _ => ()
        }
      }
      // reset is cleared only after a read made while an ontology is present, so a full resend
      // always follows a Stop.
      if (u.ontology != null) {
        readRemoteStatus()
        if (reset) {
          reset = false}
      }

    }
  }
}
