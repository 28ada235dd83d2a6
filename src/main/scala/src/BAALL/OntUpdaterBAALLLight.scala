/*
 * Collects lighting mode names whose ontology query patterns currently match and passes mode
 * changes to six child light-control actors. Each CurrentOntology message rebuilds the list of
 * active modes, falling back to "normal" when nothing matches. Each such message or 3-second idle
 * timeout advances one step through that list. The index pos and currentMode persist between
 * steps, so a mode is sent only when it differs from the last one chosen.
 */
package src.BAALL

import akka.actor.ActorDSL._
import akka.actor.{Props, ReceiveTimeout}
import src.ship.{ABoxFormula, ABoxFormulaParser, CurrentOntology}

import scala.concurrent.duration._

/**
  * calculates the current BAALL mode and informs its childActors
  */
class OntUpdaterBAALLLight extends ActWithStash with ABoxFormulaParser{

  val baallbedroomlight = context.actorOf(Props(new BAALLLightControl("baallight.xml")),name="lamp1")
  val locallight = context.actorOf(Props(new BAALLLightControl("locallight.xml")),name="lamp2")
  val kleiderschrankfach1 = context.actorOf(Props(new BAALLLightControl("lampschrank1.xml")),name="schrank1")
  val kleiderschrankfach2 = context.actorOf(Props(new BAALLLightControl("lampschrank2.xml")),name="schrank2")
  val kleiderschrankfach3 = context.actorOf(Props(new BAALLLightControl("lampschrank3.xml")),name="schrank3")
  val kleiderschrankfach4 = context.actorOf(Props(new BAALLLightControl("lampschrank4.xml")),name="schrank4")

  /**
   * Index of the next mode to pick from stringModes; it is never reset, only wrapped to 0.
   */
  var pos=0

  var stringModes=List("normal")
  var currentMode="normal"

  /* cycles through the active modes and sends a changed mode to all lights */
  def setMode()={

    val len=stringModes.length
    // Example: stringModes List("emergency","nighttime") with pos 2 wraps to 0. "emergency" is
    // picked and sent if it differs from currentMode, and pos ends at 1.
    if(pos>=len){pos=0}
    if(pos<len){
      val newMode=stringModes(pos)
      if(newMode!=currentMode){
        List(baallbedroomlight,locallight,kleiderschrankfach1,kleiderschrankfach2,kleiderschrankfach3,kleiderschrankfach4).map(a => a! newMode)
      }
      currentMode=newMode;
    }
    pos += 1
  }

  def parseGround(s:String):List[ABoxFormula]={
    parseNonground(s).map(f => f.ground())
  }
  def parseNonground(s:String):List[ABoxFormula]={
    parse(aboxformulas,s) match {
      case Success(l,_) => l
      // Any parse failure yields an empty formula list instead of throwing.
      case _ => List()
    }
  }


  val modes: Map[List[ABoxFormula], String] =Map(
    parseGround("time:Day") -> "daytime",
    parseGround("time:Night") -> "nighttime",
    parseGround("situation:Emergency") -> "emergency",
    parseNonground("(wc,nextpos):wcnextposition, (nextpos,status):position_status, wc != status") -> "wheelchairstop",

    parseGround("schrankfach1light:Blink") -> "lamp1blink",
    parseGround("schrankfach2light:Blink") -> "lamp2blink",
    parseGround("schrankfach3light:Blink") -> "lamp3blink",
    parseGround("schrankfach4light:Blink") -> "lamp4blink",

    parseGround("schrankfach1light:NoBlink") -> "lamp1normal",
    parseGround("schrankfach2light:NoBlink") -> "lamp2normal",
    parseGround("schrankfach3light:NoBlink") -> "lamp3normal",
    parseGround("schrankfach4light:NoBlink") -> "lamp4normal"


  )

  /* switch to the next active mode every 3 seconds without messages */
  context.setReceiveTimeout(3000.millisecond)

  override def receive: PartialFunction[Any,Unit] = {
    case ReceiveTimeout => setMode()

    case CurrentOntology(o) =>
      stringModes=List()
      modes.foreach {
        // Prepending reverses the map's iteration order, which sets the order the cycle visits
        // modes.
        case (aboxformulas, mode) => if (!o.query(aboxformulas).isEmpty) stringModes = (mode) :: stringModes
      }
      if(stringModes.isEmpty){
        stringModes=List("normal")
      }
      // pos keeps its old value, so cycling resumes mid-list, or wraps if the new list is shorter.
      setMode()

    case _ =>
  }
}
