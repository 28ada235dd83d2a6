/*
 * Shows engine-room messages in a read-only Swing text area and appends each one to shiplog.txt.
 * SHIPRoomLog is an actor that turns known message types into text and passes it to LogPane.log,
 * which does the work on the Swing event thread.
 */
package src.ship

import akka.actor.ActorDSL._

import scala.swing._
import java.io.FileWriter

class LogPane(textfont: Font) extends TextArea(20,70) {
    editable = false
    focusable = true
    font = textfont
    /**
     * Opened once per pane; FileWriter without append truncates any earlier log.
     */
    val logfile = new FileWriter("shiplog.txt")
    text = "** ship Engine Room ** \nType 'help' for help\n"

    /**
     * Wrapped in Swing.onEDT because the actor calls this from its own thread.
     */
    def log(msg:Any): Unit = Swing.onEDT {
        val newMsg=msg.toString()+"\n"
        var newtext=text+newMsg
        // keep at most 200 lines in the pane
        while(newtext.split("\n").length>200) {
            newtext=newtext.substring(newtext.indexOf("\n")+1)
        }
        text = newtext
        // Moving the caret to the end scrolls the view to the newest line.
        caret.position=text.length
        logfile.write(newMsg)
        logfile.flush()
    }

}

class SHIPRoomLog(lp:LogPane) extends ActWithStash {
    override def receive = {
        case CurrentOntology(abox) => lp.log("New Abox: "+abox)
        case CurrentTrace(trace) => lp.log("Trace:\n======\n"+trace.toString())
        case ProgramUpdateAbox(p,res) => lp.log("Program "+p+" updated abox to "+res)
        case ProgramError(p,msg) => lp.log("ProgramError "+p.toString()+": "+msg)
        case ProgramFailure(p) => lp.log("Program terminate with failure "+p)
        case MonitorFailure(phi,desc,_,current,currentresult) => lp.log("Monitor failure ["+desc+":"+phi+"] current "+current+"="+currentresult)
        case MonitorSuccess(phi,_) => lp.log("Monitor successfully terminated "+phi)
        case DeclarationAdded(s) => lp.log("Added declarations for "+s)
        case Log(s) => lp.log(s)
        case msg:String => lp.log(msg)
        // Messages of any other type are dropped unlogged.
        case _ => // ignore
    }
}
