package src.BAALL

import akka.actor.{ActorRef, ReceiveTimeout}
import src.math.{Point, Segment}

import scala.concurrent.duration._
import scala.language.postfixOps
import scala.xml.NodeSeq.seqToNodeSeq
import scala.xml._
import src.ship._
import src.ship.external.PathCoordination

import scala.xml.pull.{ProducerConsumerIterator, XMLEvent}

object RollandObjectDecoder1 {
  private def attrMatch(d: Node, attrname: String): Option[String] = {
    if ((d \ ("@" + attrname)).isEmpty)
      None
    else
      Some((d \ ("@" + attrname)).toString())
  }

  def fromXML(cmd: Node): List[RollandObject] = {
    cmd match {
      case <OdometryPose2D/> =>
        (attrMatch(cmd, "x"), attrMatch(cmd, "y"), attrMatch(cmd, "rotation")) match {
          case (Some(x), Some(y), Some(rotation)) => List(OdometryPose2D(x, y, rotation))
          case _ => List()
        }
      case <LocalizedPose2D/> =>
        (attrMatch(cmd, "x"), attrMatch(cmd, "y"), attrMatch(cmd, "rotation")) match {
          case (Some(x), Some(y), Some(rotation)) => List(LocalizedPose2D(x, y, rotation))
          case _ => List()
        }
      case <TargetReachedState/> =>
        attrMatch(cmd, "trs") match {
          case Some(s) => List(TargetReachedState(s == "TRUE"))
          case None => List()
        }
      case <DrivingDestination>{ _* }</DrivingDestination> =>
        val nodelist = cmd.asInstanceOf[Elem].child.toList
        val cmdlist: List[NavigationGraphEdge] =
          nodelist.flatMap(n => fromXML(n).filter(c => c.isInstanceOf[NavigationGraphEdge]).asInstanceOf[List[NavigationGraphEdge]])
        (attrMatch(cmd, "label"), attrMatch(cmd, "x"), attrMatch(cmd, "y")) match {
          case (Some(l), Some(x), Some(y)) =>
            List(DrivingDestination(PosPrefix.add(l), x, y,
              cmdlist.sortWith((e1, e2) => e1.targetNode <= e2.targetNode)))
          case _ => List()
        }
      case <DrivingDestinations>{ _* }</DrivingDestinations> =>
        val nodelist = cmd.asInstanceOf[Elem].child.toList
        val cmdlist =
          nodelist.flatMap(n => fromXML(n).filter(c => c.isInstanceOf[DrivingDestination]).asInstanceOf[List[DrivingDestination]])
        List(DrivingDestinations(cmdlist.sortWith((d1, d2) => d1.label <= d2.label)))
      case <NavigationGraphEdge/> =>
        (attrMatch(cmd, "direction"), attrMatch(cmd, "type"), attrMatch(cmd, "targetNode")) match {
          case (Some(dir), Some(tp), Some(tn)) => List(NavigationGraphEdge(dir, tp, PosPrefix.add(tn)))
          case _ => List()
        }
      case <SetNavigationDestination/> =>
        attrMatch(cmd, "label") match {
          case Some(l) => List(SetNavigationDestination(PosPrefix.add(l)))
          case None => List()
        }
      case <NavigationDestination/> =>
        attrMatch(cmd, "label") match {
          case Some(l) => List(NavigationDestination(PosPrefix.add(l)))
          case None => List()
        }
      case <FRAMEINFO/> =>
        (attrMatch(cmd, "Version"), attrMatch(cmd, "Time")) match {
          case (Some(v), Some(t)) => List(FrameInfo(v, t))
          case _ => List()
        }
      case <SetRemoteDrive/> =>
        (attrMatch(cmd, "speed"), attrMatch(cmd, "steering")) match {
          case (Some(sp), Some(st)) => List(SetRemoteDrive(sp, st))
          case _ => List()
        }
      case <POSITION/> =>
        (attrMatch(cmd, "Rotation"), attrMatch(cmd, "x"), attrMatch(cmd, "y")) match {
          case (Some(r), Some(x), Some(y)) => List(Position(x, y, r))
          case _ => List()
        }
      case _: Text => List()
      case _ => List()
    }
  }
}

class ConflictMap extends JavaLogging {
  var nodeEdgeConflictMap: Map[String, Set[(String, String)]] = Map() // node -> set[(from,to)]
  var nodeNodeConflictMap: Map[String, Set[String]] = Map()

  override def toString(): String = {
    val nodeedgeconflicts = nodeEdgeConflictMap.iterator
      .foldRight(0)((entry, sum) => sum + entry._2.size)
    val nodenodeconflicts = nodeNodeConflictMap.iterator
      .foldRight(0)((entry, sum) => sum + entry._2.size)
    s"ConflictMap(Node/Edge=$nodeedgeconflicts, Node/Node=$nodenodeconflicts)"
  }

  def getEdgeConflicts(d: String): Set[(String, String)] =
    nodeEdgeConflictMap.getOrElse(d, Set[(String, String)]())

  def getNodeConflicts(d: String): Set[String] =
    nodeNodeConflictMap.getOrElse(d, Set[String]())

  def nodeEdgeConflictUpdated(d: String, e: (String, String)): ConflictMap = {
    val x = nodeEdgeConflictMap.updated(d, getEdgeConflicts(d) + e)
    val y = nodeNodeConflictMap
    new ConflictMap { nodeEdgeConflictMap = x; nodeNodeConflictMap = y }
  }

  def edgeConflictsDeleted: ConflictMap = {
    var x = nodeEdgeConflictMap
    val y = nodeNodeConflictMap

    NonConflicts.nodeEdgeRaw.map {
      case (n, (s, t)) =>
        val k = PosPrefix.add(n)
        x.get(k) match {
          case Some(l) =>
            val p = (PosPrefix.add(s), PosPrefix.add(t))
            if (l.contains(p))
              x = x.updated(k, l - p)
          case None => log.info(s"no conflict with $k")
        }
    }
    new ConflictMap { nodeEdgeConflictMap = x; nodeNodeConflictMap = y }
  }

  def nodeNodeConflictUpdated(d1: String, d2: String): ConflictMap = {
    val x = nodeEdgeConflictMap
    val y = nodeNodeConflictMap.updated(d1, getNodeConflicts(d1) + d2)
    new ConflictMap { nodeEdgeConflictMap = x; nodeNodeConflictMap = y }
  }

  def conflicts(p: String, start: String, end: String): Boolean =
    nodeEdgeConflictMap.get(p) match {
      case None => false
      case Some(l) =>
        l.exists(entry => entry._1 == start && entry._2 == end || entry._1 == end && entry._2 == start)
    }

  def conflicts(n1: String, n2: String): Boolean =
    nodeNodeConflictMap.get(n1) match {
      case None => false
      case Some(dlist) => dlist.exists(_ == n2)
    }

}

sealed abstract class RollandObject {
  def toXML: scala.xml.Elem
}

case class OdometryPose2D(x: String, y: String, rotation: String) extends RollandObject {
  override def toXML = <OdometryPose2D x={ x } y={ y } rotation={ rotation }/>
}

case class LocalizedPose2D(x: String, y: String, rotation: String) extends RollandObject {
  override def toXML = <LocalizedPose2D x={ x } y={ y } rotation={ rotation }/>
}

case class TargetReachedState(trs: Boolean) extends RollandObject {
  override def toXML = trs match {
    case true => <TargetReachedState trs="TRUE"/>
    case false => <TargetReachedState trs="FALSE"/>
  }
}

case class DrivingDestination(label: String, x: String, y: String, edges: List[NavigationGraphEdge]) extends RollandObject {
  override def toXML =
    <DrivingDestination label={ PosPrefix.strip(label) } x={ x } y={ y }>
      {
        for (e <- edges) yield e.toXML
      }
    </DrivingDestination>
}

case class NavigationGraphEdge(direction: String, edgetype: String, targetNode: String) extends RollandObject {
  override def toXML = <NavigationGraphEdge direction={ direction } type={ edgetype } targetNode={ PosPrefix.strip(targetNode) }/>
}

case class DrivingDestinations(destinations: List[DrivingDestination]) extends RollandObject with JavaLogging {
  override def toXML =
    <DrivingDestinations>
      {
        for (d <- destinations) yield d.toXML
      }
    </DrivingDestinations>
  // find the driving destination closest to the given position
  def findClosestDrivingDestination(pos: Position): Option[DrivingDestination] = {
    def parse2Double(s: String): Double =
      try {
        s.toDouble
      } catch {
        case e: Exception => { log.warning(s"Error transforming to double ${s}: $e"); 0.0 }
      }

    val pospoint = Point(parse2Double(pos.x), parse2Double(pos.y))

    def distanceToCurrent(a: DrivingDestination) =
      Point(parse2Double(a.x), parse2Double(a.y)).distanceTo(pospoint)

    destinations.foldRight(None: Option[DrivingDestination])(
      (d: DrivingDestination, current: Option[DrivingDestination]) => {
        current match {
          case None => Some(d)
          case Some(c) => if (distanceToCurrent(c) < distanceToCurrent(d)) Some(c) else Some(d)
        }
      })
  }

  def findNode(name: String): Option[DrivingDestination] =
    destinations.find(x => x.label == name)

  def conflicts: ConflictMap =
    this.conflictingNodeEdges(1000.0).edgeConflictsDeleted

  def conflictingNodeEdges(minDist: Double): ConflictMap = {
    def toPoint(d: DrivingDestination) =
      Point(d.x.toDouble, d.y.toDouble)

    var conflicts = new ConflictMap()
    for (a <- destinations) {
      val pointA = toPoint(a)
      val aLabel = a.label
      for (b <- destinations.filter(_ != a)) {
        val pointB = toPoint(b)
        val bLabel = b.label

        for (e <- a.edges) {
          val cLabel = e.targetNode
          val c = findNode(cLabel)
          c match {
            case Some(c) =>
              if (cLabel != bLabel) {
                val pointC = toPoint(c)
                val d = Segment(pointA, pointC).distanceTo(pointB)
                if (d <= minDist)
                  conflicts = conflicts.nodeEdgeConflictUpdated(bLabel, (aLabel, cLabel))
              }
            case None => log.warning(s"point $cLabel unknown")
          }
        }
        val d = pointB.distanceTo(pointA)
        if (d <= minDist) {
          conflicts = conflicts.nodeNodeConflictUpdated(aLabel, bLabel)
          conflicts = conflicts.nodeNodeConflictUpdated(bLabel, aLabel)
        }
      }
    }
    conflicts
  }
}

// Rolland Commands to Control Rolland
abstract trait RollandCMD
case class VirtualID(s: String) extends RollandCMD
case class SetNavigationDestination(label: String) extends RollandObject with RollandCMD {
  override def toXML = <SetNavigationDestination label={ PosPrefix.strip(label) }/>
}

// Rolland Messages
case class NavigationDestination(label: String) extends RollandObject {
  override def toXML = <NavigationDestination label={ PosPrefix.strip(label) }/>
}
case class FrameInfo(version: String, time: String) extends RollandObject {
  override def toXML = <FRAMEINFO Version={ version } Time={ time }/>
}
case class SetRemoteDrive(speed: String, steering: String) extends RollandObject {
  override def toXML = <SetRemoteDrive speed={ speed } steering={ steering }/>
}
case class Position(x: String, y: String, rotation: String) extends RollandObject {
  override def toXML = <POSITION Rotation={ rotation } x={ x } y={ y }/>
}

class RollandConfiguration {
  var drivingDestinations: List[DrivingDestination] =
    RollandObjectDecoder1.fromXML(RouteGraph.xml)
      .last.asInstanceOf[DrivingDestinations].destinations
  var currentNavigationDestination: Option[String] = None
  var position2D: Option[Position] = None
  var position: Option[String] = None
  var virtualid: Option[String] = None

  def reset(): Unit = {
    currentNavigationDestination = None
    virtualid = None
  }
}

import akka.actor.ActorLogging
import collection.JavaConverters._
import akka.actor.ActorDSL._

case class RollandClient(host: String, port: Int, name: String, actors: Set[ActorRef]) extends ActWithStash with ActorLogging {
  val configuration = new RollandConfiguration(); configuration.virtualid = Some(name)
  val socket = new BaallSocket(host, port)
  var listeners = actors
  val atRole = NamedRole("at")
  val nextposRole = NamedRole("wcnextposition")
  val posstatusRole = NamedRole("position_status")
  val unassignedConcept = ConceptConstant("Unassigned")
  var waiting4TargetReachedStateChange = false
  var lastTargetReachedState: Option[Boolean] = None
  var lastInformed2DPosition = 0L

  def connect() {
    log.info(s"Rolland connect request to $host:$port")
    socket.connect("Rolland")
  }

  private def resetSocket() {
    socket.skt match {
      case Some(s) =>
        try {
          s.close()
        } catch {
          case e: Exception => log.warning(s"$host:$port reset exception $e")
        }
      case None => {}
    }
    socket.skt = None
    configuration.position2D = None
  }

  def registerListener(a: ActorRef): Unit = {
    listeners = listeners + a
  }

  def unregisterListener(a: ActorRef): Unit = {
    listeners = listeners - a
  }

  import context._
  setReceiveTimeout(50 millisecond)

  def setvirtualname(s: String): Unit = {
    configuration.virtualid = Some(s)
    informListenersAboutCurrentPosition()
  }

  private def send(s: scala.Seq[Node]) {
    if (!socket.skt.isDefined) {
      connect()
    }
    try {
      sendRaw(s.toString())
    } catch {
      case e: Exception =>
        log.warning(s"send connection reset $e")
        resetSocket()
    }
  }

  private def sendRaw(s: String) {
    val m =
      """<?xml version="1.0" encoding="""" + XML.encoding + """"?>""" + s
    log.info(s"Send2Rolland ${configuration.virtualid} $m")
    socket.sendStringAsBytes(m)
  }

  private def sendURC(cmds: List[RollandObject]) {
    val rollandmsg = <URC>{ for (cmd <- cmds) yield cmd.toXML }</URC>
    send(rollandmsg)
  }

  private def receiveFromRolland(): Option[scala.Seq[Node]] = {
    if (!socket.skt.isDefined) {
      connect()
    }
    try {
      socket.sendStringAsBytes("")

      if (socket.rdr.get.asInstanceOf[ProducerConsumerIterator[XMLEvent]].available()) {
        log.info(s"${configuration.virtualid} before read ")
        val x = socket.readXml()
        log.info(s"${configuration.virtualid} sent $x")
        x match {
          case a :: b => Some(x)
          case _ => None
        }
      } else
        None
    } catch {
      case e: Exception =>
        log.warning(s"receive connection reset $e")
        resetSocket()
        None
    }
  }

  def parseURC(s: Node): List[RollandObject] =
    s match {
      case <URC>{ cmds @ _* }</URC> =>
        (cmds toList).flatMap(n => RollandObjectDecoder1.fromXML(n))
      case _ =>
        log.info(s"Ignoring Rolland Message $s")
        List()
    }

  def obtainRollandInfo(): Unit =
    receiveFromRolland() match {
      case Some(xml) =>
        for (n <- xml) yield {
          for (d <- parseURC(n)) yield {
            d match {
              case LocalizedPose2D(x, y, rotation) =>
                val p = Position(x, y, rotation)
                log.info(s"${configuration.virtualid} received position: $p")
                (configuration.position2D, configuration.currentNavigationDestination) match {
                  case (None, Some(s)) =>
                    sendURC(List(SetNavigationDestination(s)))
                    waiting4TargetReachedStateChange = true
                    log.info(s"After obtaining position2d send SetNavigation: $s")
                  case _ =>
                    log.info(s"After obtaining position2d, nothing to send to Rolland ")
                }
                configuration.position2D = Some(p)
                (configuration.virtualid, configuration.position2D) match {
                  case (Some(n), Some(pos)) =>
                    if (System.currentTimeMillis - lastInformed2DPosition >= 1000) {
                      log.info(s"Sending new 2D position $pos")
                      SHIPTool.ref ! RollandPosition2D(n, pos)
                      lastInformed2DPosition = System.currentTimeMillis
                    }
                  case _ => {}
                }
              case DrivingDestinations(nodes) =>
                configuration.drivingDestinations = nodes
                log.info(s"${configuration.virtualid} received new route graph: " + nodes)
                PathCoordination.setCurrentConflictMap(DrivingDestinations(nodes).conflicts)
              case a @ TargetReachedState(x) =>
                log.info(s"${configuration.virtualid} received $a\nwaiting4target = $waiting4TargetReachedStateChange")
                if (waiting4TargetReachedStateChange) {
                  if (!((Some(x) == lastTargetReachedState)))
                    waiting4TargetReachedStateChange = false
                }
                lastTargetReachedState = Some(x)
                if (x == true && !waiting4TargetReachedStateChange) {
                  configuration.currentNavigationDestination match {
                    case Some(label) =>
                      configuration.position match {
                        case Some(l) =>
                          if (l != label) {
                            configuration.position = Some(label)
                            informListenersAboutCurrentPosition()
                          }
                        case None =>
                          configuration.position = Some(label)
                          informListenersAboutCurrentPosition(true)
                      }
                    case None =>
                      configuration.position2D match {
                        case Some(p) =>
                          DrivingDestinations(configuration.drivingDestinations).findClosestDrivingDestination(p) match {
                            case Some(d) =>
                              if (Some(d.label) != configuration.position) {
                                log.info(s"${configuration.virtualid} found $d to be closest to $p")
                                configuration.position = Some(d.label)
                                informListenersAboutCurrentPosition(true)
                              }
                            case None => log.info(s"no closest point found $p")
                          }
                        case None =>
                          log.info("no current position known")
                      }
                  }
                }
              case x =>
                log.info(s"received from rolland: $x")
            }
          }
        }
      case None => {}
    }

  def setNaviDest(s: String) = {
    if (configuration.position2D.isDefined) {
      sendURC(List(SetNavigationDestination(s)))
      waiting4TargetReachedStateChange = true
      log.info(s"Got SetNavigation and sent to Rolland: " + s)
    } else {
      log.info(s"Got SetNavigation, but waiting for position2D: " + s)
    }
    configuration.currentNavigationDestination = Some(s)
  }

  override def receive = {
    case ReceiveTimeout =>
      obtainRollandInfo()
    case "stop" =>
      resetSocket()
      context.stop(self)
    case SetNavigationDestination(s) =>
      setNaviDest(s)
    case VirtualID(n) =>
      configuration.virtualid = Some(n)
      informListenersAboutCurrentPosition()
    case CurrentOntology(EmptyOntology) =>
      configuration.reset()
      configuration.virtualid = Some(name)
      waiting4TargetReachedStateChange = false
      lastTargetReachedState = None
    case CurrentOntology(o2) =>
      log.info(s"RollandClient gots ontology")
      configuration.virtualid match {
        case Some(n) =>
          log.info(s"virtualid $n")
          val ontpos = Var("mypos")
          log.info(s"testing ${atRole.roleAssert(Const(n), ontpos)} = ${o2.query(atRole.roleAssert(Const(n), ontpos))}")
          o2.query(atRole.roleAssert(Const(n), ontpos)) match {
            case sub :: rest =>
              sub(ontpos) match {
                case Const("Hide") =>
                case Const(pos) =>
                  log.info(s"${n}Rolland pos $pos")
                  o2.query(nextposRole.roleAssert(Const(n), Var("mynextpos"))) match {
                    case Nil =>
                      configuration.position match {
                        case Some(l) if (l != pos && configuration.currentNavigationDestination.isEmpty) =>
                          configuration.position = Some(l)
                          o2.query(unassignedConcept.mkAssertion(Var("nowc"))) match {
                            case snowc :: _ =>
                              val nowc = snowc(Var("nowc")).asInstanceOf[Const].name
                              informListenersAboutCurrentPosition(true, Some((pos, nowc)))
                            case _ =>
                              log.info(s"Cannot reset position_status for position $pos because there is no Unassigned individual in the ontology")
                          }
                        case _ =>
                      }
                    case sub2 :: rest2 =>
                      val c@Const(np) = sub2(Var("mynextpos")).asInstanceOf[Const]
                      log.info(s"$n next pos $c")
                      o2.query(posstatusRole.roleAssert(c, Const(n))) match {
                        case Nil =>
                          log.info(s"${configuration.virtualid} position not yet assigned")
                        case _ =>
                          configuration.currentNavigationDestination match {
                            case Some(`np`) =>
                              log.info(s"${configuration.virtualid} already on the way")
                            case _ =>
                              log.info(s"${configuration.virtualid} not on the way")
                              setNaviDest(np)
                          }
                      }
                  }
                case _: Var =>
                  log.info(s"$n has no virtual pos")
                  configuration.currentNavigationDestination = None
                  informListenersAboutCurrentPosition()
              }
            case Nil =>
              if (!waiting4TargetReachedStateChange)
                informListenersAboutCurrentPosition()
          }
        case None =>
      }
  }
  def informListenersAboutCurrentPosition(withstatus: Boolean = false, obsoletepos: Option[(String, String)] = None) {
    configuration.position match {
      case Some(label) =>
        val update =
          if (withstatus) {
            Update(List(RoleAssertion(Const(name), Const(label), atRole),
              posstatusRole.roleAssert(Const(label), Const(name)))
              ++ (obsoletepos match {
                case None => List()
                case Some((old, nowc)) => List(posstatusRole.roleAssert(Const(old), Const(nowc)))
              }), List())
          } else
            Update(List(RoleAssertion(Const(name), Const(label), atRole)), List())
        listeners.map(_ ! update)
      case None =>
    }
  }
}
