package com.calbevex.iplan.data

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

private const val TaskSortLogTag = "IPlanTaskSort"

const val FreePlannerLimit = 1

// Android 商品缓存有效期：1 小时（毫秒）。
internal const val AndroidProductCacheTtlMs = 60 * 60 * 1000L

/**
 * Midnight in the device's current time zone, so the same date yields different seconds across
 * zones.
 */
internal fun LocalDate.seconds(): Double = atStartOfDay(ZoneId.systemDefault()).toEpochSecond().toDouble()
/**
 * toLong truncates toward zero, so 1.9 becomes 1 and -0.5 becomes 0 before conversion.
 */
internal fun Double.localDate(): LocalDate = Instant.ofEpochSecond(toLong()).atZone(ZoneId.systemDefault()).toLocalDate()
internal fun LocalDateTime.seconds(): Double = atZone(ZoneId.systemDefault()).toEpochSecond().toDouble()
internal fun Double.localDateTime(): LocalDateTime = Instant.ofEpochSecond(toLong()).atZone(ZoneId.systemDefault()).toLocalDateTime()
