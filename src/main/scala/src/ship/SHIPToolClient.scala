/*
 * Lets the actor register external client functions under query patterns, then serve
 * CurrentOntology messages with them. On each CurrentOntology it runs the first registered pattern
 * whose query on the ontology gives a non-empty result. That pattern's function gets the ontology
 * and the substitutions, and any new facts and deletions it returns go to SHIPTool.ref as an
 * Update. Every other message is only printed.
 */
package src.ship

import akka.actor._
import akka.actor.ActorDSL._

trait SHIPToolClient extends ActWithStash with ABoxFormulaParser {
type EXTERNALCLIENT = Function2[  //external client function
    Ontology, //ontology to be processed
    List[Substitution], //obtained queries' results 
    Option[Pair[ //computation results:
      List[ABoxFormula], //new facts to be added
      List[Const] //individuals whose facts should be deleted
    ]]
]  

/**
 * Keys are parsed query patterns; registering the same pattern text again replaces the earlier
 * function, because updated overwrites the entry.
 */
var trigger: Map[List[ABoxFormula], EXTERNALCLIENT] = Map.empty
  
def ontcase(pre: String,f: EXTERNALCLIENT) = 
   {
    trigger=trigger updated (parseABoxs(pre) ,f)
   }
  
// first defined result of fil over the elements of i
def some[A,B](i: Iterable[A] , fil: A => Option[B] ): Option[B]  = {
  var res:Option[B]=None
  val it=i.iterator
  // The loop stops at the first Some, so fil is not called on later elements; an empty iterable
  // yields None.
  while (it.hasNext && res==None)
    {
      val n=it.next
      val filn=fil(n)
      if (filn!=None) {
        res=filn
      }
    }
  res
}


override def receive: PartialFunction[Any,Unit] = {

  case CurrentOntology(ontology: Ontology ) => {
    println("Client got input, trigger# = "+trigger.size) 
    // Which trigger wins among several matches depends on the Map's iteration order; an empty
    // substitution list counts as no match.
    var substfunction= some(trigger,
        (p:Pair[List[ABoxFormula], EXTERNALCLIENT]) => { val q=ontology.query(p._1) 
                                                       q match {
                                                         case h :: t => Some(q,p._2)
                                                         case _ => None      
                                                       }
                                                       }
                    )
    println("substfunction "+substfunction)
    
    substfunction match {
      // A client returning None produces no Update; only a log line is printed.
      case Some((substs,clientfu))  => clientfu(ontology,substs) match {
      
                           case Some((aboxformulas, deleteind)) => SHIPTool.ref ! Update(aboxformulas, deleteind)
                           case None => println("Nothing computed for substitutions "+ substs)    
                      }
      case _ => {
                  println("nothing to be served")
                } 
    }
    
    
    
    
  }
         
  case x => {
            println("routemanager got input "+x)
           }
}
 
}
