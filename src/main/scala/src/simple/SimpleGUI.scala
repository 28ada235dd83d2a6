/*
 * Runs a Swing front end for a monitoring engine reached through SHIPTool.ref. A SimpleGUI actor
 * owns the main window, sends the engine load, update and run commands as strings, and routes the
 * monitor results it receives. The main window's SimpleBoxPanel turns button clicks and combo
 * selections into commands, sent either straight to the engine or as messages to that actor. Each
 * patient added gets its own MonitorsPane, SHIPGUIMonitors actor and SimpleGUIHelper in
 * PatientMap, and results are dispatched by the first argument of their predicate. Patient names
 * are accepted only after a CurrentOntology has arrived.
 */
package src.simple

import akka.actor.{ActorDSL, ActorRef, ActorSystem}
import src.ship.SHIPGUIMonitors

import scala.swing._
import scala.swing.event._
import java.awt.Font
import java.awt.Dimension
import src.ship.SHIPToolParser
import src.ship.MonitorProgress
import src.ship.MonitorFailure
import src.ship.MonitorSuccess
import src.ship.MonitorsPane
import src.ship.CurrentOntology
import src.ship.DefPred
import src.ship.Pred
import src.ship.SHIPTool

/**
 * Sent by the Add Patient button right after the name string, so the actor handles the name before
 * it builds the patient's monitor.
 */
case class CreatePatientMonitor(patient : String)

/** Starts the engine and the SIMPLE demonstrator as one of its doors; run from the repository root. */
object SimpleGUI {
  def main(args: Array[String]) {
    // The GUI actor is created in SHIPTool.system, and its ActorRef, not a command string, is what
    // goes to the engine.
    SHIPTool.ref ! ActorDSL.actor(SHIPTool.system)(new SimpleGUI(new Font(Font.SANS_SERIF, Font.PLAIN, 14), "SIMPLE"))
  }
}

/**
 * Asks the GUI actor to open the frame stored for this patient; a name with no entry is ignored.
 */
case class SelectPatientDialog(patient : String)

/**
 * Mixes in SHIPToolParser so that an update command can be checked against ercmd before it is
 * sent. All the Swing setup below runs in the constructor, as the actor starts.
 */
class SimpleGUI(font : Font, titlestr: String) extends ActorDSL.ActWithStash with SHIPToolParser {
  import akka.actor.ActorDSL._
  
  import src.ship.Concept
  import src.ship.ABoxFormula
  import src.ship.FOLTL
  import src.ship.Ontology
    
  /**
   * The main pane, handed to the main shipguimonitors actor below.
   */
  val monitorsPane : MonitorsPane = new MonitorsPane(font)  
    
  /**
   * A second ActorSystem, separate from SHIPTool.system, hosts the main SHIPGUIMonitors actor and
   * every per-patient one.
   */
  val system = ActorSystem("migration-system")
  val shipguimonitors = actor(system)(new SHIPGUIMonitors(monitorsPane))
  
  /**
   * Gets every MonitorProgress, whichever patient it concerns, and passes it on to the main
   * shipguimonitors.
   */
  var Helper: ActorRef = actor(new SimpleGUIHelper(shipguimonitors))
  
  val frame = new Frame   
    
    frame.title = "Projekt SIMPLE - System Demonstrator "
    
    // Stays None until the engine sends CurrentOntology, and until then patient name strings are
    // dropped.
    var ont : Option[Ontology] = None
    
    // Newest patient first, since names are prepended; a panel built from this list starts on its
    // head.
    var patients: List[String] = Nil
    var boxes : SimpleBoxPanel =  new SimpleBoxPanel(self, patients)

    frame.contents = boxes
    SHIPTool.ref ! "load examples/simple/acs.ont"
    SHIPTool.ref ! "load examples/simple/acs.prg"
    SHIPTool.ref ! "load examples/simple/acs.mon" 
  
    frame.open

  
  /**
   * Maps a patient name to its monitoring frame and the helper actor feeding that frame's pane;
   * CreatePatientMonitor makes both Some.
   */
  var PatientMap:Map [String, (Option[Frame], Option[ActorRef]) ]= Map()

  var test: (FOLTL[Concept, ABoxFormula], FOLTL[Concept, ABoxFormula], String) => MonitorProgress = new MonitorProgress(_, _, _)
  
  override def receive = {
    // a kept guideline: its patient's pane shows it green
    case ms @ MonitorSuccess(DefPred(Pred(_, patientnm :: _)), _) =>
      // Successes reach only the patient's helper, never the main Helper.
      PatientMap.get(patientnm.toString).flatMap(_._2).foreach(_ ! ms)
    // Failures also go only to the patient's helper. A formula that is not a DefPred, or whose
    // Pred has no arguments, is printed and then dropped.
    case mf @ MonitorFailure(phi, _, _, _, _) =>
      println("$$$$$$$$$$$$$$$$$$$$$$$$$$  "+phi)
      phi match {

        case DefPred(Pred(_, patientnm :: _)) => // Patient's name 
              PatientMap.get(patientnm.toString()) match {    
                    case Some(entry) => 
                      entry match {
                        case (monFrame, Some(monActor)) => monActor ! mf

                        case _ => 
                      }
                    case _ =>
              }
        case  _ =>
      }
    // Progress goes to the main Helper first and then, for DefPred(Pred(_, name :: _)), also to
    // that name's helper; a predicate whose first argument prints as P1 reaches PatientMap("P1")
    // if that entry exists.
    case mp @ MonitorProgress(phi, _, _) =>
      Helper ! mp

      phi match {
        case DefPred(Pred(_, patientnm :: _)) => // Patient's name
              PatientMap.get(patientnm.toString()) match {
                case Some(entry) =>
                  entry match {
                    case (monFrame, Some(monActor)) => monActor ! mp
                    case _ =>
                  }
                case _ =>
              }
        case _ =>
      }

    // Stored so that later name strings can be checked against the ontology.
    case CurrentOntology(o) =>
        println("CurrentOntology"+o)
        ont = Some(o)
      
    // Builds a per-patient pane, a SHIPGUIMonitors actor for it in system, and a frame holding it,
    // but does not open the frame; SelectPatientDialog does that.
    case CreatePatientMonitor(patient) if !PatientMap.contains(patient) =>
      
      val monitorsPane : MonitorsPane = new MonitorsPane(font)  
        
      val shipguimonitors = actor(system)(new SHIPGUIMonitors(monitorsPane))
      
    
      val patientFrame = new Frame
      
      patientFrame.contents = new PatientBoxPanel(self, monitorsPane, patient)
      
      
      patientFrame.title = "Monitoring the medical care of patient    " + patient
      patientFrame.centerOnScreen()
      
      // A repeated name keeps its earlier entry (the guard above), so no second monitor or frame is
      // made for it.
      PatientMap = PatientMap + ((patient, (Option(patientFrame), Option(actor(new SimpleGUIHelper(shipguimonitors)))))) 
   
      
      
    // Reopens the stored frame on each Monitor click; a name with no entry, or an entry without a
    // frame, does nothing.
    case SelectPatientDialog(patient) =>
      PatientMap.get(patient) match {    
         case Some(entry) => 
           entry match {
                case (Some(fr), monActor) => fr.open
                case _ => 
           }
         case _ =>
       }
      
    // a plain string is a new patient name: register and treat it unless already known
    case patient: String  =>
      
      // Only an ontology query that returns Nil counts as a new patient; for "P1" the query is
      // ":P1:Patient".
      ont match {
        case Some(o) => 
          val prep = o.query(":" + patient + ":Patient")

          if(prep == Nil){
          // The text is parsed only to check it against ercmd. On success the same text is sent,
          // followed by "run Treatment(P1)". On a parse failure nothing goes to the engine, though
          // the name is still added to the list below.
          val Cmd="update  " + patient + ":Patient"
            parseAll(ercmd, Cmd) match {
              case Success(ast, _) => 
                SHIPTool.ref ! "update  " + patient + ":Patient" 
                SHIPTool.ref ! "run Treatment("+  patient  +")"
                
                case _ => 
            }
            
            patients = patient :: patients
            
            // The panel takes its patient list only at construction, so it is rebuilt, with the new
            // patient selected and RunCommand empty.
            boxes =  new SimpleBoxPanel(self, patients)
    
            frame.contents = boxes 
    
            frame.close
            frame.open
          }
          else
            println("Patient is registered in the system")
        // With no ontology yet, the name is neither checked nor listed.
        case None =>
  
    
      }
     
    // Anything else falls here and is ignored, including a CreatePatientMonitor for a name already
    // in PatientMap.
    case _ =>
  }
}

/**
 * Every command built here names the patient held in PatientName. Clicks and selections that need
 * a patient do nothing while it is empty.
 */
case class SimpleBoxPanel(cb : ActorRef, patients : List[String]) extends BoxPanel(Orientation.Vertical) {
  var fontsize = 12 
  val labelfont = new Font(null, Font.BOLD, fontsize)

  val textfont = new Font(null, Font.PLAIN, fontsize)

  val b1 = new Button { text = "Add Patient"   }
  val b2 = new Button { text = "Monitor"}
  val b3 = new Button { text = "Start Treatment"   }
  val b4 = new Button { text = "Start Monitor"}  
  val b5 = new Button { text = "Increment Time"}
  val b6 = new Button { text = "Update"}  
      
  /**
   * The preset blanks are stripped on Add Patient, so clicking it without typing sends no name
   * string.
   */
  var textfield : TextField = new TextField { text = "                     " }
  var items =  patients
  
  
  val DiagnosisItems: List[String] = List("Unknown", "STEMI", "NSTEMI", "STABLE")
  
  val SymptomItems: List[String] = List("Unknown", "Symptoms for Revascularisation", 
      "Symptoms for OMT" , "NonProximal LAD"  , "No other Symptoms"   , "Other Symptoms")
  
  val ProcedureItems: List[String] = List("Unknown","OMT",  "PCI", "CABG", "Fibrinolysis", "Coronary Angiography")
  
  val TherapyItems: List[String] = List("Unknown", "Aspirin","Clopidogrel",  "GP IIb", "Heparin", "Bivalirudin")
  
  val ContraindicationItems: List[String] = List("Unknown", " Contraindication For Aspirin", "Known bleeding disorder", 
                                 "Aortic dissection" ,  "Central nervous system trauma or neoplasms", "Non-compressible punctures",
                                 "Oral anticoagulant therapy" ,
                                 "Pregnancy or 1 week post-partum" ,
                                 "Advanced liver disease" ,  "Active peptic ulcer" , "Refractory resuscitation" )
  
  /**
   * Filled from the patient list only once; new patients appear only when SimpleGUI builds a new
   * panel.
   */
  val PatientCombo = new ComboBox(items)
  
  val DiagnosisCombo = new ComboBox(DiagnosisItems) { preferredSize = new Dimension(260, 25); maximumSize = preferredSize; minimumSize = preferredSize  }
  
  val SymptomCombo = new ComboBox(SymptomItems) { preferredSize = new Dimension(260, 25); maximumSize = preferredSize; minimumSize = preferredSize  }
  
  val ProcedureCombo = new ComboBox(ProcedureItems) { preferredSize = new Dimension(260, 25); maximumSize = preferredSize; minimumSize = preferredSize  }
  
  val TherapyCombo = new ComboBox(TherapyItems) { preferredSize = new Dimension(260, 25); maximumSize = preferredSize; minimumSize = preferredSize  } 
  
  val ContraindicationCombo = new ComboBox(ContraindicationItems) { preferredSize = new Dimension(260, 25); maximumSize = preferredSize; minimumSize = preferredSize  } 
      
  contents ++= List(

    new BoxPanel(Orientation.Horizontal) {
      contents +=   textfield
    },
    
    new BoxPanel(Orientation.Vertical) {
      contents += PatientCombo
      contents += Swing.VStrut(10)
    },
    
    new BoxPanel(Orientation.Horizontal) {
                                                 
       contents += new Label("Select Diagnosis                                   ")
       contents += DiagnosisCombo 
       contents += Swing.VStrut(30)
    },
   
    new BoxPanel(Orientation.Horizontal) {
                                                 
       contents += new Label("Select Symptom                                    ") 
       contents += SymptomCombo
       contents += Swing.VStrut(30)
    },
     
    new BoxPanel(Orientation.Horizontal) {
                                                 
       contents += new Label("Select Procedure                                  ")                        
       contents += ProcedureCombo
       contents += Swing.VStrut(30)
    },
   
    new BoxPanel(Orientation.Horizontal) {
                                                 
       contents += new Label("Select Therapy                                      ")  
       contents += TherapyCombo
       contents += Swing.VStrut(30)
    },
    new BoxPanel(Orientation.Horizontal) {                                           
       contents += new Label("Select Contraindication                       ")                        
       contents += ContraindicationCombo
       contents += Swing.VStrut(30)
    },
    
    new BoxPanel(Orientation.Vertical) {
      contents += Swing.VStrut(10)
      contents += Swing.VStrut(10)
    },
             
    new BoxPanel(Orientation.Horizontal) {
      contents += Swing.VStrut(10)
      contents += b1 
      contents += Swing.VStrut(10)
      contents += b2
      contents += Swing.VStrut(10)
      contents += b5
      contents += Swing.VStrut(10)
      contents += b6
    }

    
  )
   
  var PatientName  = patients.headOption.getOrElse("") // the combo shows the first one
  var Procedure = ""
  var Symptom = ""
  /**
   * Holds only the command from the most recent combo selection. Update sends it and clears it, so
   * a second Update with no new selection sends nothing.
   */
  var RunCommand = ""
  
   reactions += {
    case ButtonClicked(`b1`) => 
      // Removes all whitespace, so " P 1 " becomes "P1". A non-empty name goes to the GUI actor
      // and becomes current. CreatePatientMonitor is sent even when the field was empty, with
      // whatever PatientName already holds.
      val s = textfield.text.replaceAll("\\s","")
      if(s.length > 0){
        cb ! s
        PatientName = s
      }
      cb ! CreatePatientMonitor(PatientName)
      
    case ButtonClicked(`b2`) if PatientName.length > 0 => 
        cb ! SelectPatientDialog(PatientName)
    
    case ButtonClicked(`b5`) if PatientName.length > 0 => 
      // Sent at once, e.g. "run IncrementTherapyDoseTimer(P1)", without going through RunCommand.
      SHIPTool.ref ! "run IncrementTherapyDoseTimer("+ PatientName +")" 
      
    case ButtonClicked(`b6`) if PatientName.length > 0 && RunCommand.length > 0 =>
        SHIPTool.ref ! RunCommand 
        println("Update Command is passed " +RunCommand)
        RunCommand = ""
    
    // Only STABLE yields a command, "run DiagnoseSTABLE(P1)"; the other three choices only print
    // their item.
    case SelectionChanged(`DiagnosisCombo`) if PatientName.length > 0 =>
        DiagnosisCombo.selection.item match { 
         case d if d == DiagnosisItems(0) =>    println(DiagnosisItems(0))
         case d if d == DiagnosisItems(1) =>    println(DiagnosisItems(1))
         case d if d == DiagnosisItems(2) =>    println(DiagnosisItems(2))
         case d if d == DiagnosisItems(3) =>    
           RunCommand = "run Diagnose" +DiagnosisItems(3) + "(" + PatientName + ")"
        }      
    
     // Spaces are dropped from the item to form the program name, so "Symptoms for OMT" gives "run
     // SymptomsforOMT(P1)". Unknown leaves RunCommand as it was.
     case SelectionChanged(`SymptomCombo`) if PatientName.length > 0 =>
        SymptomCombo.selection.item match { 
         case d if d == SymptomItems(0) =>    println("Select a Symptom")
         case d if d == SymptomItems(1) => 
           RunCommand = "run " + SymptomItems(1).replaceAll("\\s+", "") + "(" + PatientName + ")"
           
         case d if d == SymptomItems(2) => 
           RunCommand = "run " + SymptomItems(2).replaceAll("\\s+", "") + "(" + PatientName + ")"
           
         case d if d == SymptomItems(3) => 
           RunCommand = "run " + SymptomItems(3).replaceAll("\\s+", "") + "(" + PatientName + ")"
           
         case d if d == SymptomItems(4) => 
           RunCommand = "run " + SymptomItems(4).replaceAll("\\s+", "") + "(" + PatientName + ")"
           
         case d if d == SymptomItems(5) =>  
           RunCommand = "run " + SymptomItems(5).replaceAll("\\s+", "") + "(" + PatientName + ")"
         
        }      
    
      // Procedures and therapies add a "Prescribe" prefix after two spaces: PCI gives "run
      // PrescribePCI(P1)", and Heparin gives "run  PrescribeHeparin(P1)".
      case SelectionChanged(`ProcedureCombo`) if PatientName.length > 0 =>
        ProcedureCombo.selection.item match { 
         case d if d == ProcedureItems(0) =>    println("Select a Procedure")
         
         case d if d == ProcedureItems(1) =>   
           RunCommand = "run  Prescribe" + ProcedureItems(1).replaceAll("\\s+", "") + "(" + PatientName + ")"
         
         case d if d == ProcedureItems(2) => 
           RunCommand = "run  Prescribe" + ProcedureItems(2).replaceAll("\\s+", "") + "(" + PatientName + ")"
           
         case d if d == ProcedureItems(3) => 
           RunCommand = "run  Prescribe" + ProcedureItems(3).replaceAll("\\s+", "") + "(" + PatientName + ")"
           
         case d if d == ProcedureItems(4) => 
           RunCommand = "run  Prescribe" + ProcedureItems(4).replaceAll("\\s+", "") + "(" + PatientName + ")"
           
         case d if d == ProcedureItems(5) => 
           RunCommand = "run  Prescribe" + ProcedureItems(5).replaceAll("\\s+", "") + "(" + PatientName + ")"
        }      
    
     
      case SelectionChanged(`TherapyCombo`) if PatientName.length > 0 =>
        TherapyCombo.selection.item match { 
         case d if d == TherapyItems(0) =>    println("Select a Therapy")
         case d if d == TherapyItems(1) =>    
           RunCommand = "run  Prescribe" + TherapyItems(1).replaceAll("\\s+", "") + "(" + PatientName + ")"
           
         case d if d == TherapyItems(2) => 
           RunCommand = "run  Prescribe" + TherapyItems(2).replaceAll("\\s+", "") + "(" + PatientName + ")"
        
         case d if d == TherapyItems(3) => 
           RunCommand = "run  Prescribe" + TherapyItems(3).replaceAll("\\s+", "") + "(" + PatientName + ")"
         
         case d if d == TherapyItems(4) => 
           RunCommand = "run  Prescribe" + TherapyItems(4).replaceAll("\\s+", "") + "(" + PatientName + ")"
           
         case d if d == TherapyItems(5) => 
           RunCommand = "run  Prescribe" + TherapyItems(5).replaceAll("\\s+", "") + "(" + PatientName + ")"
        }      
     
      // Only the aspirin entry sets a command. Its leading space is removed with the others,
      // giving "run ContraindicationForAspirin(P1)"; every other entry only prints.
      case SelectionChanged(`ContraindicationCombo`) if PatientName.length > 0 =>
        ContraindicationCombo.selection.item match { 
         case d if d == ContraindicationItems(0) =>    println("Select another Contraindication ")
         case d if d == ContraindicationItems(1) => 
           RunCommand = "run " + ContraindicationItems(1).replaceAll("\\s+", "")  + "(" + PatientName + ")"
           
         case d if d == ContraindicationItems(2) => println("Select another Contraindication ")
         case d if d == ContraindicationItems(3) => println("Select another Contraindication ")
         case d if d == ContraindicationItems(4) => println("Select another Contraindication ")
         case d if d == ContraindicationItems(5) => println("Select another Contraindication ")
         case d if d == ContraindicationItems(6) => println("Select another Contraindication ")
         case d if d == ContraindicationItems(7) => println("Select another Contraindication ")
         case d if d == ContraindicationItems(8) => println("Select another Contraindication ")
         case d if d == ContraindicationItems(9) => println("Select another Contraindication ")
         case d if d == ContraindicationItems(10) => println("Select another Contraindication ")
         case d if d == ContraindicationItems(11) => println("Select another Contraindication ")
         
        }      
      
    // Has no guard; besides Add Patient, it is the way to change the current patient, and later
    // combo choices and buttons use the new name.
    case  SelectionChanged(`PatientCombo`) =>
       PatientName =PatientCombo.selection.item
      
    }
  
  def check(s: String) : Boolean = (s.length() > 0)

  border = Swing.EmptyBorder(30, 30, 10, 30)

  // Reactions fire only for publishers registered here, and SelectionChanged comes from each
  // combo's selection, not from the combo itself.
  listenTo(b1, b2, b5, b6, textfield,PatientCombo.selection, DiagnosisCombo.selection, SymptomCombo.selection,  
      ProcedureCombo.selection, TherapyCombo.selection, ContraindicationCombo.selection )

}

/**
 * Forwards monitor progress, failures and successes to target and drops every other message.
 */
class SimpleGUIHelper(target:ActorRef) extends ActorDSL.ActWithStash {
  
  /**
   * Each of the three result types is passed on unchanged; only progress is also printed.
   */
  override def receive = {
    case mp@MonitorProgress(_,_,_) => 
        println("SimpleGUIHelper=========="+mp)
        target ! mp
        
    case mf@MonitorFailure(_,_,_,_,_) => 
         target ! mf 

    case ms: MonitorSuccess => target ! ms

    case _ =>
  }
}

/**
 * Wraps the patient's MonitorsPane in a vertical box, and is the whole content of that patient's
 * frame.
 */
case class PatientBoxPanel(cb: ActorRef, pane:MonitorsPane, p : String) extends BoxPanel(Orientation.Horizontal) { 
    
    contents ++= List(

    new BoxPanel(Orientation.Vertical) {
      contents += pane 
    }

    )
    
}
