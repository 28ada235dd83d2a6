/*
 * Shows monitor statuses in a Swing table and feeds that table from an actor. MonitorsPane keeps a
 * grid of cells, where each cell is a scroll pane around a read-only text area, and programrow
 * maps each formula to its row. Adding, removing or resetting rows rebuilds the Table from the
 * grid and makes it the viewport, while status changes on existing rows edit the cells in place.
 * SHIPGUIMonitors turns monitor messages into coloured rows and removes finished monitors one
 * message later through a two-stage deletion schedule.
 */
package src.ship

import akka.actor._
import scala.swing._
import java.awt.{Font, Color, Dimension}

import FOLTL._

/**
 * GUI class displaying monitor statuses table
 * 
 * The table is displayed as a grid of scrollpanes in a scrollpane.
 * 
 */
class MonitorsPane(textfont: Font) extends ScrollPane
{
  /**
   * Builds one cell whose text is s.toString, with background c carrying the status colour.
   */
  def make_table_entry(s: Any, c: Color): ScrollPane =
  {
    new ScrollPane() {
      viewportView = new TextArea(10,30) {
          text = s.toString()
          font = textfont
          editable = false
          focusable = false
          preferredSize = new Dimension(10, 30)
          lineWrap = true
          verticalScrollBarPolicy = ScrollPane.BarPolicy.AsNeeded
          background = c
        }
      preferredSize = new Dimension(10, 30)
      verticalScrollBarPolicy = ScrollPane.BarPolicy.AsNeeded
      focusable = false
    }
  }
  
  /**
   * Edits a cell in place without rebuilding the table, and does nothing if the viewport is not a
   * TextArea.
   */
  def update_table_entry(p: ScrollPane, v: Any, c: Color)
  {
    p.viewportView match {
      case Some(area: TextArea) =>
        area.text = v.toString()
        area.font = textfont
        area.background = c
        area.repaint()
        p.repaint()
      case _ =>
    }
  }
  
  def make_table(data: Array[Array[Any]], headers: scala.Seq[String]): Table =
  {
    new Table(data, headers) {
      font = textfont
      peer.getTableHeader.setFont(textfont)
      autoResizeMode = Table.AutoResizeMode.AllColumns
      // Row height scales with font size using integer division: size 12 gives (168/12)*5 = 70
      // pixels, and size 10 gives 11*5 = 55.
      rowHeight = ((14*textfont.getSize)/12)*5
      // Returns the stored ScrollPane itself, so in-place updates to its text and colour show on
      // the next paint; any other value gets a fresh white cell.
      override def rendererComponent(isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component = 
      {
        data(row)(column) match {
              case a: ScrollPane => 
                {
                  a
                }
              case b => make_table_entry(b, Color.WHITE)
        }
      }
    }
  }

  /**
   * Starts with zero rows, so the cell function is never called.
   */
  var data: Array[Array[Any]] = Array.tabulate(0,2){ (_,_) => make_table_entry(SHIPMonitorStatus(False,"",False,False,False,False,False).toString(),Color.WHITE) }
  val headers = scala.Seq("Monitor","Progress")
  var table = make_table(data,headers)
  
  /**
   * Row index in data for each displayed formula; each method that rebuilds data keeps this in
   * step with it.
   */
  var programrow: Map[FOLTL[Concept,ABoxFormula],Int] = Map.empty
  
  viewportView = table
  repaint()
  
  
  // add a monitoring table row for this modality formula
  def updateTable(p: FOLTL[Concept,ABoxFormula], status: SHIPMonitorStatus)
  {
    // True shows green, Not(True) shows red, and every other formula shows yellow.
    val color =
      status.phi match {

        case True =>
          Color.GREEN
        case Not(True) =>
          Color.RED
        case _ =>
          Color.YELLOW
      }
  
    if (!programrow.contains(p)) {
        // For an unknown formula, copies the old rows and appends one at index rowCount; the first
        // column shows desc when it is non-empty, otherwise the formula.
        data = Array.tabulate(table.rowCount+1,2){(x,y) => if (x == table.rowCount) {
          				    if (y == 0) {if (!status.desc.isEmpty) {make_table_entry(status.desc,color)} else {make_table_entry(p,color)}}
          				    else {make_table_entry(status,color)}
          				  } else {data(x)(y)}}
        table = make_table(data, headers)
        // After the rebuild, the appended row is the last one.
        programrow = programrow.updated(p, table.rowCount-1)
        viewportView = table
    } else { 
        // For a known formula, updates both cells of its existing row with no rebuild.
        val guidesc : Any = if (!status.desc.isEmpty) {status.desc} else {p}
        update_table_entry(data(programrow(p))(0).asInstanceOf[ScrollPane], guidesc, color);
        update_table_entry(data(programrow(p))(1).asInstanceOf[ScrollPane], status, color);
    }
    repaint()
  }

  // find FOLTL formula corresponding to supplied row in table
  def findFormulaForRow(row: Int): Option[FOLTL[Concept,ABoxFormula]] =
  {
    // Searches linearly and returns None when no formula maps to row.
    val it = programrow.keysIterator
    var result: Option[FOLTL[Concept,ABoxFormula]] = None
    while (it.hasNext && result == None)
    {
      val phi = it.next()
      if (programrow(phi) == row) result = Some(phi)
    }
    result
  }
  
  // remove a monitoring table row for this modality formula
  def removeTableEntry(p: FOLTL[Concept,ABoxFormula])
  {
    if (programrow.contains(p)) {
      // Removing the only row clears the table completely.
      if (programrow.keySet.size == 1)
        {
          resetTable(Nil)
        } else
      {
        var newprogramrow: Map[FOLTL[Concept,ABoxFormula],Int] = Map.empty
        val row = programrow(p)
        // Rows before the removed one keep their index and later rows shift up by one; for
        // example, removing row 1 of 0,1,2 moves old row 2 to row 1. Formulas are looked up by old
        // index in the old programrow, which is replaced only afterwards, and only on column 1 so
        // each row is recorded once.
        data = Array.tabulate(table.rowCount-1,2){(x,y) => if (x<row) {
        								if (y == 1) {
        								  newprogramrow = newprogramrow.updated(findFormulaForRow(x).get,x)
        								}
        								data(x)(y)
        							  } else {
        							    if (y == 1) {
        							      newprogramrow = newprogramrow.updated(findFormulaForRow(x+1).get,x)
        							    }
        							    data(x+1)(y)
        							  }}
        programrow = newprogramrow 
        table = make_table(data, headers)
        viewportView = table
        repaint()
      }
    }      
  }
  
  // reset the GUI table
  def resetTable(ml: List[FOLTL[Concept,ABoxFormula]])
  {
  	if (ml.isEmpty) {
  		data = Array.tabulate(0,2){ (_,_) => make_table_entry(SHIPMonitorStatus(False,"",False,False,False,False,False).toString(),Color.WHITE) }
  		table = make_table(data,headers)
  		viewportView = table
	  	programrow = Map.empty
  	} else {
  		var newprogramrow: Map[FOLTL[Concept,ABoxFormula],Int] = Map.empty
  		var newrow = 0;
  		// Sized to the formulas in ml that have a row; the placeholder cells are overwritten
  		// below.
  		val newdata: Array[Array[Any]] = Array.tabulate(programrow.keys.count(ml.contains),2){ (_,_) => make_table_entry(SHIPMonitorStatus(False,"",False,False,False,False,False).toString(),Color.WHITE) }
  		// Walks the old rows in order and keeps only those whose formula is in ml, so the kept
  		// rows stay in their old order but are packed together.
  		for (x <- 0 to table.rowCount-1) {
  			ml.find (phi => programrow.get(phi) == Some(x)) match {  				
  				case None => {}
  				case Some(p) =>
  				{
  					newprogramrow = newprogramrow.updated(p,newrow)
  					newdata(newrow)(0) = data(x)(0)
  					newdata(newrow)(1) = data(x)(1)
  					newrow += 1  					
  				}
  			}
  		}
  		data = newdata
  		programrow = newprogramrow
  		table = make_table(data,headers)
  		viewportView = table
  	}
  }
}

/**
 * Akka actor class encapsulating the monitor statuses table
 * 
 * This actor handles incoming messages containing monitor statuses and
 * inserts them in the table.
 *
 */
class SHIPGUIMonitors(mp: MonitorsPane) extends ActorDSL.ActWithStash 
{
	import context._
  
	/**
	 * deletionschedule holds formulas to remove on the next handled message; newdeletionschedule
	 * collects the ones finished by the current message.
	 */
	var deletionschedule : List[FOLTL[Concept,ABoxFormula]] = Nil
	var newdeletionschedule : List[FOLTL[Concept,ABoxFormula]] = Nil
	  
	/**
	 * Removes the previous batch and then promotes the current one, so a finished monitor stays
	 * visible with its final colour until the next failure, success, stop or progress message.
	 */
	val handleDeletions = () =>
	{
	  	deletionschedule.foreach(phi => mp.removeTableEntry(phi))
	  	deletionschedule = newdeletionschedule
	  	newdeletionschedule = Nil
	}

	override def receive: PartialFunction[Any, Unit] =
	{	  
	   case MonitorFailure(phi,desc,last,current,currentresult) =>
	   	{	 
	   	 	mp.updateTable(phi, SHIPMonitorStatus(False,desc,last,current,currentresult,False,False))
	   	 	newdeletionschedule = phi :: newdeletionschedule
	   	 	handleDeletions()
	   	}
	   case MonitorSuccess(phi,desc) =>
	   	{ 
	   		mp.updateTable(phi,SHIPMonitorStatus(True,desc,True,True,True,True,True))
	   		newdeletionschedule = phi :: newdeletionschedule
	   		handleDeletions()
	   	}
	   case MonitorStopAndStartProgram(phi,prog,desc) =>
	   	{      	 	
	   	 	mp.updateTable(phi,SHIPMonitorStatus(RunProg(prog),desc,True,True,True,True,True))
	   	 	newdeletionschedule = phi :: newdeletionschedule
       	handleDeletions()
	   	} 
	   case MonitorProgress(phi,current,desc) =>
	   	{
	   	 	mp.updateTable(phi,SHIPMonitorStatus(current,desc,True,True,True,True,True))
	   	 	// Progress schedules nothing but still flushes earlier finished monitors.
	   	 	handleDeletions()
	   	}
	   case MonitorDeletion(phi) =>
	   	{
	   		// Removes the row immediately, bypassing the schedule.
	   		mp.removeTableEntry(phi)
	   	}
	   // Both reset messages clear the table, but the deletion schedules are left as they are.
	   case ResetMonitors(_) =>
	   	mp.resetTable(Nil)
	   case MonitorsReset() =>
	   	mp.resetTable(Nil)
	   // Other messages are ignored.
	   case _ =>
	}
}
