/*
 * Models role expressions as an immutable tree: atomic leaves (universal, named, variable, data
 * and nominal-pair roles) and composite nodes (negation, inverse, intersection, union). Composite
 * nodes answer freeVars, getConcepts, getRoles, getIndividuals, groundBy and Negate by recursing
 * into their children and merging the results. Leaves either return their own contribution or fall
 * back on the empty defaults. Negate pushes negation inward through unions, intersections and
 * inverses, and removes a double negation.
 */
package src.ship

/**
 * Leaves that do not override these return empty sets and are neither atomic nor literal;
 * isLiteral decides whether NotRole.toString adds parentheses.
 */
trait ConceptOrRole extends ObjectLevelVariable{
    def getConcepts: Set[ConceptConstant] = Set.empty
    def getRoles: Set[NamedRole] = Set.empty
    def getIndividuals: Set[String] = Set.empty
    def isAtomic: Boolean = false
    def isLiteral: Boolean = false
}

sealed trait Role extends ConceptOrRole with GroundableObject[Role]{
    def roleAssert(src: VarOrConstant, trg: VarOrConstant): RoleAssertion =
        RoleAssertion(src, trg, this)

    /**
     * Purely structural: true only when r is NotRole wrapping an equal leaf, or when this is
     * NotRole(x) and r equals x. AndRole, OrRole and DataRole fall to the default and always give
     * false, so De Morgan forms are not recognised.
     */
    def isNegationOf(r: Role): Boolean = this match {
        case UniversalRole => r match {
            case NotRole(UniversalRole) => true
            case _ => false
        }
        case NamedRole(n) => r match {
            case NotRole(NamedRole(n1)) => n == n1
            case _ => false
        }
        case VariableRole(n) => r match {
            case NotRole(VariableRole(n1)) => n == n1
            case _ => false
        }
        // Compares the whole inverse with r1 using case-class equality, so inv(p) matches
        // NotRole(inv(p)).
        case InverseRole(_) => r match {
            case NotRole(r1) => this == r1
            case _ => false
        }
        case NominalRole(s, t) => r match {
            case NotRole(NominalRole(s1, t1)) => (s == s1) && (t == t1)
            case _ => false
        }
        case NotRole(r1) => r == r1
        case _ => false
    }

    /**
     * Overridden by NotRole, InverseRole, AndRole and OrRole; the other roles get wrapped in
     * NotRole.
     */
    def Negate: Role = NotRole(this)

    override def groundBy(exceptions: Set[ObjectLevelVariable]): Role = this
}
case object UniversalRole extends Role{
    override def toString: String = "Δ×Δ"
    override def isAtomic: Boolean = true
    override def isLiteral: Boolean = true
}
case class NamedRole(name: String) extends Role{
    /**
     * Not a constructor parameter, so equality, hashCode and copy ignore it: two NamedRole("r")
     * values with different namespaces compare equal.
     */
    var namespace: String = Builtin.namespace
    override def toString: String = name
    override def isAtomic: Boolean = true
    override def isLiteral: Boolean = true
    override def getRoles: Set[NamedRole] = Set(this)
    /**
     * Mutates this instance and returns it for chaining.
     */
    def setNamespace(s: String): NamedRole = { namespace = s; this}
}
case class VariableRole(name: String) extends Role{
    override def toString: String = name.toUpperCase
    override def freeVars: Set[ObjectLevelVariable] = Set(this)
    override def isAtomic: Boolean = true
    override def isLiteral: Boolean = true
    /**
     * The exceptions set is ignored: every variable becomes a NamedRole with the same name and the
     * default namespace.
     */
    override def groundBy(exceptions: Set[ObjectLevelVariable]) : NamedRole = NamedRole(name)
}
case class DataRole(name: String) extends Role{
    override def toString: String = name
    override def isAtomic: Boolean = true
    override def isLiteral: Boolean = true
}
case class NotRole(sub: Role) extends Role {
    /**
     * NotRole(NamedRole("r")) prints ~r; NotRole(AndRole(a,b)) prints ~((a⊓b)) because AndRole
     * already adds its own parentheses.
     */
    override def toString: String = "~" + (if(sub.isLiteral) sub else "("+sub+")")
    override def freeVars: Set[ObjectLevelVariable] = sub.freeVars
    /**
     * ~r is literal, but ~~r is not, since a NotRole is never atomic.
     */
    override def isLiteral: Boolean = sub.isAtomic
    /**
     * Double negation cancels: NotRole(r).Negate gives r back rather than NotRole(NotRole(r)).
     */
    override def Negate: Role = sub
    override def groundBy(exceptions: Set[ObjectLevelVariable]) : NotRole = NotRole(sub.groundBy(exceptions))
    override def getConcepts: Set[ConceptConstant] = sub.getConcepts
    override def getRoles: Set[NamedRole] = sub.getRoles
    override def getIndividuals: Set[String] = sub.getIndividuals
}
case class InverseRole(sub: Role) extends Role {
    override def toString: String = "inv(" + sub + ")"
    override def freeVars: Set[ObjectLevelVariable] = sub.freeVars
    override def isAtomic: Boolean = sub.isAtomic
    override def isLiteral: Boolean = sub.isAtomic
    /**
     * Negation moves inside the inverse: inv(r).Negate gives inv(~r).
     */
    override def Negate: InverseRole = InverseRole(sub.Negate)
    override def groundBy(exceptions: Set[ObjectLevelVariable]) : InverseRole = InverseRole(sub.groundBy(exceptions))
    override def getConcepts: Set[ConceptConstant] = sub.getConcepts
    override def getRoles: Set[NamedRole] = sub.getRoles
    override def getIndividuals: Set[String] = sub.getIndividuals
}
case class AndRole(left: Role, right:Role) extends Role{
    override def toString: String = s"($left⊓$right)"
    override def freeVars: Set[ObjectLevelVariable] = left.freeVars ++ right.freeVars
    /**
     * De Morgan: (a⊓b).Negate gives (~a⊔~b), with each side negated recursively, so a NotRole
     * child is unwrapped.
     */
    override def Negate: OrRole = OrRole(left.Negate,right.Negate)
    override def groundBy(exceptions: Set[ObjectLevelVariable]) : AndRole =
        AndRole(left.groundBy(exceptions), right.groundBy(exceptions))
    override def getConcepts: Set[ConceptConstant] = left.getConcepts ++ right.getConcepts
    override def getRoles: Set[NamedRole] = left.getRoles ++ right.getRoles
    override def getIndividuals: Set[String] = left.getIndividuals ++ right.getIndividuals
}
case class OrRole(left: Role, right: Role) extends Role{
    override def toString: String = s"($left⊔$right)"
    override def freeVars: Set[ObjectLevelVariable] = left.freeVars ++ right.freeVars
    override def Negate: AndRole = AndRole(left.Negate,right.Negate)
    override def groundBy(exceptions: Set[ObjectLevelVariable]) : OrRole =
        OrRole(left.groundBy(exceptions), right.groundBy(exceptions))
    override def getConcepts: Set[ConceptConstant] = left.getConcepts ++ right.getConcepts
    override def getRoles: Set[NamedRole] = left.getRoles ++ right.getRoles
    override def getIndividuals: Set[String] = left.getIndividuals ++ right.getIndividuals
}
case class NominalRole(src: String, trg:String) extends Role{
    override def toString: String = s"{($src, $trg)}"
    override def freeVars: Set[ObjectLevelVariable] = Set.empty
    override def isAtomic: Boolean = true
    override def isLiteral: Boolean = true
    /**
     * Has no variables, so grounding rebuilds an equal copy; getIndividuals holds a single name
     * when src equals trg.
     */
    override def groundBy(exceptions: Set[ObjectLevelVariable]) : NominalRole = NominalRole(src,trg)
    override def getIndividuals: Set[String] = Set(src,trg)
}
