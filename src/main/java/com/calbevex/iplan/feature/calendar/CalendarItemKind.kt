/*
 * Names the four kinds of item the calendar can hold.
 */
package com.calbevex.iplan.feature.calendar

enum class CalendarItemKind { Plan, Task, Note, Anniversary }
