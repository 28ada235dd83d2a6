package src.math

import scala.math._

case class Point(x: Double, y: Double) {
  def distanceTo(other: Point) = {
    hypot(x - other.x, y - other.y)
  }
}

case class Triangle(A: Point, B: Point, C: Point) {
  val lengthAB = A.distanceTo(B)
  val lengthAC = A.distanceTo(C)
  val lengthBC = C.distanceTo(B)

  /**
   * Law of cosines: angleABC is the angle at B, opposite side AC. The cosine is kept within [-1, 1],
   * which rounding can leave for points on one line. An angle next to a side of length 0 is NaN.
   */
  val angleABC = acos(max(-1.0, min(1.0, (lengthAC * lengthAC - lengthBC * lengthBC - lengthAB * lengthAB) / (-2 * lengthBC * lengthAB)))).toDegrees
  val angleBCA = acos(max(-1.0, min(1.0, (lengthAB * lengthAB - lengthAC * lengthAC - lengthBC * lengthBC) / (-2 * lengthBC * lengthAC)))).toDegrees
  val angleCAB = acos(max(-1.0, min(1.0, (lengthBC * lengthBC - lengthAB * lengthAB - lengthAC * lengthAC) / (-2 * lengthAB * lengthAC)))).toDegrees

  val heightA = lengthAC * sin(angleBCA.toRadians)
  val heightB = lengthAB * sin(angleCAB.toRadians)
  /**
   * heightC is the distance from C to line AB. For example, A=(0,0), B=(4,0), C=(2,3) gives 3.
   */
  val heightC = lengthBC * sin(angleABC.toRadians)
}

case class Segment(x: Point, y: Point) {
  def length = x.distanceTo(y)

  def distanceTo(c: Point) = {
    val triangle = Triangle(x, y, c)
    // An obtuse angle at y puts c past the y end, so y is the nearest point, as it is when c lies
    // on y or the segment has length 0. When neither end angle is obtuse, the perpendicular height
    // applies.
    if (triangle.angleABC > 90 || c == y || x == y) {
      c.distanceTo(y)
    } else if (triangle.angleCAB > 90) {
      c.distanceTo(x)
    } else {
      triangle.heightC
    }
  }
}
