/*
 * Parses text into ABoxFormula values with Scala parser combinators, using the concept and role
 * parsers from ConceptParser. parseABox and parseABoxs run the whole input through aboxformula, or
 * a comma-separated list of them, and throw when it does not parse. Terms are constants (":"
 * prefix), variables (optional "?" prefix) or literals, and literals are tried first where they
 * are allowed.
 */
package src.ship

import scala.util.parsing.combinator._

/**
 * Default Parser for ABox Formulas
 */
trait ABoxFormulaParser extends JavaTokenParsers with ConceptParser{

    def aboxformulas: Parser[List[ABoxFormula]] =
     repsep(aboxformula,",")

  def aboxformula : Parser[ABoxFormula] =
    // Alternatives are tried in order, and a failed one backtracks, so "a != b" fails here at the
    // missing ":" and falls through to the later forms.
    conceptassertion |
            roleassertion |
            differentfromassertion |
            sameasassertion |
            smallerthanassertion

  def differentfromassertion : Parser[ABoxFormula] =
    varOrConstOrLiteral~"!="~varOrConstOrLiteral ^^ {
      case var1~"!="~var2 => DifferentFromAssertion(var1,var2)
    }

  def sameasassertion : Parser[ABoxFormula] =
    varOrConstOrLiteral~"=="~varOrConstOrLiteral ^^ {
      case var1~"=="~var2 => SameAsAssertion(var1,var2)
    }

  // ">" and ">=" are stored as smaller-than assertions with swapped operands
  def smallerthanassertion : Parser[ABoxFormula] =
    // "<=" and ">=" come before "<" and ">" so the two-character operators are not cut short.
    varOrLiteral ~ ("<=" | "<" | ">=" | ">") ~ varOrLiteral ^^ {
      case var1 ~ "<" ~ var2 => SmallerThanAssertion(var1,var2,false)
      case var1 ~ "<=" ~ var2 => SmallerThanAssertion(var1,var2,true)
      case var1 ~ ">" ~ var2 => SmallerThanAssertion(var2,var1,false)
      // For example "a >= b" yields SmallerThanAssertion(Var(b), Var(a), true); the flag is true
      // only for the inclusive operators.
      case var1 ~ ">=" ~ var2 => SmallerThanAssertion(var2,var1,true)
    }

  def conceptassertion : Parser[ABoxFormula] =
    varOrConst~":"~concept ^^ {
      case s~":"~c => new ConceptAssertion(s,c)
    }

  /**
   * parser a role assertion; a named role with a literal target becomes a data role
   */
  def roleassertion : Parser[ABoxFormula] =
    "("~varOrConstOrLiteral~","~varOrConstOrLiteral~")"~":"~role ^^ {
      case "("~n1~","~n2~")"~":"~r =>
        val role = if (n2.isInstanceOf[Literal])
        r match {
          case NamedRole(s) => DataRole(s)
          case _ => r
        } else r
        RoleAssertion(n1,n2,role)
    }

  def varOrConst : Parser[VarOrConstant] =
    ":"~string ^^ {
      case _ ~ s=> Const(s)
    } | parseVar

  def parseVar :  Parser[VarOrConstant] =
    "?"~string ^^ {
      // Both branches yield a Var, but only the "?" form sets isExplicitVar.
      case _~s => new Var(s) { isExplicitVar = true }
    } | string ^^ {
      case s => Var(s)
    }

  def varOrLiteral : Parser[VarOrConstant] =
    literal ^^ {
      case s => Literal(s)
    } |
      parseVar

  def varOrConstOrLiteral: Parser[VarOrConstant] =
    literal ^^ {
      case s => Literal(s)
    } |
      varOrConst

  def parseABox(s : String) : ABoxFormula =
    parseAll(aboxformula,s) match {
      case Success(res,_) => res
      case _ => throw new Exception("cannot parse formula "+s)
    }

  def parseABoxs(s : String) : List[ABoxFormula] =
    // repsep accepts zero items, so empty input returns an empty list rather than throwing.
    parseAll(aboxformulas,s) match {
      case Success(res,_) => res
      case _ => throw new Exception("cannot parse formulas "+s)
    }
}
