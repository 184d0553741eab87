/*
 * Sorts strings in reverse natural order by swapping the compareTo operands, so "b" comes before
 * "a".
 */
package com.calbevex.iplan.feature

class DescendingStringComparator : Comparator<String> {
    override fun compare(first: String, second: String): Int = second.compareTo(first)
}
