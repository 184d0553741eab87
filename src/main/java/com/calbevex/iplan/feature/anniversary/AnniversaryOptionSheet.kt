/*
 * Lists the two option sheets, one for recurrence and one for category.
 */
package com.calbevex.iplan.feature.anniversary

internal enum class AnniversaryOptionSheet {
    Recurrence,
    Category,
}
