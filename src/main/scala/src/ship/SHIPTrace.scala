/*
 * Keeps the most recent (DLProgram, Ontology) steps in a queue capped by maxsize when entries are
 * added through enqueue. toString renders them as a numbered trace of actions, inputs and monitor
 * outcomes, each with its ontology diff.
 */
package src.ship

import scala.collection.mutable.Queue

class SHIPTrace(maxsize: Int) extends Queue[Pair[DLProgram,Ontology]] {
  
def enqueue(e:Pair[DLProgram,Ontology]) =
  {
  // With maxsize 3 and three entries queued, the oldest is removed before the new one is added, so
  // the size stays 3.
  if (this.size==maxsize)
    this.dequeue
  super.enqueue(e)    
  }

override def toString() =
  {
   def printDiff(p: Pair[List[ABoxFormula],List[ABoxFormula]]): String = 
         {
            val del=p._1
            val add=p._2
            // Deletions are listed first with "-", then additions with "+", each followed by ", ";
            // deleting a and adding b gives "-a, +b, ".
            del.foldRight("")((a: ABoxFormula, b:String) => "-"+a+", "+b) +
            add.foldRight("")((a: ABoxFormula, b:String) => "+"+a+", "+b)  
         }
    val sb = new StringBuilder
    val it=this.iterator
    // Only printed steps advance the counter, so steps caught by the last case leave no gap in the
    // numbering.
    var counter=1
    while (it.hasNext)
      {
        val (dlprog,ont)=it.next
        dlprog match { 
          case Act(_, _)  =>
            { sb.append(counter.toString+". "+dlprog.toString+
                      "> "+printDiff(ont.getDiff)+"\n")
              counter=counter+1
            }
          case Appl("SHIPUpdate",_) =>  
             { sb.append(counter.toString+". "+"INPUT"+
                      "> "+printDiff(ont.getDiff)+"\n")
              counter=counter+1
            }
          case MonitorExec(orig,desc,True)  =>
             { val description= if (desc.isEmpty) orig.toString else "'"+desc+"' ("+orig+")" 
               sb.append(counter.toString+". "+"Monitor success "+description+"\n") 
                  counter=counter+1
             }
          case MonitorExec(orig,desc,Not(True))  =>
             { val description= if (desc.isEmpty) orig.toString else "'"+desc+"' ("+orig+")" 
               sb.append(counter.toString+". "+"Monitor failure "+description+"\n") 
                  counter=counter+1
             }
          case _  => {}
        }
      }
  sb.toString 
  }
  
  
}
