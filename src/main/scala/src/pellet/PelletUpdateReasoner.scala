/*
 * Keeps an OWL ontology and a Pellet reasoner in step with a changing domain Ontology, and repairs
 * inconsistency by retracting old ABox assertions. The constructor converts the first Ontology,
 * attaches a non-buffering reasoner as change listener on manager and builds a SPARQL-DL query
 * engine. update diffs the current axioms against a fresh conversion, applies the diff through
 * digestChanges, and if the result is inconsistent calls restoreConsistency. restoreConsistency
 * searches removal sets built from explanations with power and multiply. The reasoner is rebuilt
 * after a repair and the query engine after every update, and update, restoreConsistency and
 * digestChanges all lock on this instance.
 */
package src.pellet
import src.ship.Ontology2OWL
import src.ship.JavaLogging
import com.clarkparsia.pellet.owlapiv3.PelletReasoner
import src.ship.ABoxFormula
import scala.collection.JavaConversions._
import org.semanticweb.owlapi.model.OWLOntologyChange
import org.semanticweb.owlapi.model.RemoveAxiom
import org.semanticweb.owlapi.model.AddAxiom
import com.clarkparsia.pellet.owlapiv3.PelletReasonerFactory
import com.clarkparsia.owlapi.explanation.PelletExplanation
import org.semanticweb.owlapi.model.OWLAxiom
import src.ship.Ontology
import org.semanticweb.owlapi.model.OWLOntology
import org.semanticweb.owlapi.apibinding.OWLManager
import org.mindswap.pellet.exceptions.InconsistentOntologyException
import src.ship.OWL2Ontology
import org.mindswap.pellet.utils.progress.SilentProgressMonitor
import org.semanticweb.owlapi.model.OWLClassAssertionAxiom
import org.semanticweb.owlapi.model.OWLObjectPropertyAssertionAxiom
import org.mindswap.pellet.PelletOptions
import de.derivo.sparqldlapi.QueryEngine
import src.ship.Builtin

class PelletUpdateReasoner(ont: Ontology) extends JavaLogging {

  log.info("Craetign PelletReasoner")
  PelletExplanation.setup()
  // These are global Pellet settings, so they apply to every reasoner in the JVM; tracing and
  // explanations stay on so restoreConsistency can ask for inconsistency explanations.
  PelletOptions.SILENT_UNDEFINED_ENTITY_HANDLING = true
  PelletOptions.USE_UNIQUE_NAME_ASSUMPTION = true
  PelletOptions.USE_COMPLETION_QUEUE = true
  PelletOptions.USE_TRACING = true
  PelletOptions.USE_INCREMENTAL_CONSISTENCY = false
  PelletOptions.USE_SMART_RESTORE = false
  val manager = OWLManager.createOWLOntologyManager()
  val pm = Builtin.prefixManager
  val owlont = Ontology2OWL.convert(ont, pm, manager)
  /**
   * A var because update replaces it after a repair; as a non-buffering listener on manager it
   * sees each change applied through manager at once.
   */
  var reasoner: PelletReasoner = PelletReasonerFactory.getInstance().createNonBufferingReasoner(owlont)
  val progress = new SilentProgressMonitor()
  reasoner.getKB().getTaxonomyBuilder().setProgressMonitor(progress);
  reasoner.getKB().setDoExplanation(true);
  manager.addOntologyChangeListener(reasoner)
  log.info("Start prepare reasoner")
  reasoner.prepareReasoner()
  log.info("end prepare reasoner")
  var engine = QueryEngine.create(manager, reasoner, true)
  
  /**
   * Not synchronized, so another thread can call it while update holds the lock.
   */
  def interrupt() {
    reasoner.interrupt()
  }
  
  /*
   * Update KB and Reasoner to the given ontology.
   * Returns the ABox assertions removed and added while restoring consistency.
   */
  def update(ont : Ontology ) = synchronized {
    // Each reported axiom must map to exactly one ABox formula; zero or several throw.
    def toShipABox(change: OWLOntologyChange): ABoxFormula = {
      val ax = change.getAxiom
      OWL2Ontology.convertABoxAxiom(ax).toList match {
        case hd :: Nil => hd
        case _ => throw new Exception("Cannot translate non ABox OWL Axiom: " + ax)
      }
    }

    /*
     * Compute changeset
     */
    val tempmanager = OWLManager.createOWLOntologyManager()
    // Snapshot of the axioms taken before digestChanges changes owlont; restoreConsistency uses it
    // to tell old assertions from new ones.
    val savedont =  tempmanager.createOntology(owlont.getAxioms)
    // Converted in a separate manager, so the reasoner, which listens only on manager, never sees
    // this ontology.
    val owlontnew = Ontology2OWL.convert(ont, pm, tempmanager)
    var changes = List.empty[OWLOntologyChange] 
    // Removals are listed before additions, and all target owlont. Example: old {A,B} and new
    // {B,C} give RemoveAxiom A, then AddAxiom C.
    for (old <- owlont.getAxioms) {
      if (!owlontnew.containsAxiom(old)) {
        val change =new RemoveAxiom(owlont, old)
        changes = changes ++ List(change)
      }
    } 
    for (n <- owlontnew.getAxioms) {
      if (!owlont.containsAxiom(n)) {
        val change =new AddAxiom(owlont, n)
        changes = changes ++ List(change)
      }
    } 
    /*
     * Apply changes
     */
    digestChanges(changes)
    
    /*
     * Restore consistency if nessessary
     */ 
    val wasinconsistent = !reasoner.isConsistent()
    // First list holds retracted assertions, second added ones; both stay empty when the reasoner
    // is consistent.
    var update: Tuple2[List[ABoxFormula], List[ABoxFormula]] = (List(), List())
    if (wasinconsistent) {
      log.info("Reasoner inconsistent")
      val additionalChanges = restoreConsistency(savedont, owlontnew)
      changes = additionalChanges
      log.info("Additional " + additionalChanges)
      val partition = additionalChanges filter {
        ax => ax.getAxiom
          .isInstanceOf[OWLClassAssertionAxiom] || ax.getAxiom.isInstanceOf[OWLObjectPropertyAssertionAxiom]
      } partition (_.isInstanceOf[RemoveAxiom])
      update = (partition._1.map(toShipABox(_)), partition._2.map(toShipABox(_)))
    } else log.info("Reasoner consistent")

    if (wasinconsistent) {
      log.info("REstarting reasoner, as it was inconsistent")
      // Detached first so the discarded reasoner stops receiving changes from manager.
      manager.removeOntologyChangeListener(reasoner)
      System.gc()
      reasoner = PelletReasonerFactory.getInstance().createNonBufferingReasoner(owlont)
      reasoner.getKB().getTaxonomyBuilder().setProgressMonitor(progress)
      reasoner.getKB().setDoExplanation(true)
      manager.addOntologyChangeListener(reasoner)
      reasoner.prepareReasoner()
      log.info("Start realize KB2")
      try {
        reasoner.getKB().classify();
        reasoner.getKB().realize();
      } catch {
        case ex: InconsistentOntologyException =>
          log.error(ex, "Ontology:\n" + this)
         
      }
    }
    // Rebuilt on each update so queries run against the current reasoner instance.
    engine =  QueryEngine.create(manager, reasoner, true)
    update // return
  }

  /**
   * Doubles acc for each element, then sorts by size so smaller removal sets come first. Example:
   * {a,b} gives [{}], then [{},{a}], then [{},{a},{b},{a,b}]. The empty set is always present, so
   * the result is never empty.
   */
  private def power[A](s: Set[A]): List[Set[A]] = {
    def pwr(s: List[A], acc: List[Set[A]]): List[Set[A]] = s match {
      case (a :: as) => pwr(as, acc ::: (acc map (x => x + a)))
      case (Nil) => acc
    }
    pwr(s.toList, List(Set.empty[A])).sortBy(_.size)
  }

  /**
   * Unions every set of x with every set of y; an empty list acts as identity. Example: [{a},{b}]
   * and [{c}] give [{a,c},{b,c}].
   */
  private def multiply[A](x: List[Set[A]], y: List[Set[A]]): List[Set[A]] = {
    log.info("Multiply compute")
    if (x.isEmpty) y
    else if (y.isEmpty) x
    else
      for {
        ex <- x
        ey <- y
      } yield ex ++ ey
  }

  /**
   * Folds from an empty list, so one element yields itself and an empty input yields an empty
   * list.
   */
  private def multiply[A](xs: Set[List[Set[A]]]): List[Set[A]] = xs.foldRight(List.empty[Set[A]])((a, b) => multiply(a, b))

  /**
   * Called while the reasoner is inconsistent. Returns the RemoveAxiom changes that left it
   * consistent, still applied to owlont, or an empty list if no combination worked.
   */
  def restoreConsistency(owlontold: OWLOntology, owlontnew: OWLOntology) = synchronized {
    progress.setProgressTitle("Restoring consistency")
    progress.setProgress(5)
    val expGen = new PelletExplanation(reasoner)
    val explanations = expGen.getInconsistencyExplanations().toSet[java.util.Set[OWLAxiom]]
    log.info("Explanations = " + explanations)

    // convert the explanations to Scala sets
    var exps = Set[Set[OWLAxiom]]()
    for (s <- explanations) {
      exps = exps + s.toSet[OWLAxiom]
    }
    var temp = exps.map { exp =>
      val inconsistentaxioms = exp.filter(ax => ax.isInstanceOf[OWLClassAssertionAxiom] || ax.isInstanceOf[OWLObjectPropertyAssertionAxiom])
      // Assertions only in the new ontology are protected; only those already in the old snapshot
      // may be removed.
      val keepaxioms = inconsistentaxioms.filter { ax => owlontnew.containsAxiom(ax) && !owlontold.containsAxiom(ax) } //inconsistent new axioms - should be kept if possible
      val removeaxioms = inconsistentaxioms -- keepaxioms //inconsistent old axioms
      power(removeaxioms)
    }
    log.info("Powersets done")

    var outercounter = 0
    var changes = List.empty[OWLOntologyChange]
    // combine the removal sets of a growing number of explanations until one restores consistency
    while (changes.isEmpty && outercounter <= temp.size) {
      outercounter = outercounter + 1
      val subsets = multiply(temp.take(outercounter))
      log.info(s"Multiply $outercounter done")
      val it = subsets.iterator
      var counter = 0
      while (changes.isEmpty && it.hasNext) {
        counter = counter + 1
        progress.setProgress(counter * 100 / subsets.length)
        val axsubst = it.next
        for (ax <- axsubst) {
          val change = new RemoveAxiom(owlont, ax)
          changes = change :: changes
        }
        // On failure the same axioms are added back and changes cleared, so each candidate is
        // tried from the original state.
        digestChanges(changes)
        log.info("Consistency = " + reasoner.isConsistent())
        if (!reasoner.isConsistent()) {
          changes = List.empty[OWLOntologyChange]
          for (ax <- axsubst) {
            val change = new AddAxiom(owlont, ax)
            changes = change :: changes
          }
          digestChanges(changes)
          changes = List.empty[OWLOntologyChange]
        }
      }
    }
    progress.setProgress(100)
    progress.taskFinished()
    changes
  }
  
  /**
   * Changes reach the reasoner through manager's listener, then refresh and prepare recompute. An
   * InconsistentOntologyException is only logged, so callers check isConsistent themselves; the
   * nested synchronized reenters the same lock.
   */
  private def digestChanges(changes: List[OWLOntologyChange]) = synchronized {
    manager.applyChanges(changes)
    synchronized {
      reasoner.refresh()

      reasoner.getKB().setDoExplanation(true);
      reasoner.prepareReasoner()
      log.info("Start realize KB1")
      try {
        reasoner.getKB().classify();
        reasoner.getKB().realize();
      } catch {
        case ex: InconsistentOntologyException =>
          log.info("inconsistent ontology exception")
      }
      
    }
    log.info("Reasoner consistency = " + reasoner.getKB().isConsistent())
  }

}
