/*
 * Connects to a Linknx endpoint when the actor starts and fills a map of its objects keyed by
 * name. That map and connection are shared with the OntUpdater and the LKNXUpdater child. Ontology
 * messages, and polling messages when isYamamoto is set, are forwarded to LKNXUpdater. Position
 * messages are written out only when isYamamoto is set. Stop is passed to the timer child.
 */
package src.BAALL

import akka.actor.{ActorRef, ActorLogging, Props}
import akka.actor.ActorDSL._
import src.ship._
import java.io.IOException
import java.net.UnknownHostException
import scala.collection.parallel.mutable.ParHashMap

class Visualizer(name: String, port: Int,  isYamamoto: Boolean, shipTool: ActorRef)
  extends ActWithStash with ActorLogging  {
  val lknxconnection: Linknx = new Linknx(name, port)
  /**
   * A second object reporting the same name replaces the first.
   */
  val registeredObjects: ParHashMap[String, LKNXObject] = new ParHashMap[String, LKNXObject]()
  val OntUpdater = new OntUpdater(lknxconnection, shipTool, registeredObjects)
  val timerActor: ActorRef = context.actorOf(Props(new TimerActor(OntUpdater, 1000, isYamamoto)), "timer"+port)
  val LKNXUpdater: ActorRef = context.actorOf(Props(new LKNXUpdater(name, port, OntUpdater, registeredObjects, lknxconnection)), "KNX"+port)
  /**
   * Connection failures are only logged, so the actor keeps running with an empty or partial map.
   */
  override def preStart() {
    log.info(s"Visualizer started *** $name:$port")
    try {
      lknxconnection.connect()
      lknxconnection.readAllObjects().foreach(i => {
        registeredObjects.put(lknxconnection.getName(i), i)
      })
      log.info(s"Registered objects:\n$registeredObjects")

      if(isYamamoto)
        lknxconnection.sendRouteGraph()

    } catch {
      case e: UnknownHostException =>
        log.error(e, s"Could not connect to host $name:$port")
      case e: IOException =>
        log.error(e, s"I/O Exception on socket with $name:$port")
    }
  }

  override def receive: PartialFunction[Any, Unit] = {
    case p @ UCHPolling(_ ) =>
      if (isYamamoto) LKNXUpdater ! p
    // The map is rebuilt from a fresh read before the updater is told.
    case e @ EmptyOntology =>
      registeredObjects.clear()
      lknxconnection.readAllObjects().foreach(i => {
        log.warning(s"registering ${lknxconnection.getName(i)} = $i")
        registeredObjects.put(lknxconnection.getName(i), i)
      })
      LKNXUpdater ! e
    // A null ontology fails the guard and reaches the final catch-all, which drops it.
    case s : CurrentOntology if s.o != null =>
      LKNXUpdater ! s

    case RollandPosition2D(n,p) =>
      log.info(s"Visualizer for $name obtained new Position $p for $n")
      if(isYamamoto){
        lknxconnection.write2DPosition(n,p)
        // the person carried by this wheelchair moves along with it
        if(OntUpdater.ontology != null)
          // Only the first query result is used; with none, only the wheelchair's position is
          // written.
          OntUpdater.ontology.query("("+n+",?person):wheelchair_carries, ?person:Person") match {
            case s :: _ =>
              val person = s(new Var("person")).asInstanceOf[Const].name
              lknxconnection.write2DPosition(person,p)
            case _ =>
          }
        // Sends both queued position writes.
        lknxconnection.sendWriteQueue()
      }
    case _: Stop =>
      log.warning("Visualizer recieved Stop")
      timerActor ! new Stop
    // Any other message is ignored.
    case _ =>
  }
}
