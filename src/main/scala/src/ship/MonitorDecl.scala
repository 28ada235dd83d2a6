package src.ship

/**
 * Synopsis: Declare a new runtime monitor.
 * Semantics: A monitor is carried out by a MonitorActor, separate from the
 * main ABoxActor.
 * The ABoxActor multicasts all assertions to be monitored to all the
 * MonitorActors, who, in turn, update their monitor states.
 *
 * E.g. According to most European Bank account Terms and Conditions declaration:
 * Unauthorised direct debits that occurred because our service did not
 * respond, within 8 weeks of receiving notice of the unauthorised
 * direct debit, will be refunded.
 *
 * should be represented in a declaration of the form:
 * declare MonitorXYZ(C,D)
 * "Unauthorised direct debits that occurred because our service did not respond,
 *  within 8 weeks of receiving notice of the unauthorised direct debit,
 *  will be refunded."
 * [](occurred(C,D) /\ bank_account(C) /\ response(no) -> O< implies(A,HAS_BEEN_NOTIFIED(C)) <= within(8, weeks) <= direct_debit(Y) >)
 */
case class MonitorDecl(name: String, pars: List[Var], desc: String,
		phi: FOLTL[Concept, ABoxFormula]) extends SHIPEngineGUICommand
