package src.BAALL
import java.util.Calendar
import java.text.SimpleDateFormat
import src.ship.{
  ABoxFormula, 
  Const, 
  ConceptConstant, 
  DataRole, 
  NamedRole, 
  Ontology, 
  JavaLogging
}


// EXAMPLE BUTTON JSON
// {'button_id': 'office', 'target': '<target>', 'event': 'on', 'time_created': 1501858800}
// {'button_id': 'office', 'target': '<target>', 'event': 'off', 'time_created': 1501858802}

case class BAALLButtonEvent(id: String, target: String, value: String, time: Long) 
  extends JavaLogging {
  
  // this is practically the only relevant method here
  // returns assertions stating a) that this button press event took place and 
  // b) links this event to a previous button press event (if any)
  def toOntology(ontology: Ontology, previous: Option[BAALLButtonEvent]) : List[ABoxFormula] = {
    
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
    val cal = Calendar.getInstance()
    var datetime = dateFormat.format(time)
    // Z yields an offset like +0200; putting a colon before its last two digits and quoting gives
    // "2017-08-04T17:00:00+02:00" as a quoted literal.
    datetime = datetime.splitAt(datetime.length - 2) match {
      case (head, tail) => "\"" + head + ':' + tail + "\""
    }
    
    // Any target with no Door answer from the ontology counts as a light.
    val islight = ontology.query(":" + target + ":Door").isEmpty
    var proper = true
    
    val button_ontology_ind = Const("button_" + id)
    // Events are named by time alone, so two events with the same time become one individual.
    val buttonevent_ontology_ind = Const("buttonevent_" + time)
    
    val button_value_ind = value match { 
      case "on" => if (islight) { // lights and locks require different BAALL semantics
          Const("switchon")
        } else {
          Const("doopen")
        }
      case "off" => if (islight) {
          Const("switchoff")
        } else {
          Const("doclose")
        }
      case something => log.warning("unexpected button value: " + something); 
        // For an unknown value only the link to the previous event is returned.
        proper = false // dont assert this button value, it makes no sense
        Const(value)
    }
    
    // link to previous button event
    val l : List[ABoxFormula] = previous match {
        case Some(b) => List(NamedRole("previous_buttonevent").roleAssert(buttonevent_ontology_ind, Const("buttonevent_" + b.time)))
        case None => Nil
      }
    
    l ++ (
      if(proper) {
        List[ABoxFormula](
        // link to ButtonEvent
        ConceptConstant("ButtonEvent").mkAssertion(buttonevent_ontology_ind),
        
        // from which button?
        NamedRole("from_button").roleAssert(buttonevent_ontology_ind, button_ontology_ind),
        // what should it target?
        NamedRole("button_target").roleAssert(buttonevent_ontology_ind, Const(target)),
        // what is the new desired value?
        NamedRole("button_value").roleAssert(buttonevent_ontology_ind, button_value_ind),
        // what was the time?
        DataRole("button_time").roleAssert(buttonevent_ontology_ind, Const(datetime))
      ) }
      else
        Nil
      )
  }
}

class BAALLButtons() {
  
  
  var mapping: List[BAALLButtonEvent] = Nil
  
  def insertButton(button: BAALLButtonEvent) {
    println("Inserting button " + button)
    mapping :+= button
  }
  
  /**
   * Since mapping.length - 10 is always the smaller value, and splitAt treats a negative index as
   * 0, this keeps the last 10 or fewer, newest first. With 15 buttons it drops 5 and returns 10.
   */
  def getButtons: List[BAALLButtonEvent] = mapping.splitAt(scala.math.min(mapping.length - 10, mapping.length))._2.reverse
  
  /**
   * Returns the removed buttons, newest first, and keeps the rest in mapping.
   */
  def obsoleteButtons: List[BAALLButtonEvent] = mapping.splitAt(scala.math.min(mapping.length - 10, mapping.length)) match {
    case (del, keep) => mapping = keep; del.reverse // get rid of all but the 10 most recent ones
  }

}
