/*
 * Immutable generic tuples of two to six values with positional fields; as plain classes they
 * compare by identity, not by content.
 */
package tuple

class Tuple2<A, B>(val first: A, val second: B)

class Tuple3<A, B, C>(val first: A, val second: B, val third: C)

class Tuple4<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

class Tuple5<A, B, C, D, E>(val first: A, val second: B, val third: C, val fourth: D, val fifth: E)

class Tuple6<A, B, C, D, E, F>(val first: A, val second: B, val third: C, val fourth: D, val fifth: E, val sixth: F)
