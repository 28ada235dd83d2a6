package src.BAALL

import akka.actor._

import scala.collection.parallel.mutable
import src.ship._

/**
  * Akka Actor that handles UCH polling commands and ontology updates and forwards changes to LinkNX.
  *
  * @param server  server (not used by this actor)
  * @param port  port (not used by this actor)
  * @param OntUpdater Instance of OntUpdater with current ontology.
  * @param registeredObjects map of Objects in LinkNX that we receive status Updates for
  * @param lknx link to LinkNX to issue commands
  */
class LKNXUpdater
(server: String, port: Int,
 OntUpdater: src.BAALL.OntUpdater,
 registeredObjects: mutable.ParHashMap[String,LKNXObject],
 lknx: Linknx) extends ActorDSL.ActWithStash with ActorLogging{

  val valueMap = Map(("DimOn", "255"),
    ("DimOff", "0"),
    ("DimBright","190"),
    ("DimDark","63"),
    ("DimHalf","127"),
    ("On","on"),
    ("Off","off"),
    ("Open","on"),
    ("Closed","off")
  )
  log.info("Start LKNXUpdater...")

  override def receive: Receive = {
    case uch: UCHPolling =>  if(uch.on) lknx.writeObject("synchronize", "on")
    else lknx.writeObject("synchronize", "off")
    lknx.sendWriteQueue()

    case EmptyOntology =>
      OntUpdater.ontology = EmptyOntology

    // A null ontology falls through to the catch-all and is ignored.
    case CurrentOntology(ontology) if ontology != null =>
      OntUpdater.ontology = ontology.copy(ontology.tbox, ontology.rbox, ontology.abox)


      log.info("Query3 " + ontology.getDiff._2 + "\nresult1 = " + ontology.query(":livingLight1:On")
        + "\nresult2 = " + OntUpdater.ontology.query(":livingLight1:On")
      )


      // Only added assertions are forwarded; removed ones are ignored.
      val (_, adds) = ontology.getDiff

      log.info("get an ontology update and send information to moreland\n" + registeredObjects)
      adds.foreach {
        //if its an object with a value connected to it
        case ConceptAssertion(Const(name), ConceptConstant(cname)) =>
          registeredObjects.get(name) match {
            case Some(obj) if !obj.isInstanceOf[PosObject] =>
              // Only names listed in valueMap are written; an unmapped concept maps to itself, so
              // it is skipped. For example, "DimHalf" becomes "127" and is sent, while "Blue"
              // stays "Blue" and is not.
              val newvalue = valueMap.get(cname).getOrElse(cname)
              if(newvalue != cname) {
                val current = lknx.getVal(obj)
                // The current value is read first so that an unchanged object is not written
                // again.
                if (current != newvalue) lknx.writeObject(name, newvalue)
              }

            case _ =>
          }
        //if its an object thats located somewhere. in this case the position given by pos is reached
        case RoleAssertion(Const(pos), Const(name), NamedRole("position_status")) =>
          if(!(ontology.query(ConceptConstant("WheelChair")mkAssertion Const(name))).isEmpty){

            lknx.writeObject(name, pos)

            ontology.query(List(NamedRole("wheelchair_carries") roleAssert(Const(name), Var("person")), ConceptConstant("Person") mkAssertion Var("person"))) match{
              // Only the first person found on the wheelchair gets the wheelchair's position.
              case subst::rest =>
                val pname = subst(Var("person")).asInstanceOf[Const].name
                lknx.writeObject(pname,pos)
              case _=>
            }

          }

        case RoleAssertion(Const(name), Const(pos), NamedRole("at")) =>
          registeredObjects.get(name) match {
            case Some(obj) => //we already have that positioned so sending it to LinkNX
              val positioned = !ontology.query(ConceptAssertion(Const(pos),
                ConceptConstant("Position")

              )

              ).isEmpty

              // The position is written only if pos is asserted as a Position and differs from the
              // current value. A matching value is left alone silently.
              if(positioned && lknx.getVal(obj) != pos) {
                lknx.writeObject(name, pos)
                log.info("done write")
              }else if(lknx.getVal(obj) == pos ){

              }else{
                log.warning("Name " + pos + " does not denote a valid position on BAALL")
              }


            case _ =>

          }
        // in this case we dont know if name is an object or a person. If we know it we send (works)
        case RoleAssertion(Const(name), Literal(l), any) =>
          registeredObjects.get(name) match {
            case Some(obj) => //we already have that positioned so send it to LinkNX
              lknx.writeObject(name, l)
              log.info("done write")

            case _ =>
          }
        case _ =>
      }



      // This runs once per ontology update, after every addition has been handled.
      lknx.sendWriteQueue()

    case _ =>
  }
}
