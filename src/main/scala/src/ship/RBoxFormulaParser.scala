/*
 * Parses a role-box statement into a list of role axioms, trying in turn a typed role declaration
 * with an arrow, a role-chain inclusion, a chain equality, a one-role property and a disjointness
 * pair. Every alternative returns a list, so a declaration with an arrow can expand into several
 * axioms.
 */
package src.ship

import scala.util.parsing.combinator._

trait RBoxFormulaParser extends JavaTokenParsers with ConceptParser {



  /**
   * "<->" is tried before "<-" so that the shorter literal does not stop on the prefix of "<->".
   */
  def rboxformulas : Parser[List[RBoxFormula]] = (
    role ~ ":" ~ concept~ ("*"|"->"|"<->"|"<-") ~(concept|dataConcept) ^^ { case (r:Role)~_~(domain:Concept)~ op ~(range:Concept) =>
      // A named role whose range parses as a DataConcept becomes a DataRole, and every axiom built
      // below uses that role.
      val rr= r match{ case NamedRole(x) if(range.isInstanceOf[DataConcept])=> DataRole(x) case _=>r}
      val rd= RoleDeclaration(rr, domain, range)
      op match{
        // For example, "r : A <-> B" gives three axioms: the declaration, a functional axiom and
        // an inverse-functional axiom.
        case "<->" => List(rd,RoleFun(rr),RoleInvFun(rr) )
        case "->" => List(rd,RoleFun(rr) )
        case "<-" => List(rd,RoleInvFun(rr) )
        case "*" =>List(rd)
      }
    }
      | repsep(role,".")~"<"~role ^^ { case (rs:List[Role])~"<"~(r2:Role) => List(RoleInclusion(rs, r2 )) }
      | role~"="~repsep(role,".") ^^ { case (r1:Role)~"="~(rs:List[Role]) => List (RoleEquality(rs, r1) )
      }
      | ("Sym"|"Trans"|"Ref"|"Irref"|"Func"|"Invfunc"|"Asym")~"("~role~")" ^^ { case s~_~(r:Role)~_ => s match {
      case "Sym" => List(RoleSym(r))
      case "Trans" => List(RoleTra(r))
      case "Ref" => List(RoleRef(r))
      case "Irref" => List(RoleIrr(r))
      case "Func" => List(RoleFun(r))
      case "Invfunc" => List(RoleInvFun(r))
      case "Asym" => List(RoleAsym(r)) } }
      | "Dis"~"("~role~","~role~")" ^^ { case "Dis"~_~(r1:Role)~_~(r2:Role)~_ => List (RoleDis(r1,r2))
      }



    )

}
