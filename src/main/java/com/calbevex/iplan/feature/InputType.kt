/*
 * Names nine input kinds, such as text, dates, toggles and relations.
 */
package com.calbevex.iplan.feature

enum class InputType { Text, Integer, Number, Date, DateTime, Toggle, Relation, Choice, Days }
