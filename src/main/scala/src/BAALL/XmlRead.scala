package src.BAALL

import scala.xml._
import pull._

object XmlRead {

  /**
   * Reads the next complete element from the reader, starting at the next start tag.
   * Returns an empty list if the reader runs out before the element is closed.
   */
  def getNextEvents(key: String, er: XMLEventReader) = {
    if (er.hasNext) {
      var counter = 1
      var item = er.next()
      // Skips events before the first start tag. If none is found, the loop below never runs and
      // the result is empty.
      while (!item.isInstanceOf[EvElemStart] && er.hasNext) {
        item = er.next()
      }
      var items = item :: Nil;
      // The counter is the open-element depth, so the loop stops right after the end tag that
      // closes the first element.
      while (counter > 0 && er.hasNext) {
        er.next() match {
          case EvElemStart(pre, label, attrs, scope) => {
            counter += 1
            items = items ++ List(EvElemStart(pre, label, attrs, scope))
          }
          case EvElemEnd(pre, label) => {
            items = items ++ List(EvElemEnd(pre, label))
            counter -= 1
          }
          case EvText(text) => {
            items = items ++ List(EvText(text))
          }
          case EvEntityRef(entity) => {
            items = items ++ List(EvEntityRef(entity))
          }
          // Other events, such as comments, are left out of the result.
          case other => {
            println("skipping xml event " + other)
          }
        }
      }
      if (counter > 0) List() else items
    } else List()
  }
  def getXML(events: List[XMLEvent]): Seq[Node] = {
    events match {
      case EvElemStart(pre, label, attrs, scope) :: r => {
        // take events up to the matching end tag of this element
        var counter = 1;
        // The span stops at the event that brings the counter to 0. So rest begins with this
        // element's matching end tag, and childs holds only the nested events.
        val (childs, rest) = r.span(p => {
          p match {
            case EvElemStart(_, _, _, _) => counter += 1
            case EvElemEnd(_, _) => counter -= 1
            case _ => Unit
          }
          counter > 0
        })
        val elem = Elem(pre, label, attrs, scope, true, getXML(childs): _*)
        // should be an end tag
        assert(rest.head.isInstanceOf[EvElemEnd])
        //advance with rest  
        Seq(elem) ++ getXML(rest.drop(1))
      }
      case EvText(t) :: r => Text(t) ++ getXML(r)
      case EvEntityRef(n) :: r => EntityRef(n) ++ getXML(r)
      case _ => Seq()
    }
  }

}
