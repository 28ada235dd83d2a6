/*
 * Defines a small description-logic concept language and its text syntax. Builtin supplies the
 * datatype names, literal checks, date-time comparison and the default namespace. ConceptParser
 * turns text such as "ex r.(A & ~B)" into Concept and Role trees, with + binding looser than & and
 * both grouping to the right. The Concept case classes print those trees back in the same syntax,
 * negate them by pushing negation through And, Or, quantifiers and cardinalities, and ground them
 * by turning variables into constants except those in an exception set.
 */
package src.ship

import org.semanticweb.owlapi.model._
import org.semanticweb.owlapi.vocab.OWLFacet
import java.util.Date
import scala.util.parsing.combinator._
import org.semanticweb.owlapi.util.DefaultPrefixManager

object Builtin {
  /**
   * Capitalises only the first character, so "long" becomes "Long"; an empty string throws because
   * head has no element.
   */
  def upCase1(s: String) = "" + s.head.toUpper + s.tail

  /**
   * Builds 22 datatype names by camel-case joining, e.g. "unsigned" + "long" gives "unsignedLong",
   * "positive" + "integer" gives "positiveInteger", then "non" + that gives "nonPositiveInteger";
   * the parser uses this list to tell data concepts from concept constants.
   */
  val keys: List[String] = {
    def cat(s1: String, s2: String) = s1 + upCase1(s2)
    val ints = List("long", "int",  "short", "byte")
    val posOrNeg = List("positive", "negative")
    val is = "integer"
    val ds = List(is, "boolean", "string",  "decimal", "float", "double",
      "time", "date", "dateTime", "duration")
    val unsInts = ints.map(s => cat("unsigned", s))
    val pnIs = posOrNeg.map(cat(_, is))
    val nPnIs = pnIs.map(s => cat("non", s))
    ds ++ ints ++ unsInts ++ pnIs ++ nPnIs
  }

  /**
   * True only when the whole name parses as an Int, so "3.5", a quoted value or a number beyond
   * Int range gives false.
   */
  def isInteger(x: Literal): Boolean = x match {
    case Literal(n) =>
      try {
        n.toInt
        true
      } catch {
        case e: Exception => false
      }
  }

  /**
   * Integers pass here as well, since "3" converts to a Float.
   */
  def isFloat(x: Literal): Boolean = x match {
    case Literal(n) =>
      try {
        n.toFloat
        true
      } catch {
        case e: Exception => false
      }
  }

  /**
   * Accepts only a quoted value; splitAt(length - 3) cuts the offset into a head ending in the
   * hours and a tail starting with the colon, and tail.tail drops that colon.
   */
  private def parseDateTime(s: String): Date = {
    if(s.startsWith("\"") && s.endsWith("\"")) {
      val dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
      val s1 = s.substring(1, s.length - 1)
      // drop the colon of the zone offset ("+01:00" -> "+0100") so that Z accepts it
      val (head, tail) = s1.splitAt(s1.length - 3)
      dateFormat.parse(head+tail.tail)
    } else throw new java.text.ParseException(s, 1)
  }

  /**
   * Any exception counts as false, including the substring failure on a value made only of one
   * quote character.
   */
  def isDateTime(x: Literal): Boolean = {
    try {
      val d: Date = parseDateTime(x.name)
      true
    } catch {
      case e: Exception => false
    }
  }

  /**
   * Unlike isDateTime this throws when either literal fails to parse; strict chooses < over <= on
   * the millisecond values.
   */
  def dateTimeIsBefore(x: Literal, y: Literal, strict: Boolean): Boolean = {
    val t1 = parseDateTime(x.name).getTime
    val t2 = parseDateTime(y.name).getTime
    if(strict) t1 < t2 else t1 <= t2
  }

  val dataRoleHasIntegerValue = DataRole("hasIntegerValue")
  val dataRoleHasStringValue = DataRole("hasStringValue")

  val namespace = "http://www.semanticweb.org/ontologies/2012/6/ship.owl#"
  /**
   * Resolves short names against the namespace above, which ConceptConstant also starts with.
   */
  val prefixManager: PrefixManager = new DefaultPrefixManager(namespace)
}

trait ConceptParser extends JavaTokenParsers {
  /**
   * Also matches keywords such as "all", "ex", "inv" and "T", so the order of alternatives in
   * primConcept and primRole decides how they are read.
   */
  def string: Parser[String] = "[a-zA-Z][a-zA-Z0-9_]*".r
  /**
   * Yields the text between the quotes, or an empty string when no quoted text is present.
   */
  def quotedstring: Parser[String] = opt("\"[^\"]*\"".r) ^^ {
    case Some(s1) =>
      if (s1.isEmpty) "" else s1.substring(1, s1.length - 1)
    case _ => ""
  }
  /**
   * A string literal keeps its quotes, which is the form parseDateTime expects.
   */
  def literal: Parser[String] = floatingPointNumber | stringLiteral
  /**
   * parseAll requires the entire input to be consumed, so "12abc" is not a literal.
   */
  def isLiteral(l: String): Boolean =
    parseAll(literal, l) match {
      case Success(_, _) => true
      case _ => false
    }
  /**
   * Right-recursive, so "A + B + C" becomes OrConcept(A, OrConcept(B, C)).
   */
  def concept: Parser[Concept] =
    andConcept ~ opt("+" ~ concept) ^^ {
      case f ~ Some(_ ~ g) => OrConcept(f, g)
      case f ~ None => f
    }
  /**
   * Binds tighter than +, so "A & B + C" becomes OrConcept(AndConcept(A, B), C).
   */
  def andConcept: Parser[Concept] =
    primConcept ~ opt("&" ~ andConcept) ^^ {
      case f ~ Some(_ ~ g) => AndConcept(f, g)
      case f ~ None => f
    }
  /**
   * Keyword forms come before constConcept because their keywords also match string; constConcept
   * comes before dataConcept and rejects built-in names, which then fall through to dataConcept.
   */
  def primConcept: Parser[Concept] =
    notConcept | cardRestriction | forallRole | existsRole | nominalConcept |
      atConcept | "(" ~ concept ~ ")" ^^ { case "(" ~ c ~ ")" => c } |
      constConcept | dataConcept
  /**
   * One alternative per OWL facet, matched on its symbolic form and yielding the enum value;
   * alternatives are tried in enum order and the first match wins.
   */
  def facet: Parser[OWLFacet] =
    OWLFacet.values()
      .map(m => literal(m.getSymbolicForm) ^^^ m)
      .reduceLeft(_ | _)
  /**
   * A bare identifier is also accepted as a literal value.
   */
  def restLiteral: Parser[Literal] = (literal | string) ^^ Literal
  def dataRestriction: Parser[Restriction] =
    facet ~ restLiteral ^^ {
      case f ~ l => Restriction(f, l)
    }
  /**
   * An empty "[]" yields Nil.
   */
  def dataRestrictions: Parser[List[Restriction]] =
    "[" ~ repsep(dataRestriction, ",") ~ "]" ^^ { case "[" ~ l ~ "]" => l }
  def oneOfLits: Parser[List[Literal]] =
    "{" ~ repsep(literal, ",") ~ "}" ^^ { case "{" ~ l ~ "}" => l.map(Literal) }
  /**
   * ^? makes the parser fail rather than throw when the name is built in, letting the next
   * alternative try it; "T" is read as the universal concept.
   */
  def constConcept: Parser[Concept] =
    string ^? {
      case "T" => UniversalConcept
      case s: String if !Builtin.keys.contains(s) => ConceptConstant(s)
    }
  /**
   * A name may carry restrictions or a one-of list but not both; a bare name is accepted only when
   * it is one of Builtin.keys.
   */
  def dataConcept: Parser[Concept] =
    string ~ opt(dataRestrictions) ~ opt(oneOfLits) ^? {
      case s ~ Some(l) ~ None => DataConcept(s, l, Nil)
      case s ~ None ~ Some(l) => DataConcept(s, Nil, l)
      case s ~ None ~ None if Builtin.keys.contains(s) =>
        DataConcept(s, Nil, Nil)
    }
  /**
   * Individuals are parsed as variables, so "{a}" gives Nominal(Var("a")); groundBy later turns
   * them into constants.
   */
  def nominalConcept: Parser[Concept] =
    "{" ~ string ~ "}" ^^ { case "{" ~ s2 ~ "}" => Nominal(Var(s2)) }
  def atConcept: Parser[Concept] =
    "@" ~ string ~ "." ~ concept ^^ {
      case "@" ~ s2 ~ "." ~ c => At(Var(s2), c)
    }
  def notConcept: Parser[Concept] =
    "~" ~ primConcept ^^ { case "~" ~ c => c.Negate }
  /**
   * With a data-concept filler, a plain named role is rebuilt as a DataRole with the same name;
   * any other role form is kept.
   */
  def forallRole: Parser[Concept] =
    "all" ~ role ~ "." ~ concept ^^ {
      case "all" ~ r ~ "." ~ (c: DataConcept) => r match {
        case n: NamedRole => ForallRole(DataRole(n.name), c)
        case _ => ForallRole(r, c)
      }
      case "all" ~ r ~ "." ~ c => ForallRole(r, c)
    }
  def existsRole: Parser[Concept] =
    "ex" ~ role ~ "." ~ concept ^^ {
      case "ex" ~ r ~ "." ~ (c: DataConcept) => r match {
        case n: NamedRole => ExistsRole(DataRole(n.name), c)
        case _ => ExistsRole(r, c)
      }
      case "ex" ~ r ~ "." ~ c => ExistsRole(r, c)
    }
  /**
   * -1 marks input that is not a plain Int, such as "2.5" or an out-of-range number.
   */
  def toInt(n: String): Int =
    try { Integer.parseInt(n) } catch { case _: NumberFormatException => -1 }
  /**
   * floatingPointNumber also admits negatives and fractions, which the guard rejects so the parser
   * fails; "=" expands to the conjunction of a Min and a Max on the same role, number and filler.
   */
  def cardRestriction: Parser[Concept] =
    (">=" | "<=" | "=") ~ floatingPointNumber ~ role ~ "." ~ concept ^? {
      case (s: String) ~ n ~ r ~ _ ~ c if toInt(n) >= 0 =>
        val i = toInt(n)
        s match {
          case ">=" => MinRestriction(r, i, c)
          case "<=" => MaxRestriction(r, i, c)
          case "=" =>
            AndConcept(MinRestriction(r, i, c), MaxRestriction(r, i, c))
        }
    }
  def role: Parser[Role] =
    andRole ~ opt("+" ~ role) ^^ {
      case f ~ Some(_ ~ g) => OrRole(f, g)
      case f ~ None => f
    }
  def andRole: Parser[Role] =
    primRole ~ opt("&" ~ andRole) ^^ {
      case f ~ Some(_ ~ g) => AndRole(f, g)
      case f ~ None => f
    }
  /**
   * namedRole is last because "inv" would otherwise be read as a role name; "~" negates a whole
   * role, so "~r & s" becomes NotRole(AndRole(r, s)).
   */
  def primRole: Parser[Role] =
    notRole | inverseRole | nominalRole | ("(" ~ role ~ ")" ^^ {
      case "(" ~ r ~ ")" => r
    }) | namedRole
  def namedRole: Parser[Role] = string ^^ { NamedRole(_) }
  def nominalRole: Parser[Role] =
    "{" ~ "(" ~ string ~ "," ~ string ~ ")" ~ "}" ^^ {
      case "{" ~ "(" ~ s1 ~ "," ~ s2 ~ ")" ~ "}" =>
        NominalRole(s1,s2)
    }
  def inverseRole: Parser[Role] = "inv" ~ "(" ~ role ~ ")" ^^ {
    case "inv" ~ "(" ~ r ~ ")" => InverseRole(r)
  }
  def notRole: Parser[Role] = "~" ~ role ^^ { case "~" ~ r => NotRole(r) }
}

case class Restriction(facet: OWLFacet, lit: Literal) {
  override def toString = facet.getSymbolicForm + " " + lit
}

sealed trait Concept extends ConceptOrRole with GroundableObject[Concept] {
  def mkAssertion(i: VarOrConstant) = ConceptAssertion(i, this)
  /**
   * Default for members without variables; compound members override it to recurse.
   */
  def groundBy(exceptions: Set[ObjectLevelVariable]): Concept = this

  /**
   * Purely syntactic: A against ~A and ~A against A are true, but ex r.A against all r.~A is false
   * because neither side is a NotConcept.
   */
  def isNegationOf(c: Concept): Boolean = (this, c) match {
    case (UniversalConcept, NotConcept(UniversalConcept)) => true
    case (ConceptConstant(n), NotConcept(ConceptConstant(m))) => n == m
    case (ConceptVariable(n), NotConcept(ConceptVariable(m))) => n == m
    case (Nominal(n), NotConcept(Nominal(m))) => n == m
    case (NotConcept(n), m) => n == m
    case _ => false
  }

  /**
   * Searches subterms by equality, visiting both branches of And and Or; roles and data-concept
   * contents are not searched.
   */
  def contains(c: Concept): Boolean =
    if(this == c) true
    else this match {
      case AndConcept(l, r) => l.contains(c) | r.contains(c)
      case OrConcept(l, r) => l.contains(c) | r.contains(c)
      case NotConcept(d) => d.contains(c)
      case ForallRole(_, d) => d.contains(c)
      case ExistsRole(_, d) => d.contains(c)
      case MinRestriction(_, _, d) => d.contains(c)
      case MaxRestriction(_, _, d) => d.contains(c)
      case At(_, d) => d.contains(c)
      case _ => false
    }

  /**
   * Marks the forms whose body extends rightward, so And and Or print them in parentheses when
   * they are the left operand.
   */
  def isPrefixConcept: Boolean = this match {
    case ForallRole(_, _) => true
    case ExistsRole(_, _) => true
    case MinRestriction(_, _, _) => true
    case MaxRestriction(_, _, _) => true
    case At(_, _) => true
    case _ => false
  }

  def Negate: Concept = NotConcept(this)
}
case object UniversalConcept extends Concept {
  override def toString = "T"
  override def isLiteral = true
  override def isAtomic = true
}
case class ConceptConstant(name: String) extends Concept {
  override def toString = name
  override def isLiteral = true
  override def isAtomic = true
  override def getConcepts = Set(this)
  /**
   * Not a constructor parameter, so it takes no part in equality or hashing; setNamespace returns
   * the same instance for chaining.
   */
  var namespace: String = Builtin.namespace
  def setNamespace(s: String) = {
    namespace = s
    this
  }
}
case class ConceptVariable(name: String) extends Concept {
  override def toString = name.toUpperCase
  override def isAtomic = true
  /**
   * Ignores exceptions, which hold only object-level variables.
   */
  override def groundBy(exceptions: Set[ObjectLevelVariable]) = ConceptConstant(name)
}
// a data concept is a concept that is directly mapped to a built-in datatype of OWL,
// like integer etc.
case class DataConcept(name: String,
                       restrs: List[Restriction],
                       oneOf: List[Literal]) extends Concept {
  override def toString =
    name + (if(restrs.isEmpty) "" else restrs.mkString("[", ", ", "]")) +
      (if(oneOf.isEmpty) "" else oneOf.mkString("{", ", ", "}"))
  override def isLiteral = true
  override def isAtomic = true
}
case class NotConcept(sub: Concept) extends Concept {
  override def freeVars = sub.freeVars
  /**
   * ~T prints as the escaped symbol instead of with a tilde.
   */
  override def toString = UniversalConcept match {
    case `sub` => "\u22A5"
    case _=> "~" + (sub.isLiteral match {
      case true => " " + sub
      case false => "(" + sub + ")"
    })
  }
  /**
   * A negated atom counts as a literal, so an enclosing quantifier prints it without parentheses.
   */
  override def isLiteral = sub.isAtomic
  /**
   * Double negation is removed rather than nested.
   */
  override def Negate = sub
  override def groundBy(exceptions: Set[ObjectLevelVariable]) =
    NotConcept(sub.groundBy(exceptions))
  override def getConcepts = sub.getConcepts
  override def getRoles = sub.getRoles
  override def getIndividuals = sub.getIndividuals
}
case class AndConcept(left: Concept, right: Concept) extends Concept {
  /**
   * A Min and Max on equal role, number and filler print as "= n r.C", the same text
   * cardRestriction expands into that pair.
   */
  override def toString =
    "(" + ((left, right) match {
      case (MinRestriction(r1, n1, c1), MaxRestriction(r2, n2, c2)) if r1 == r2 && n1 == n2 && c1 == c2 =>
        "= " + n1 + " " + r1 + "." +
          (if (c1.isLiteral) c1.toString else "(" + c1 + ")")
      case (MaxRestriction(r1, n1, c1), MinRestriction(r2, n2, c2)) if r1 == r2 && n1 == n2 && c1 == c2 =>
        "= " + n1 + " " + r1 + "." +
          (if (c1.isLiteral) c1.toString else "(" + c1 + ")")
      case _ =>
        (if (left.isPrefixConcept) "(" + left + ")" else left.toString) +
          " & " +
          right
    }) + ")"
  override def freeVars = left.freeVars ++ right.freeVars
  /**
   * De Morgan: ~(A & B) becomes ~A + ~B, each side negated recursively.
   */
  override def Negate: OrConcept = OrConcept(left.Negate, right.Negate)
  override def groundBy(exceptions: Set[ObjectLevelVariable]) =
    AndConcept(left.groundBy(exceptions), right.groundBy(exceptions))
  override def getConcepts = left.getConcepts ++ right.getConcepts
  override def getRoles = left.getRoles ++ right.getRoles
  override def getIndividuals = left.getIndividuals ++ right.getIndividuals
}
case class OrConcept(left: Concept, right: Concept) extends Concept {
  override def toString =
    "(" + (if (left.isPrefixConcept) "(" + left + ")" else left.toString)+
      " + " + right +
      ")"
  override def freeVars = left.freeVars ++ right.freeVars
  override def Negate: AndConcept = AndConcept(left.Negate, right.Negate)
  override def groundBy(exceptions: Set[ObjectLevelVariable]) =
    OrConcept(left.groundBy(exceptions), right.groundBy(exceptions))
  override def getConcepts = left.getConcepts ++ right.getConcepts
  override def getRoles = left.getRoles ++ right.getRoles
  override def getIndividuals = left.getIndividuals ++ right.getIndividuals
}
case class ForallRole(role: Role, sub: Concept) extends Concept {
  override def toString = "all " + role + "." + (sub.isLiteral match {
    case true => sub.toString
    case false => "(" + sub + ")"
  })
  override def freeVars = role.freeVars ++ sub.freeVars
  /**
   * Duality: ~(all r.C) becomes ex r.~C.
   */
  override def Negate: ExistsRole = ExistsRole(role, sub.Negate)
  override def groundBy(exceptions: Set[ObjectLevelVariable]) =
    ForallRole(role.groundBy(exceptions), sub.groundBy(exceptions))
  override def getConcepts = role.getConcepts ++ sub.getConcepts
  override def getRoles = role.getRoles ++ sub.getRoles
  override def getIndividuals = role.getIndividuals ++ sub.getIndividuals
}
case class ExistsRole(role: Role, sub: Concept) extends Concept {
  override def toString = "ex " + role + "." + (sub.isLiteral match {
    case true => sub.toString
    case false => "(" + sub + ")"
  })
  override def freeVars = role.freeVars ++ sub.freeVars
  override def Negate: ForallRole = ForallRole(role, sub.Negate)
  override def groundBy(exceptions: Set[ObjectLevelVariable]) =
    ExistsRole(role.groundBy(exceptions), sub.groundBy(exceptions))
  override def getConcepts = role.getConcepts ++ sub.getConcepts
  override def getRoles = role.getRoles ++ sub.getRoles
  override def getIndividuals = role.getIndividuals ++ sub.getIndividuals
}
case class MinRestriction(role: Role, card: Int, sub: Concept) extends Concept {
  // cardRestriction only builds non-negative cards, and MinRestriction.Negate never lowers a card
  // below zero.
  assert(card >= 0)
  override def toString = ">= " + card + " " + role + "." + (sub.isLiteral match {
    case true => sub.toString
    case false => "(" + sub + ")"
  })
  override def freeVars = role.freeVars ++ sub.freeVars
  override def Negate: Concept = card match {
    // >= 0 r.C holds everywhere, so its negation is bottom.
    case 0 => UniversalConcept.Negate
    // For example >= 3 r.C negates to <= 2 r.C.
    case _ => MaxRestriction(role, card - 1, sub)
  }
  override def groundBy(exceptions: Set[ObjectLevelVariable]) =
    MinRestriction(role.groundBy(exceptions), card, sub.groundBy(exceptions))
  override def getConcepts = role.getConcepts ++ sub.getConcepts
  override def getRoles = role.getRoles ++ sub.getRoles
  override def getIndividuals = role.getIndividuals ++ sub.getIndividuals
}
case class MaxRestriction(role: Role, card: Int, sub: Concept) extends Concept {
  assert(card >= 0)
  override def toString = "<= " + card + " " + role + "." + (sub.isLiteral match {
    case true => sub.toString
    case false => "(" + sub + ")"
  })
  override def freeVars = role.freeVars ++ sub.freeVars
  /**
   * For example <= 2 r.C negates to >= 3 r.C.
   */
  override def Negate: MinRestriction = MinRestriction(role, card + 1, sub)
  override def groundBy(exceptions: Set[ObjectLevelVariable]) =
    MaxRestriction(role.groundBy(exceptions), card, sub.groundBy(exceptions))
  override def getConcepts = role.getConcepts ++ sub.getConcepts
  override def getRoles = role.getRoles ++ sub.getRoles
  override def getIndividuals = role.getIndividuals ++ sub.getIndividuals
}
case class Nominal(v: VarOrConstant) extends Concept {
  override def toString = "{" + v + "}"
  override def freeVars: Set[ObjectLevelVariable] = v match {
    case Var(x) => Set(Var(x))
    case _ => Set()
  }
  override def isAtomic = true
  override def isLiteral = true
  /**
   * A variable outside the exception set becomes a constant of the same name.
   */
  override def groundBy(exceptions: Set[ObjectLevelVariable]): Concept = v match {
    case Const(_) => this
    case Var(x) =>
      if (exceptions.contains(v)) this
      else Nominal(Const(x))
  }
  override def getIndividuals: Set[String] = v match {
    case Const(c) => Set(c)
    case _ => Set()
  }
}
case class At(v: VarOrConstant, sub: Concept) extends Concept {
  override def toString =
    "@" + v + "." + (if (sub.isLiteral) sub.toString else "(" + sub + ")")
  override def freeVars =
    (if (v.isInstanceOf[Var]) Set[ObjectLevelVariable](v) else Set.empty[ObjectLevelVariable]) ++ sub.freeVars
  /**
   * The filler is always grounded; only the individual depends on the exception set.
   */
  override def groundBy(exceptions: Set[ObjectLevelVariable]): Concept = v match {
    case Const(_) => At(v, sub.groundBy(exceptions))
    case Var(x) =>
      if (exceptions.contains(v)) At(v, sub.groundBy(exceptions))
      else At(Const(x), sub.groundBy(exceptions))
  }
  override def getConcepts = sub.getConcepts
  override def getRoles = sub.getRoles
  /**
   * Collects the anchoring constant, if any, together with the individuals inside the filler.
   */
  override def getIndividuals: Set[String] = (v match {
    case Const(c) => Set(c)
    case _ => Set()
  }) ++ sub.getIndividuals
}
