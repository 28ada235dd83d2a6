package src.ship
import swing._
import event._

/**
 * displays a button for each item in steps. 
 * Upon click the commandstring-part of the pairs is parsed
 */
class DemoHelperDialog(font: Font, titlestr: String, steps: List[(String, String)]) extends Frame with SHIPToolParser {
  title = titlestr
  val buttons: List[Button] = steps.map {
    case (menuText,c)   ⇒
      // Copied out because inside the Button body, font means the button's own property.
      val buttonFont = font
      val button = new Button(menuText) { font = buttonFont; }
      // each button parses and processes its own command string
      reactions += {
        // Backticks match only this exact button instead of binding any clicked button.
        case ButtonClicked(`button`) =>
          parseAll(ercmd, c) match {
            case Success(res, _)   => processParseCmd(res)
            case NoSuccess(msg,_) => log error "parse-error in '" + c + "' " + msg
          }
      }
      button
  }
  contents = new GridPanel(buttons.length, 1) { contents ++= buttons }
  listenTo(buttons: _*)
}
