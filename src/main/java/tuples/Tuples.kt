/*
 * Each extension grows a tuple by one value, copying the existing fields in order into the next
 * larger Tuple class, so Tuple2(a, b).withThird(c).withFourth(d) gives a Tuple4 of a, b, c, d, and
 * chains can reach Tuple6.
 */
package tuples

import tuple.Tuple2
import tuple.Tuple3
import tuple.Tuple4
import tuple.Tuple5
import tuple.Tuple6

fun <A, B, C> Tuple2<A, B>.withThird(third: C) = Tuple3(first, second, third)

fun <A, B, C, D> Tuple3<A, B, C>.withFourth(fourth: D) = Tuple4(first, second, third, fourth)

fun <A, B, C, D, E> Tuple4<A, B, C, D>.withFifth(fifth: E) = Tuple5(first, second, third, fourth, fifth)

fun <A, B, C, D, E, F> Tuple5<A, B, C, D, E>.withSixth(sixth: F) = Tuple6(first, second, third, fourth, fifth, sixth)
