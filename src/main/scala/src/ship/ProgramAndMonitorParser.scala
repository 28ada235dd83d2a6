/*
 * Parses monitor formulas, DL programs and declarations with Scala parser combinators. Each binary
 * operator is a level that parses the next tighter level, then optionally its operator and a
 * recursive call on itself. So every such operator groups to the right, and the levels fix
 * precedence: for programs +> is loosest, then |, then ;, then postfix *. Declarations are
 * gathered into a map keyed by name. An exec clause is resolved by reflection while parsing, so a
 * missing class or method makes the parse fail.
 */
package src.ship

import java.lang.reflect.{Method, Modifier}

/**
 * Parser for DL programs, FOLTL monitor formulas and declarations (actions, functions, predicates,
 * indirect effects). Keywords match whole words only, so an individual may still be called X.
 */
trait ProgramAndMonitorParser extends ABoxFormulaParser with JavaLogging {
  type FOLTLFormula = FOLTL[Concept, ABoxFormula]

  /**
   * The \b after the keyword makes "or" fail on "order" and "X" fail on "Xpos". s goes into the
   * regex unescaped, so it must hold no regex metacharacters.
   */
  def keyword(s: String): Parser[String] = (s + "\\b").r

  // ---------------------------------------------------------------- FOLTL formulas

  /** f ::= g "->" f | g; g ::= h "or" g | h; h ::= k "and" h | k; k ::= m "U" k | m */
  def foltl: Parser[FOLTLFormula] =
    // Implication is the loosest level and groups right: a -> b -> c gives Impl(a, Impl(b, c)).
    foltlOr ~ opt("->" ~> foltl) ^^ {
      case f ~ Some(g) => FOLTL.Impl(f, g)
      case f ~ None => f
    }

  def foltlOr: Parser[FOLTLFormula] =
    foltlAnd ~ opt(keyword("or") ~> foltlOr) ^^ {
      case f ~ Some(g) => FOLTL.Or(f, g)
      case f ~ None => f
    }

  def foltlAnd: Parser[FOLTLFormula] =
    foltlUntil ~ opt(keyword("and") ~> foltlAnd) ^^ {
      case f ~ Some(g) => And(f, g)
      case f ~ None => f
    }

  def foltlUntil: Parser[FOLTLFormula] =
    // U binds tighter than and: a and b U c gives And(a, U(b, c)).
    foltlUnary ~ opt(keyword("U") ~> foltlUntil) ^^ {
      case f ~ Some(g) => U(f, g)
      case f ~ None => f
    }

  def foltlUnary: Parser[FOLTLFormula] =
    // Alternatives are tried in order, so the keyword forms come before the bare ABox atom and
    // parentheses come last. Quantifier bodies call foltl, so they reach as far right as they can:
    // forall x: C. a and b takes "a and b" as the body.
    keyword("not") ~> foltlUnary ^^ { f => Not(f) } |
      keyword("G") ~> foltlUnary ^^ { f => FOLTL.G(f) } |
      keyword("F") ~> foltlUnary ^^ { f => FOLTL.F(f) } |
      keyword("X") ~> foltlUnary ^^ { f => X(f) } |
      (keyword("forall") ~> string) ~ (":" ~> concept) ~ ("." ~> foltl) ^^ {
        case v ~ c ~ f => All[Concept, ABoxFormula](Var(v), c, f)
      } |
      (keyword("exists") ~> string) ~ (":" ~> concept) ~ ("." ~> foltl) ^^ {
        case v ~ c ~ f => FOLTL.Ex[Concept, ABoxFormula](Var(v), c, f)
      } |
      keyword("true") ^^^ True |
      keyword("false") ^^^ FOLTL.False |
      keyword("init") ~> string ~ dlargs ^^ { case n ~ args => DefPred[Concept, ABoxFormula](Pred(n, args)) } |
      keyword("run") ~> dlpostfix ^^ { p => RunProg[Concept, ABoxFormula](p) } |
      aboxformula ^^ { a => Atom[Concept, ABoxFormula](a) } |
      "(" ~> foltl <~ ")"

  // ---------------------------------------------------------------- DL programs

  /** p ::= q "+>" p | q; q ::= r "|" q | r; r ::= s ";" r | s */
  def dlprog: Parser[DLProgram] =
    // Example: a; b | c +> d gives Alt(Par(Seq(a, b), c), d).
    dlpar ~ opt("+>" ~> dlprog) ^^ {
      case p ~ Some(q) => Alt(p, q)
      case p ~ None => p
    }

  def dlpar: Parser[DLProgram] =
    dlseq ~ opt("|" ~> dlpar) ^^ {
      case p ~ Some(q) => Par(p, q)
      case p ~ None => p
    }

  def dlseq: Parser[DLProgram] =
    dlpostfix ~ opt(";" ~> dlseq) ^^ {
      case p ~ Some(q) => Seq(p, q)
      case p ~ None => p
    }

  def dlpostfix: Parser[DLProgram] =
    // Each star wraps once more: a** gives Star(Star(a)).
    dlatom ~ rep("*") ^^ { case p ~ stars => stars.foldLeft(p)((q, _) => Star(q)) }

  def dlatom: Parser[DLProgram] =
    // The generic name-with-arguments alternative comes second to last, so skip, init, switch and
    // forall are taken as keywords first. The body of forall is a single dlatom, so in forall F =>
    // a; b only a is the body.
    keyword("skip") ^^^ Skip |
      keyword("init") ~> string ~ dlargs ^^ { case n ~ args => Pred(n, args) } |
      "[" ~> aboxformulas <~ "]" <~ "?" ^^ { phis => Test(phis) } |
      keyword("not") ~> "[" ~> aboxformulas <~ "]" <~ "?" ^^ { phis => TestNot(phis) } |
      keyword("switch") ~> "{" ~> rep1(dlguard) <~ "}" ^^ { cases => Switch(cases) } |
      (keyword("forall") ~> aboxformulas) ~ ("=>" ~> dlatom) ^^ { case phis ~ p => Forall(phis, p) } |
      string ~ dlargs ^^ { case n ~ args => Appl(n, args) } |
      "(" ~> dlprog <~ ")"

  def dlguard: Parser[Guard] =
    (keyword("case") ~> aboxformulas) ~ ("=>" ~> dlprog) ^^ { case phis ~ p => Guard(phis, p) }

  def dlargs: Parser[List[VarOrConstant]] =
    // Both a and a() give an empty argument list.
    opt("(" ~> repsep(varOrConstOrLiteral, ",") <~ ")") ^^ { _.getOrElse(Nil) }

  def parameterdecls: Parser[List[Var]] =
    opt("(" ~> repsep(string ^^ { Var(_) }, ",") <~ ")") ^^ { _.getOrElse(Nil) }

  // ---------------------------------------------------------------- formulas of commands

  /** one ABox formula: Ontology.query answers no disjunction outside a Boolean ABox */
  def aboxformulaprim: Parser[ABoxFormula] = aboxformula

  /** "f, g, ... delete(a, b)": facts and the individuals to delete, both parts optional */
  def aboxformulasordeleteind: Parser[(List[ABoxFormula], List[VarOrConstant])] =
    // The comma before delete is optional; without a delete part the list of individuals is empty.
    aboxformulas ~ opt(opt(",") ~> keyword("delete") ~> "(" ~> repsep(varOrConst, ",") <~ ")") ^^ {
      case phis ~ del => (phis, del.getOrElse(Nil))
    }

  /** a file path or an http/file URL, up to a blank or ";" */
  def pathparser: Parser[String] = """[^\s;]+""".r

  // ---------------------------------------------------------------- declarations

  def dldecl: Parser[Map[String, DLDeclaration]] =
    rep1(dlaction | dlfunction | dlpredicate | dlindirecteffect) ^^ {
      // toMap keeps the last of several declarations with the same name.
      decls => decls.map(d => declName(d) -> d).toMap
    }

  def declName(d: DLDeclaration): String = d match {
    case a: Action => a.name
    case f: Function => f.name
    case p: Predicate => p.name
    case e: IndirectEffect => e.name
  }

  /**
   * Syntax: action name(x) = { pre: F exec: pkg.Obj.m(x) effect: F if F then F }. A missing pre
   * gives Nil, and a missing effect gives one with no facts and no deletions. Two if clauses with
   * the same condition keep the later one.
   */
  def dlaction: Parser[DLDeclaration] =
    (keyword("action") ~> string) ~ parameterdecls ~ ("=" ~> "{" ~> opt(keyword("pre") ~> ":" ~> aboxformulas)) ~
      opt(keyword("exec") ~> ":" ~> dlexec) ~ opt(keyword("effect") ~> ":" ~> dleffect) ~
      rep((keyword("if") ~> aboxformulas) ~ (keyword("then") ~> dleffect)) <~ "}" ^^ {
      case name ~ pars ~ pre ~ exec ~ eff ~ conds =>
        Action(name, pars, pre.getOrElse(Nil), exec, eff.getOrElse(UnconditionalEffect(Nil, Nil)),
          ConditionalEffect(conds.map { case c ~ e => c -> e }.toMap))
    }

  def dleffect: Parser[UnconditionalEffect] =
    aboxformulasordeleteind ^^ { case (phis, del) => UnconditionalEffect(phis, del) }

  /** pkg.Object.method(x, y): a static method taking the ontology and one string per argument */
  def dlexec: Parser[(Method, List[Var])] =
    """[a-zA-Z_][\w.]*\.[a-zA-Z_]\w*""".r ~ parameterdecls >> {
      // >> lets the parser fail after the path matched, depending on what reflection finds.
      case path ~ pars =>
        // Splitting at the last dot leaves the dot on the method part, hence name.tail: pkg.Obj.m
        // gives class pkg.Obj and method m.
        val (cls, name) = path.splitAt(path.lastIndexOf('.'))
        val method = try {
          // The arity is one more than the declared parameters because the ontology comes first.
          // Among matching methods, the first that getMethods returns is taken.
          Class.forName(cls).getMethods.find(m => m.getName == name.tail &&
            Modifier.isStatic(m.getModifiers) && m.getParameterTypes.length == pars.length + 1)
        } catch { case _: ClassNotFoundException => None }
        method match {
          case Some(m) => success((m, pars))
          // failure rather than err, so enclosing alternatives may still be tried.
          case None => failure("no static method " + path + " for " + pars.length + " arguments")
        }
    }

  def dlfunction: Parser[DLDeclaration] =
    (keyword("function") ~> string) ~ parameterdecls ~ ("=" ~> dlprog) ^^ {
      case name ~ pars ~ body => Function(name, pars, body)
    }

  def dlpredicate: Parser[DLDeclaration] =
    (keyword("predicate") ~> string) ~ parameterdecls ~ ("=" ~> quotedstring) ~ foltl ^^ {
      case name ~ pars ~ desc ~ phi => Predicate(name, pars, desc, phi)
    }

  def dlindirecteffect: Parser[DLDeclaration] =
    (keyword("indirect") ~> keyword("effect") ~> string) ~ ("=" ~> "{" ~> keyword("init") ~> "=" ~> aboxformulas) ~
      (keyword("causes") ~> "=" ~> dleffect) ~ opt(keyword("cond") ~> "=" ~> aboxformulas) <~ "}" ^^ {
      case name ~ init ~ eff ~ cond => IndirectEffect(name, init, eff, cond.getOrElse(Nil))
    }
}
