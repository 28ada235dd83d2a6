package src.ship

/**
 * Parser for .ont files, reading back what Ontology.save writes. Lines starting with % are
 * section marks (%TBOX, %RBOX, %ABOX) or comments. The mark decides how a line such as "r < s" is
 * read; ABox facts may stand in any section and are grounded.
 */
trait OntologyParser extends TBoxFormulaParser with RBoxFormulaParser with ABoxFormulaParser {

  def ontology: Parser[Ontology] = {
    def fact = aboxformula ^^ { a => Ontology(Nil, Nil, List(a.ground)) }
    val tboxitem = tboxformula | fact
    val rboxitem = rboxformulas ^^ { r => Ontology(Nil, r, Nil) } | fact
    var item: Parser[Ontology] = tboxitem
    def mark(name: String, section: Parser[Ontology]) = name ^^ { _ => item = section; EmptyOntology }
    rep(mark("%TBOX", tboxitem) | mark("%RBOX", rboxitem) | mark("%ABOX", fact) |
      "%.*".r ^^^ EmptyOntology | Parser(in => item(in))) ^^ {
      parts => Ontology(parts.flatMap(_.tbox).distinct, parts.flatMap(_.rbox).distinct, parts.flatMap(_.abox).distinct)
    }
  }
}
